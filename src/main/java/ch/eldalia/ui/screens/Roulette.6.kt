/*
 * Helpers for the roulette screen plus the card that sets the roulette scope. The card reads
 * settings from MainViewModel as lifecycle-aware state and writes a changed scope back through
 * updateSettings. The three scope labels are listed in the same order as the slider positions, so
 * each index doubles as the stored scope value. The private helpers only forward to other code:
 * they pass spin arguments through, format the relaunch label, or hand the picked entry to a
 * callback.
 */
package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.SectionCard
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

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
    // Passes every argument to spin unchanged and in the same order, so it behaves exactly like
    // calling spin directly.
    spin(ctx, pool, scope, spinning, sizeClass, segments, picked, winner, lever, pop, rotation, haptic)
}

/** Libellé du bouton de relance, avec le nom de la taille suivante. */
@Composable
private fun RowScope.RouletteAgainLabel(sizeNames: List<Int>, next: Int) {
    // The size name is resolved first and then inserted into the roulette_again_size template. The
    // next value must be a valid index into sizeNames.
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
    // When nothing has been picked (null), onOpen is not called.
    picked.value?.let(onOpen)
}

/**
 * Portée de la roulette aléatoire, réglée par un curseur à trois positions
 * sous lequel s'affichent les libellés de chaque position.
 */
@Composable
fun RouletteSettingsCard(vm: MainViewModel) {
    // The card recomposes whenever the settings flow emits a new value.
    val s by vm.settings.collectAsStateWithLifecycle()
    // Position in this list equals the scope value: 0 is sealed, 1 is both, 2 is boxed.
    val labels = listOf(
        R.string.roulette_scope_sealed,
        R.string.roulette_scope_both,
        R.string.roulette_scope_boxed,
    )
    SectionCard(title = stringResource(R.string.roulette_title)) {
        Text(
            stringResource(R.string.roulette_scope_explain),
            style = MaterialTheme.typography.bodySmall,
        )
        // A range of 0 to 2 with one intermediate step gives exactly three stops, at 0, 1 and 2.
        Slider(
            value = s.rouletteScope.toFloat(),
            onValueChange = { v ->
                val rounded = v.roundToInt()
                if (rounded != s.rouletteScope) {
                    // A drag reporting 1.4 rounds to 1. Settings are written only when the rounded
                    // value differs from the stored scope, so repeated drag callbacks do not cause
                    // repeated writes.
                    vm.updateSettings { it.copy(rouletteScope = rounded) }
                }
            },
            valueRange = 0f..2f,
            steps = 1,
            modifier = Modifier.fillMaxWidth().height(36.dp),
        )
        // Libellés des trois positions, celle en cours mise en avant.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Only the label whose index equals the stored scope is drawn in bold primary colour.
            labels.forEachIndexed { i, textRes ->
                Text(
                    stringResource(textRes),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (i == s.rouletteScope) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (i == s.rouletteScope) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
