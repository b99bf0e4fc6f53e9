package ch.eldalia.data.model

/** Origine d'une donnée. */
enum class Source { EXCEL, REBRICKABLE, BRICKSET, BRICKLINK, BRICKECONOMY, MANUAL, LEGOCOM, TRANSLATION }
