/*
 * Holds one gift's shape, size, paper and ribbon colours, pattern and slot.
 */
package ch.eldalia.ui.season

import androidx.compose.ui.graphics.Color

data class GiftSpec(val shape: Int, val w: Float, val h: Float, val paper: Color, val ribbon: Color, val pattern: Int, val slot: Int)
