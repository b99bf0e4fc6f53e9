/*
 * Gives the app shell a set of small helpers that read or write Compose State holders, two buttons
 * for the take-over prompt, and one composable that builds the main screen inside a
 * BoxWithConstraints. That composable decides the wide layout from the available width and
 * provides it, the covers, the season and the season effects as composition locals around the main
 * content. It then stacks overlays after the content: the milestone celebration, the
 * collection-value show, the season egg, the popup and the first-run wizard. State comes in two
 * ways: as State objects passed by the caller, and as flows on the view model collected with the
 * lifecycle.
 */
package ch.eldalia.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.Money
import ch.eldalia.data.repo.SetView
import ch.eldalia.data.repo.Settings
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.brix.BrixPopup
import ch.eldalia.ui.brix.BrixWizard
import ch.eldalia.ui.components.LocalCovers
import ch.eldalia.ui.season.LocalSeason
import ch.eldalia.ui.season.LocalSeasonFx
import ch.eldalia.ui.season.MilestoneCelebration
import ch.eldalia.ui.season.Season
import ch.eldalia.ui.season.SeasonEggCelebration
import ch.eldalia.ui.season.SeasonFx
import ch.eldalia.ui.season.SeasonShowOverlay
import ch.eldalia.util.Expiry

/**
 * Reading this local without a provider throws through error(), so it may only be read beneath the
 * CompositionLocalProvider in brikoAppUiLambda117.
 */
private val LocalWideLayout =
    compositionLocalOf<Boolean> { error("Wide-layout local not provided") }

private fun brikoAppUiLambda4Lambda3(): Unit {
    // No-op callback.
}

private fun brikoAppUiLambda6Lambda5(): Unit {
    // No-op callback.
}

/**
 * Registers this controller with NavProbe while the effect is active and clears the same instance
 * on dispose, so each registration is paired with a removal when the effect leaves composition or
 * restarts.
 */
private fun DisposableEffectScope.brikoAppUiLambda9Lambda8(nav: NavHostController): DisposableEffectResult {
    NavProbe.setNav(nav)
    return onDispose { NavProbe.clearNav(nav) }
}

/**
 * Getters like this one read .value at the call site, so a read made during composition subscribes
 * that scope to the holder.
 */
private fun brikoAppUiLambda11(busy: State<String?>): String? = busy.value

private fun brikoAppUiLambda14Lambda13(vm: MainViewModel): Unit {
    vm.refreshExpiry()
}

private fun brikoAppUiLambda15(expiry: State<Expiry.State>): Expiry.State = expiry.value

private fun brikoAppUiLambda17(confirmTakeOver: State<Boolean>): Boolean = confirmTakeOver.value

/**
 * Clears the same flag as the Cancel button below, which dismisses the take-over prompt.
 */
private fun brikoAppUiLambda19Lambda18(vm: MainViewModel): Unit {
    vm.confirmTakeOver.value = false
}

@Composable
private fun brikoAppUiLambda22(vm: MainViewModel): Unit {
    // Calls syncDevices(force = true) but does not itself reset confirmTakeOver, unlike Cancel.
    TextButton(
        onClick = { vm.syncDevices(force = true) },
        content = { Text("Take over") },
    )
}

@Composable
private fun brikoAppUiLambda25(vm: MainViewModel): Unit {
    TextButton(
        onClick = { vm.confirmTakeOver.value = false },
        content = { Text("Cancel") },
    )
}

private fun brikoAppUiLambda29(seasonPreview: State<Season?>): Season? = seasonPreview.value

private fun brikoAppUiLambda30(seasonSettings: State<Settings>): Settings = seasonSettings.value

private fun brikoAppUiLambda31(topEntry: State<NavBackStackEntry?>): NavBackStackEntry? = topEntry.value

private fun brikoAppUiLambda36(adventOpen: MutableState<Boolean>): Boolean = adventOpen.value

private fun brikoAppUiLambda37(adventOpen: MutableState<Boolean>, value: Boolean): Unit {
    adventOpen.value = value
}

private fun brikoAppUiLambda39(recapOpen: MutableState<Boolean>): Boolean = recapOpen.value

private fun brikoAppUiLambda40(recapOpen: MutableState<Boolean>, value: Boolean): Unit {
    recapOpen.value = value
}

private fun brikoAppUiLambda42(celebrating: MutableState<Boolean>): Boolean = celebrating.value

private fun brikoAppUiLambda43(celebrating: MutableState<Boolean>, value: Boolean): Unit {
    celebrating.value = value
}

private fun brikoAppUiLambda44(libForCount: State<Library?>): Library? = libForCount.value

