/*
 * Holds a label and a date, plus owned and wished flags.
 */
package ch.eldalia.ui.screens

import java.time.LocalDate

data class Retiring(
    val label: String,
    val date: LocalDate,
    val owned: Boolean,
    val wished: Boolean,
)
