/*
 * Three search modes, BARCODE, BOX and BUILT, declared without properties.
 */
package ch.eldalia.ui.screens

internal enum class FindMode { BARCODE, BOX, BUILT }
