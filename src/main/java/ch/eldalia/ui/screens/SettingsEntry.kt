/*
 * Describes one settings entry by group number, anchor, title, texts and an expert flag that
 * defaults to false.
 */
package ch.eldalia.ui.screens

data class SettingsEntry(
    val group: Int,
    val anchor: String,
    val title: String,
    val texts: List<String>,
    val expert: Boolean = false,
)
