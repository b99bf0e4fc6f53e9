package ch.eldalia.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

import ch.eldalia.ui.season.Season
import ch.eldalia.ui.season.SeasonFx

/** Transmet chaque nouvel appui, observé dans la passe [PointerEventPass.Initial], au [SeasonFx]
 *  à la position de l'appui. Ne fait rien sans [Season] active. */
internal class SeasonTapHandler(
    private val season: Season?,
    private val seasonFx: SeasonFx,
) {
    suspend fun handle(scope: PointerInputScope) {
        if (season == null) return
        scope.awaitPointerEventScope {
            while (true) {
                // The Initial pass sees presses before children consume them, and nothing is
                // consumed here, so children still receive them.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Counts only a new press, and only the first per event; moves and releases are
                // skipped.
                val pressed = event.changes.firstOrNull { it.pressed && !it.previousPressed }
                    ?: continue
                seasonFx.tap(pressed.position)
            }
        }
    }
}
