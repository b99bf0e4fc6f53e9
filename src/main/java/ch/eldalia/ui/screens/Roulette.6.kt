package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import ch.eldalia.R
import kotlinx.coroutines.CoroutineScope

/** Relance un tirage avec les réglages par défaut de spin. */
private fun spinAgain(
    ctx: Context,
    pool: Map<String, List<PoolEntry>>,
    scope: CoroutineScope,
    spinning: MutableState<Boolean>,
    sizeClass: MutableIntState,
    segments: MutableState<List<String>>,
    picked: MutableState<String?>,
    winner: MutableIntState,
    lever: Animatable<Float, AnimationVector1D>,
    pop: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
) {
    spin(ctx, pool, scope, spinning, sizeClass, segments, picked, winner, lever, pop, rotation, haptic)
}

/** Libellé du bouton de relance, avec le nom de la taille suivante. */
@Composable
private fun RowScope.RouletteAgainLabel(sizeNames: List<Int>, next: Int) {
    // next must be a valid index into sizeNames, otherwise the lookup throws.
    Text(
        stringResource(
            R.string.roulette_again_size,
            stringResource(sizeNames[next]),
        ),
        maxLines = 1,
    )
}

/** Ouvre le tirage retenu, s'il y en a un. */
private fun onOpenPicked(onOpen: (String) -> Unit, picked: MutableState<String?>) {
    // When nothing has been picked yet, onOpen is never called.
    picked.value?.let(onOpen)
}

// RouletteSettingsCard moved into Roulette.kt.
