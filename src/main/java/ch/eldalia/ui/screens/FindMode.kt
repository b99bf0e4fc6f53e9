package ch.eldalia.ui.screens

/**
 * Reordering these entries changes their ordinal values and the order of values().
 */
private enum class FindMode { BARCODE, BOX, BUILT }
