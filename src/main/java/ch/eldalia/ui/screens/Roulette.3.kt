package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import ch.eldalia.data.repo.Library
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lance le tirage : la classe à tirer est la suivante dans la rotation, SAUF si
 * elle est vide — on bascule alors sur la prochaine classe qui a des pièces.
 * `forced` impose la classe de départ.
 */
private fun spin(
    ctx: Context, pool: Map<Int, List<String>>,
    scope: CoroutineScope, spinning: MutableState<Boolean>,
    sizeClass: MutableIntState, segments: MutableState<List<String>>, picked: MutableState<String?>,
    winner: MutableIntState, lever: Animatable<Float, AnimationVector1D>,
    pop: Animatable<Float, AnimationVector1D>, rotation: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback, forced: Int? = null,
) {
    // Blocks a new spin until the current rotation has finished and reset this flag.
    if (spinning.value) return

    // Classe de départ, puis les suivantes dans la rotation ; la première qui a
    // encore des pièces l'emporte.
    val rawStart = forced ?: nextSize(ctx)
    // Tries rawStart, then the two classes after it. If all three are empty, -2 is shown and the
    // rotation is not advanced.
    val start = (0..2).map { (rawStart + it) % 3 }.firstOrNull { !pool[it].isNullOrEmpty() } ?: run {
        sizeClass.intValue = -2          // toutes les classes sont vides
        return
    }
    // The rotation moves on from the class actually drawn, not from the requested one.
    saveNextSize(ctx, (start + 1) % 3)
    val realPool = pool[start] ?: emptyList()
    val candidates = realPool.shuffled()
    // The filter above guarantees the list is non-empty, so first() cannot throw.
    val winCode = candidates.first()

    // Les autres segments reprennent les pièces restantes (ou la gagnante seule
    // s'il n'y en a pas d'autre).
    val others = candidates.drop(1).ifEmpty { listOf(winCode) }
    // Le gagnant est calculé tout de suite ; il occupe un segment tiré au hasard
    // parmi les 8.
    val segs = MutableList(8) { others[it % others.size] }
    val winningSegment = (0 until 8).random()
    segs[winningSegment] = winCode

    sizeClass.intValue = start
    segments.value = segs
    picked.value = null
    winner.intValue = -1
    spinning.value = true

    // Le levier descend jusqu'au fond puis remonte avec un ressort à léger rebond.
    scope.launch {
        lever.animateTo(1f, tween(260))
        lever.animateTo(0f, spring(dampingRatio = 0.35f, stiffness = 180f))
    }

    // Le ralentissement de fin est porté par l'easing de la rotation.
    scope.launch {
        pop.snapTo(0f)
        val seg = 360f / 8f
        // The pointer sits at 0°, so turning by 360 minus the segment's centre brings that centre
        // to it. With 45° segments, segment 2 gives 360 - (90 + 22.5) = 247.5.
        val target = (360f - (winningSegment * seg + seg / 2f))   // centre du segment gagnant
        // Rounds down to whole turns so the target is measured from a turn boundary. For example,
        // 1000° becomes 720°.
        val currentLap = rotation.value - (rotation.value % 360f)
        // Always ends well ahead of the current angle: at least 1800 + target - 360.
        val finalAngle = currentLap + 1800f + target              // + 5 tours
        rotation.animateTo(finalAngle, tween(3800, easing = CubicBezierEasing(0.12f, 0.8f, 0.2f, 1f)))
        // The result is published only after the wheel stops, so nothing is revealed mid-spin.
        winner.intValue = winningSegment
        picked.value = winCode
        spinning.value = false
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        pop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 300f))
    }
}

/** Surface du dialogue qui accueille son contenu. */
@Composable
private fun rouletteSurface(
    cs: ColorScheme,
    onDismiss: () -> Unit,
    sizeClass: MutableIntState,
    sizeNames: List<String>,
    sizeRanges: List<String>,
    pool: Map<Int, List<String>>,
    ctx: Context,
    scope: CoroutineScope,
    lever: Animatable<Float, AnimationVector1D>,
    pop: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
    spinning: MutableState<Boolean>,
    segments: MutableState<List<String>>,
    picked: MutableState<String?>,
    winner: MutableIntState,
    palette: List<Color>,
    painters: List<Painter>,
    library: Library,
    statuses: Set<String>,
    onOpen: (ch.eldalia.data.model.Work) -> Unit,
) {
    Surface(shape = RoundedCornerShape(28.dp), color = cs.surfaceContainerHigh,
        tonalElevation = 6.dp) {
        rouletteDialogContent(onDismiss, sizeClass, sizeNames, sizeRanges, cs, pool, ctx, scope,
            lever, pop, rotation, haptic, spinning, segments, picked, winner, palette, painters,
            library, statuses, onOpen)
    }
}
