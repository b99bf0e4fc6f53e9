/*
 * Summarises an import before it is applied: its rows, copy counts, status differences and ignored
 * line numbers.
 */
package ch.eldalia.data.repo

data class ImportPreview(
    val rows: List<ImportRow>, val newCopies: Int, val matchedCopies: Int,
    val statusDifferences: Int, val ignoredLines: List<Int>,
)
