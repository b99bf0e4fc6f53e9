package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import ch.eldalia.data.repo.Library
import kotlinx.coroutines.CoroutineScope

// spin moved into Roulette.kt.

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
