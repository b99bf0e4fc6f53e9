package ch.eldalia.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

import ch.eldalia.ui.season.SeasonFx

/** Incline de quelques degrés puis revient à 0 avec un ressort. Ne fait rien si la saison n'a pas
 *  d'inclinaison (tiltCount == 0). */
internal class TiltWobble(
    private val seasonFx: SeasonFx,
    private val tilt: Animatable<Float, AnimationVector1D>,
) {
    suspend fun play() {
        if (seasonFx.tiltCount == 0) return
        // Each animateTo suspends until done, so the spring starts from 5; damping 0.3 overshoots
        // past 0, producing the wobble.
        tilt.animateTo(5f, tween(220))
        tilt.animateTo(0f, spring(dampingRatio = 0.3f, stiffness = 120f))
    }
}
