/*
 * Builds the root screen by stacking a full-size seasonal backdrop under the Scaffold and wrapping
 * the Scaffold in a provider that supplies season-specific minifig renderers to the screens below.
 * View-model flows are collected lifecycle-aware. The current back-stack route decides whether the
 * bottom bar appears and which item is selected. The Scaffold content goes to scaffoldBody along
 * with the shared flags, season data and padding.
 */
package ch.eldalia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ch.eldalia.ui.screens.SettingsJump
import ch.eldalia.ui.season.SeasonSecret

@Composable
fun BrikoAppUi(vm: MainViewModel, nav: NavHostController = rememberNavController()) {
    val busy by vm.busy.collectAsStateWithLifecycle()
    val seasonSettings by vm.seasonSettings.collectAsStateWithLifecycle()
    val seasonPreview by vm.seasonPreview.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val wide = isWide()

    // The season is computed once from saved settings and the preview, then reused for the
    // backdrop, both renderers and the body so they all agree.
    val season = rememberSeason(seasonSettings, seasonPreview)
    val seasonFx = season.fx
    // These flags use remember rather than rememberSaveable, so they outlast recomposition but not
    // activity recreation. They are passed as MutableState so scaffoldBody can read and change
    // them.
    val celebrating = remember { mutableStateOf(false) }
    val adventOpen = remember { mutableStateOf(false) }
    val recapOpen = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // The backdrop is declared first, so the Box draws it beneath the Scaffold. A non-null
        // preview intensity wins; when it is null, the saved intensity is used.
        SeasonBackdrop(
            season = season.season,
            fx = season.fx,
            intensity = seasonPreview.intensity ?: seasonSettings.intensity,
            modifier = Modifier.fillMaxSize(),
        )

        CompositionLocalProvider(
            LocalMinifigRenderer provides season.minifigRenderer,
            LocalBrickMinifigRenderer provides season.brickMfRenderer,
        ) {
    val backStack by nav.currentBackStackEntryAsState()
    val current = backStack?.destination?.route
    // Au retour dans l'app, revérifier les mises à jour : pastille sur la nav si une version
    // plus récente existe.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.checkUpdateOnReturn() }
    val updUi by vm.updateUi.collectAsStateWithLifecycle()
    val updateDot = updUi.found != null
    // The bar is left empty on wide layouts and on any route that is not a top destination, for
    // example a detail screen.
    Scaffold(bottomBar = {
        if (wide) return@Scaffold
        val showBar = topDestinations.any { it.route == current }
        if (!showBar) return@Scaffold
        NavigationBar {
            topDestinations.forEach { d ->
                val selected = current == d.route
                // Every Settings tap is passed to SeasonSecret. The update anchor is set before
                // navigateTop, so it is already in place when Settings opens.
                NavigationBarItem(
                    selected = selected,
                    onClick = {
                        if (d.route == "settings") SeasonSecret.tap(ctx) // secret de saison
                        // Ouvrir Réglages sur la section de mise à jour si une version plus
                        // récente existe.
                        if (d.route == "settings" && updateDot) SettingsJump.anchor.value = "update"
                        navigateTop(nav, d.route, vm)
                    },
                    icon = { NavIcon(d, updateDot) },
                    label = { Text(stringResource(d.label)) },
                )
            }
        }
    }, snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        scaffoldBody(wide, current, ctx, updateDot, nav, vm, seasonFx, season.season, busy, celebrating, adventOpen, seasonPreview, recapOpen, seasonSettings, padding)
    }
        } // CompositionLocalProvider
    } // Box
}
