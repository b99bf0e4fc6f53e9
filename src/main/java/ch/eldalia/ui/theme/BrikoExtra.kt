package ch.eldalia.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Couleurs additionnelles sans place dans le ColorScheme Material 3 :
 * le "relief", le halo et le fond crème.
 */
data class BrikoExtra(
    val relief: Color,
    val brixHalo: Color,
    val cream: Color,
)
