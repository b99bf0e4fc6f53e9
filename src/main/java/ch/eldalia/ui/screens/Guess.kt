package ch.eldalia.ui.screens

import android.graphics.Bitmap
import ch.eldalia.data.db.ColorEntity
import ch.eldalia.data.net.BrickognizeItem
import ch.eldalia.data.net.RbPart

/** Une carte de reconnaissance : la photo, les suppositions, le réglage. */
internal data class Guess(
    val key: Int,
    val thumb: Bitmap,
    val rgb: Int,
    val items: List<BrickognizeItem> = emptyList(),
    val pick: Int = 0,                          // index de la supposition retenue
    val part: RbPart? = null,
    val colors: List<ColorEntity> = emptyList(),
    val color: ColorEntity? = null,
    val suggested: ColorEntity? = null,
    val qty: Int = 1,
    val checked: Boolean = true,
    val loading: Boolean = true,
    val error: String? = null,
) {
    /**
     * Null when there are no guesses or pick is out of range; getOrNull returns null instead of
     * throwing.
     */
    val score: Double? get() = items.getOrNull(pick)?.score
}
