/*
 * Holds one timed visual effect: its kind, start value, position, optional card rectangle, seed,
 * text and extra rectangles. The duration is not stored but derived from the kind, so events of
 * one kind share a length.
 */
package ch.eldalia.ui.season

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Visuel ponctuel d'un [FxKind] (papier toilette, confettis…), de durée [duration]. */
data class FxEvent(
    val kind: FxKind,
    val start: Float,
    val pos: Offset,
    val card: Rect? = null,
    val seed: Int = 0,
    val text: String = "",
    val rects: List<Rect> = emptyList(),
) {
    /**
     * The when covers every FxKind, so a new constant does not compile until it gets a length
     * here; FLASH is shortest at 0.7f and FOOTPRINTS longest at 9f.
     */
    val duration: Float get() = when (kind) {
        FxKind.TOILET_PAPER -> 7f
        FxKind.ELF_RUN -> 3f
        FxKind.ELF_HANG -> 7f
        FxKind.HAT_ON_CARD -> 2.2f
        FxKind.FOOTPRINTS -> 9f
        FxKind.CORK -> 3f
        FxKind.CONFETTI -> 3.5f
        FxKind.NOTES -> 1.8f
        FxKind.SPLASH -> 3.2f
        FxKind.FAKE_NEWS -> 6.5f
        FxKind.SNOW_FALL -> 3.4f
        FxKind.LEAVES_FLY -> 3f
        FxKind.ACORN -> 2f
        FxKind.FLASH -> 0.7f
        FxKind.BRICK_BURST -> 3.5f
        FxKind.HEART_BLOOM -> 5f
        FxKind.BUBBLES -> 4f
        FxKind.FIREWORKS_BIG -> 5f
        FxKind.EGGS_FALL -> 5f
        FxKind.FISH_FALL, FxKind.SWAP -> 1.6f
    }
}
