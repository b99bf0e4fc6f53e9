package ch.eldalia.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.screens.SettingsJump
import ch.eldalia.ui.season.SeasonSecret

/** Rail items, one per top destination. */
@Composable
private fun ColumnScope.navRailItems(
    current: String?,
    ctx: Context,
    updateDot: Boolean,
    nav: NavHostController,
    vm: MainViewModel,
) {
    // The Settings tap is counted on every press, and the "update" anchor is set before
    // navigating, but only while the update dot shows.
    topDestinations.forEach { d ->
        NavigationRailItem(
            selected = current == d.route,
            onClick = { if (d.route == "settings") { SeasonSecret.tap(ctx); if (updateDot) SettingsJump.anchor.value = "update" }; navigateTop(nav, d.route, vm) },
            icon = { NavIcon(d, updateDot) },
            label = { Text(stringResource(d.label)) },
        )
    }
}

/** Tilts the layer by the animated angle. */
private fun GraphicsLayerScope.tiltLayer(tilt: Animatable<Float, *>) { rotationZ = tilt.value }

private fun postMessage(vm: MainViewModel, text: String) { vm.message(text) }
private fun postMessageAgain(vm: MainViewModel, text: String) { vm.message(text) }
private fun openAdvent(adventOpen: MutableState<Boolean>) { adventOpen.value = true }
private fun openRecap(recapOpen: MutableState<Boolean>) { recapOpen.value = true }
private fun libraryOf(lib: State<Library?>) = lib.value
private fun showLibraryOf(lib: State<Library?>) = lib.value
private fun onCelebratingChange(celebrating: MutableState<Boolean>, it: Boolean) { celebrating.value = it }
private fun onCelebratingChangeSecond(celebrating: MutableState<Boolean>, it: Boolean) { celebrating.value = it }
private fun wizardDoneValue(wizardDone: MutableState<Boolean>) = wizardDone.value
private fun settingsLoadedValue(settingsLoaded: State<Boolean>) = settingsLoaded.value
/**
 * copy keeps every other setting unchanged.
 */
private fun updateNasName(vm: MainViewModel, n: String) { vm.updateSettings { s -> s.copy(nasName = n) } }
/** Wizard finish → jump to Settings at the "nas" anchor. */
private fun finishWizard(nav: NavHostController, vm: MainViewModel) { BrixCenter.wizardDone = true; SettingsJump.anchor.value = "nas"; navigateTop(nav, "settings", vm) }
/**
 * Sets the flag without the jump to Settings that finishWizard makes.
 */
private fun markWizardDone() { BrixCenter.wizardDone = true }

@Composable
private fun StopTrackingDialog(vm: MainViewModel, sets: List<String>) {
    val lib by vm.library.collectAsStateWithLifecycle()
    val links by vm.links.collectAsStateWithLifecycle()
    // Counts matching links, not distinct sets, so several links to one set each add to n.
    val n = links.count { sets.contains(it.setNum) }
    // When no link matches, keepTracking runs once from an effect rather than during composition,
    // and the dialog is never shown.
    if (n == 0) { LaunchedEffect(Unit) { vm.keepTracking() }; return }   // nothing tracked → proceed silently
    // Each set is shown without a trailing "-1", plus its library name when known, e.g. "10001-1"
    // becomes "10001 Castle", or just "10001" if the library lacks it.
    val names = sets.joinToString(", ") { s -> s.removeSuffix("-1") + (lib?.sets?.get(s)?.let { " ${it.name}" } ?: "") }
    AlertDialog(
        onDismissRequest = { vm.keepTracking() },
        confirmButton = { stopConfirmButton(vm, sets) },
        dismissButton = { stopDismissButton(vm) },
        title = { Text(stringResource(R.string.stop_tracking_title)) },
        text  = { Text(stringResource(R.string.stop_tracking_body, names, n)) },
    )
}
