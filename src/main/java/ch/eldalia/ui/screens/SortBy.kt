/*
 * Seven fixed sort keys; declaration order sets each constant's ordinal.
 */
package ch.eldalia.ui.screens

enum class SortBy {
    NUMBER, NAME, THEME, YEAR, PIECES, VALUE, RECENT
}
