/*
 * Holds owned against total counts, duplicate and unidentified counts, and missing strings.
 */
package ch.eldalia.ui.screens

data class SeriesProgress(
    val label: String,
    val owned: Int,
    val total: Int,
    val missing: List<String>,
    val duplicates: Int,
    val unidentified: Int,
)
