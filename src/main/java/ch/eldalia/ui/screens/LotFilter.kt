package ch.eldalia.ui.screens

/** Filtre à 4 états des lots. */
enum class LotFilter { TODO, DONE, EXTRA, ALL }
