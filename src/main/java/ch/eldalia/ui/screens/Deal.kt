/*
 * Tracks what an item cost and is worth, deriving gain and percentage return.
 */
package ch.eldalia.ui.screens

data class Deal(val label: String, val paid: Double, val value: Double) {
    val gain: Double get() = value - paid
    /**
     * A paid amount of zero or less gives 0 rather than dividing by zero, e.g. paid 50, value 80
     * gives 60.
     */
    val pct: Double get() = if (paid > 0) 100.0 * (gain / paid) else 0.0
}