/**
 * Closing the recap writes false through the shared setter rather than toggling the value.
 */
private fun brikoAppUiLambda46Lambda45(recapOpen: MutableState<Boolean>): Unit {
    brikoAppUiLambda40(recapOpen, false)
}

private fun brikoAppUiLambda47(stopAsk: State<List<String>>): List<String> = stopAsk.value

private fun brikoAppUiLambda50Lambda49(adventOpen: MutableState<Boolean>): Unit {
    brikoAppUiLambda37(adventOpen, false)
}

private fun brikoAppUiLambda51(covers: State<Map<String, String>>): Map<String, String> = covers.value

@Composable
private fun BoxWithConstraintsScope.brikoAppUiLambda117(
    season: Season?,
    seasonFx: SeasonFx,
    vm: MainViewModel,
    nav: NavHostController,
    covers: State<Map<String, String>>,
    ctx: Context,
    snackbar: SnackbarHostState,
    busy: State<String?>,
    celebrating: MutableState<Boolean>,
    adventOpen: MutableState<Boolean>,
    seasonPreview: State<Season?>,
    recapOpen: MutableState<Boolean>,
    seasonSettings: State<Settings>,
    libForCount: State<Library?>,
): Unit {
    // With maxWidth of 720dp this gives wide = true; with 360dp it gives false.
    val wide = maxWidth >= 700.dp
    // LocalSeasonFx receives null whenever season is null, so readers must handle null even though
    // seasonFx itself is non-null.
    CompositionLocalProvider(
        LocalWideLayout provides wide,
        LocalCovers provides brikoAppUiLambda51(covers),
        LocalSeason provides season,
        LocalSeasonFx provides (if (season != null) seasonFx else null),
    ) {
        brikoAppUiLambda117Lambda98(
            nav, vm, wide, ctx, snackbar, seasonFx, season, busy, celebrating,
            adventOpen, seasonPreview, recapOpen, seasonSettings,
        )
    }
    // Passes the number of owned copies, or null while no library is loaded.
    MilestoneCelebration(brikoAppUiLambda44(libForCount)?.owned?.size) {
        brikoAppUiLambda117Lambda100Lambda99(celebrating, it)
    }
    val showLib = vm.library.collectAsStateWithLifecycle()
    // Total value of the owned copies: new price for sealed sets, used price otherwise.
    val showValue = remember(brikoAppUiLambda117Lambda101(showLib)) {
        val lib = brikoAppUiLambda117Lambda101(showLib)
        if (lib != null) {
            lib.owned.sumOf { copy ->
                val view: SetView? = lib.sets[copy.setNum]
                // Each branch falls back to the other price. For example, a SEALED copy whose view
                // has valueNew null uses valueUsed, and a built copy with valueUsed null uses
                // valueNew. If both prices are null, or display returns null, the copy adds 0.0.
                val value: Money? = if (copy.buildStatus == "SEALED") {
                    view?.valueNew ?: view?.valueUsed
                } else {
                    view?.valueUsed ?: view?.valueNew
                }
                lib.display(value)?.amount ?: 0.0
            }
        } else {
            // Before the library loads, the overlay receives a total of 0.0.
            0.0
        }
    }
    // Falls back to "CHF" when the library or its settings are null.
    val currency = brikoAppUiLambda117Lambda101(showLib)?.settings?.currency ?: "CHF"
    SeasonShowOverlay(showValue, currency) {
        brikoAppUiLambda117Lambda106Lambda105(celebrating, it)
    }
    SeasonEggCelebration()
    LaunchedEffect(Unit) {
    }
    // Both arguments are read from the settings state, so the popup recomposes when either one
    // changes.
    BrixPopup(
        brikoAppUiLambda30(seasonSettings).firstName,
        brikoAppUiLambda30(seasonSettings).lastDeviceSync,
    )
    val wizardDone = BrixCenter.wizardDone
    val settingsLoaded = vm.settingsLoaded.collectAsStateWithLifecycle()
    // The wizard is composed only while the wizardDone check is false and the settingsLoaded check
    // is true, so it stays hidden until settings are loaded. It leaves composition as soon as
    // either check flips.
    if (!brikoAppUiLambda117Lambda108(wizardDone) && brikoAppUiLambda117Lambda109(settingsLoaded)) {
        BrixWizard(
            brikoAppUiLambda30(seasonSettings).firstName,
            { brikoAppUiLambda117Lambda112Lambda111(vm, it) },
            { brikoAppUiLambda117Lambda114Lambda113(nav, vm) },
            { brikoAppUiLambda117Lambda116Lambda115() },
        )
    }
}
