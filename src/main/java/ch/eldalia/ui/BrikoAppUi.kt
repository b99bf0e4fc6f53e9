/*
 * Builds the app's root Compose tree from MainViewModel state. BrikoAppUi collects the view-model
 * flows and one-shot requests, shows the app-wide dialogs and snackbars, then hands everything to
 * BrikoAppContent. BrikoAppContent provides the layout, cover and season composition locals, draws
 * BrikoScaffold, and adds the celebrations and the Brix wizard on top. BrikoScaffold shows a
 * bottom bar or a navigation rail depending on width, puts the expiry banner and the busy
 * indicator above BrikoNavHost, and draws the season overlay above the screens. BrikoNavHost maps
 * route strings to screens, and navigateTop is the shared way to open the top-level tabs. Dialog
 * flags are MutableState values created here and passed down, so season callbacks deep in the tree
 * can open the dialogs drawn here.
 */
package ch.eldalia.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.Money
import ch.eldalia.data.repo.SetView
import ch.eldalia.data.repo.Settings
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.brix.BrixPopup
import ch.eldalia.ui.brix.BrixWizard
import ch.eldalia.ui.components.LocalCovers
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.screens.AddSetScreen
import ch.eldalia.ui.screens.AlertsScreen
import ch.eldalia.ui.screens.AtelierMessageHost
import ch.eldalia.ui.screens.BackupsScreen
import ch.eldalia.ui.screens.CollectionScreen
import ch.eldalia.ui.screens.CopyScreen
import ch.eldalia.ui.screens.DismantleScreen
import ch.eldalia.ui.screens.ExpiredApp
import ch.eldalia.ui.screens.ExpiryBanner
import ch.eldalia.ui.screens.ExportScreen
import ch.eldalia.ui.screens.FaqScreen
import ch.eldalia.ui.screens.FigScanScreen
import ch.eldalia.ui.screens.FindScreen
import ch.eldalia.ui.screens.HistoryScreen
import ch.eldalia.ui.screens.JournalScreen
import ch.eldalia.ui.screens.LegoWishlistScreen
import ch.eldalia.ui.screens.ListImportScreen
import ch.eldalia.ui.screens.LooseScreen
import ch.eldalia.ui.screens.MinifigGalleryScreen
import ch.eldalia.ui.screens.MissingAllScreen
import ch.eldalia.ui.screens.MissingPartsScreen
import ch.eldalia.ui.screens.OrderCheckScreen
import ch.eldalia.ui.screens.OrdersScreen
import ch.eldalia.ui.screens.PartScanScreen
import ch.eldalia.ui.screens.ReceivePartsScreen
import ch.eldalia.ui.screens.ReliabilityScreen
import ch.eldalia.ui.screens.SetDetailScreen
import ch.eldalia.ui.screens.SettingsJump
import ch.eldalia.ui.screens.SettingsScreen
import ch.eldalia.ui.screens.ShareLinkScreen
import ch.eldalia.ui.screens.ShopSearchScreen
import ch.eldalia.ui.screens.StatsScreen
import ch.eldalia.ui.screens.StatusScreen
import ch.eldalia.ui.screens.TechLogScreen
import ch.eldalia.ui.screens.UpdateHelpScreen
import ch.eldalia.ui.screens.UpdateStatusScreen
import ch.eldalia.ui.screens.WantedListsScreen
import ch.eldalia.ui.screens.WishlistShareScreen
import ch.eldalia.ui.season.Celebration
import ch.eldalia.ui.season.LocalSeason
import ch.eldalia.ui.season.LocalSeasonFx
import ch.eldalia.ui.season.MilestoneCelebration
import ch.eldalia.ui.season.Season
import ch.eldalia.ui.season.SeasonEggCelebration
import ch.eldalia.ui.season.SeasonFx
import ch.eldalia.ui.season.SeasonIcon
import ch.eldalia.ui.season.SeasonOverlay
import ch.eldalia.ui.season.SeasonSecret
import ch.eldalia.ui.season.SeasonShowOverlay
import ch.eldalia.ui.season.seasonIcon
import ch.eldalia.util.Expiry
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/**
 * Root composable. sharedUrl and openStatus are one-shot requests, and each is handled in an
 * effect keyed on its value. After handling, the matching callback reports it, so the same value
 * has to change away and come back before it is handled again. Both callbacks default to no-ops.
 */
@Composable
fun BrikoAppUi(
    openStatus: Boolean = false,
    onStatusOpened: () -> Unit = {},
    sharedUrl: String? = null,
    onSharedHandled: () -> Unit = {},
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, and this single
    // vm is passed to every screen and dialog below, so they all share its state.
    val vm: MainViewModel = viewModel()
    // The controller survives recomposition. Because it is the key of the DisposableEffect below,
    // a new controller would be published to NavProbe again.
    val nav = rememberNavController()

    // Publishes the controller on NavProbe while this composition lives; NavProbeDisposer clears
    // it on dispose.
    DisposableEffect(nav) {
        NavProbe.nav = nav
        NavProbeDisposer(nav)
    }

    // A single host is shared by plain messages, undo offers, the Scaffold's SnackbarHost and
    // ExpiredApp, so a newer snackbar from any of them can end the one on screen.
    val snackbar = remember { SnackbarHostState() }
    // busy is a label for work in progress, or null. When it is not null, the scaffold shows an
    // indeterminate bar and this text above the current screen.
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Keyed on Unit, so the collector starts once and is not restarted on recomposition. collect
    // handles one message at a time and showSnackbar suspends until the snackbar closes, so the
    // dismiss below mostly ends a snackbar started by the undo collector.
    LaunchedEffect(Unit) {
        vm.messages.collect { msg ->
            // Immediate: a fresh message supersedes whatever is showing, and we never queue
            // stale toasts one after another.
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar(
                msg,
                duration = SnackbarDuration.Short,
            )
        }
    }
    // Update news and Atelier messages, shown over the current screen.
    UpdateNewsHost(vm)
    // The two hosts come before the expiry check, so they stay composed even when the expired
    // screen replaces the rest of the app.
    AtelierMessageHost(vm)
    // Runs on every ON_START, both the first start and each return from the background.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.onAppForegrounded() }

    // Once expired, the expired screen replaces the whole app.
    val expiry by vm.expiry.collectAsStateWithLifecycle()
    // The early return skips everything below, including the navigation host, the dialogs, the
    // undo collector and the seasonal effects. The messages collector above keeps running.
    if (expiry is Expiry.State.Expired) {
        ExpiredApp(vm, snackbar)
        return
    }

    // Ask before taking over.
    val confirmTakeOver by vm.confirmTakeOver.collectAsStateWithLifecycle()
    // The dialog stays up as long as confirmTakeOver is true. Dismissing it by back press or an
    // outside tap calls declineTakeOver, so it counts as a no.
    if (confirmTakeOver) {
        AlertDialog(
            onDismissRequest = { vm.declineTakeOver() },
            confirmButton = { TextButton(onClick = { vm.acceptTakeOver() }) { Text(stringResource(R.string.take_over_yes)) } },
            dismissButton = { TextButton(onClick = { vm.declineTakeOver() }) { Text(stringResource(R.string.take_over_no)) } },
            title = { Text(stringResource(R.string.take_over_ask_title)) },
            text = { Text(stringResource(R.string.take_over_ask_body)) },
        )
    }

    // Undo of a destructive action.
    val undoLabel = stringResource(R.string.undo)
    // Undo offers get their own collector, independent of plain messages. The action label is read
    // from resources during composition and captured by this coroutine.
    LaunchedEffect(Unit) {
        vm.undoEvents.collect { event ->
            snackbar.currentSnackbarData?.dismiss() // only the latest undo offer shows
            val result = snackbar.showSnackbar(
                event.message,
                actionLabel = undoLabel,
                duration = SnackbarDuration.Short,
            )
            // showSnackbar returns ActionPerformed only when the Undo button is pressed. A timeout
            // or a dismissal, including one caused by a newer message, returns Dismissed, and
            // nothing is undone.
            if (result == SnackbarResult.ActionPerformed) vm.undoLast()
        }
    }

    // A shared link is inspected and opens the share sheet, then is marked handled.
    LaunchedEffect(sharedUrl) {
        // The effect runs again whenever sharedUrl changes, and returning to null does nothing.
        // The link is inspected first, then the share screen opens, and the caller is told only
        // afterwards.
        if (sharedUrl != null) {
            vm.inspectShared(sharedUrl)
            // launchSingleTop prevents a second share screen from stacking when one is already on
            // top.
            nav.navigate("sharelink") { launchSingleTop = true }
            onSharedHandled()
        }
    }

    // Open the status screen when asked to, then report it as opened.
    LaunchedEffect(openStatus) {
        if (openStatus) {
            // Same pattern as the shared link: navigate, then report. launchSingleTop keeps a
            // repeated request from stacking another status screen.
            nav.navigate("status") { launchSingleTop = true }
            onStatusOpened()
        }
    }

    // Seasonal theme: the preview wins, otherwise today's season if seasonal themes are on;
    // null for none.
    val ctx = LocalContext.current
    val preview by vm.seasonPreview.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val topEntry by nav.currentBackStackEntryAsState()
    // Keyed on the top back-stack entry, so today's season is recomputed on each navigation and
    // not continuously. A day change is picked up at the next screen change.
    val today = remember(topEntry) { Season.of(LocalDate.now()) }
    // If a preview is set, it wins even with seasonal themes off. With no preview and themes off,
    // the result is null, which switches off LocalSeasonFx and the season overlay.
    val season = preview ?: if (settings.seasonalThemes) today else null
    // Keep the launcher icon in step with the seasonal themes setting.
    LaunchedEffect(settings.seasonalThemes) { SeasonIcon.setThemesOn(ctx, settings.seasonalThemes) }
    // These three flags are created here and passed down as MutableState. SeasonOverlay's
    // callbacks and the celebration composables set them, and the dialogs here and the overlay
    // read them.
    val adventOpen = remember { mutableStateOf(false) }
    val recapOpen = remember { mutableStateOf(false) }
    val celebrating = remember { mutableStateOf(false) }
    val library by vm.library.collectAsStateWithLifecycle()
    // The dialog's close callback clears the flag, which removes it at the next composition.
    if (recapOpen.value) YearRecapDialog(vm, { recapOpen.value = false })

    // Ask whether to stop tracking the listed items.
    val stopAsk by vm.stopTrackingAsk.collectAsStateWithLifecycle()
    // stopAsk holds the set numbers in question, and the dialog is composed as long as the list is
    // non-empty.
    if (stopAsk.isNotEmpty()) StopTrackingDialog(vm, stopAsk)
    // Created once for the whole composition, on the application context.
    val seasonFx = remember { SeasonFx(ctx.applicationContext) }
    // Closing resets the flag. The dialog's open button also closes it before navigating.
    if (adventOpen.value) AdventDialog(vm, nav) { adventOpen.value = false }
    val covers by vm.covers.collectAsStateWithLifecycle()

    // BoxWithConstraints supplies maxWidth and recomposes its content when the available width
    // changes, for example on rotation or window resize. That width drives the wide layout.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        BrikoAppContent(
            season = season,
            seasonFx = seasonFx,
            vm = vm,
            nav = nav,
            covers = covers,
            ctx = ctx,
            snackbar = snackbar,
            busy = busy,
            celebrating = celebrating,
            adventOpen = adventOpen,
            preview = preview,
            recapOpen = recapOpen,
            settings = settings,
            library = library,
            maxWidth = maxWidth,
        )
    }
}

/**
 * Contenu de l'appli sous les contraintes de [BrikoAppUi] : fournit la mise en page large, les
 * couvertures et la saison, puis dessine l'échafaudage, les fêtes, Brix et son assistant.
 */
@Composable
private fun BrikoAppContent(
    season: Season?,
    seasonFx: SeasonFx,
    vm: MainViewModel,
    nav: NavHostController,
    covers: Map<String, String>,
    ctx: Context,
    snackbar: SnackbarHostState,
    busy: String?,
    celebrating: MutableState<Boolean>,
    adventOpen: MutableState<Boolean>,
    preview: Season?,
    recapOpen: MutableState<Boolean>,
    settings: Settings,
    library: Library?,
    maxWidth: Dp,
) {
    // Example: a 411 dp wide window gets the bottom bar, while an 840 dp one gets the navigation
    // rail and no bottom bar.
    val wide = maxWidth >= 700.dp
    CompositionLocalProvider(
        LocalWideLayout provides wide,
        LocalCovers provides covers,
        LocalSeason provides season,
        LocalSeasonFx provides (if (season != null) seasonFx else null),
    ) {
        // Only the scaffold sees these provided values. The celebrations, overlays and wizard
        // composed after this block see the locals as provided above BrikoAppContent.
        BrikoScaffold(nav, vm, wide, ctx, snackbar, seasonFx, season, busy, celebrating, adventOpen, preview, recapOpen)
    }
    // Receives the owned-copy count, which is null until the library has loaded. The callback
    // writes the shared celebrating flag, which pauses SeasonOverlay during a full-screen
    // celebration.
    MilestoneCelebration(library?.owned?.size) { onCelebratingChange(celebrating, it) }
    val showLib = vm.library.collectAsStateWithLifecycle()
    // Total value of the owned copies: new price for sealed sets, used price otherwise.
    val showValue = remember(showLibraryOf(showLib)) {
        val lib = showLibraryOf(showLib)
        if (lib != null) {
            lib.owned.sumOf { copy ->
                val view: SetView? = lib.sets[copy.setNum]
                // Only the exact string "SEALED" takes the new-price-first branch. Any other
                // status, including null, prefers the used price, and either branch falls back to
                // the other price.
                val value: Money? = if (copy.buildStatus == "SEALED") {
                    view?.valueNew ?: view?.valueUsed
                } else {
                    view?.valueUsed ?: view?.valueNew
                }
                lib.display(value)?.amount ?: 0.0
            }
        } else {
            0.0
        }
    }
    // The currency falls back to "CHF" while the library has not loaded.
    val currency = showLibraryOf(showLib)?.settings?.currency ?: "CHF"
    // This callback writes the same celebrating flag as the milestone one, so whichever reported
    // last decides whether the season overlay is paused.
    SeasonShowOverlay(showValue, currency) { onCelebratingChangeSecond(celebrating, it) }
    SeasonEggCelebration()
    // Le bonjour de Brix, une fois par démarrage.
    LaunchedEffect(Unit) { AppStartEffect().run() }
    BrixPopup(settings.firstName, settings.lastDeviceSync)
    // wizardDone is a MutableState read directly, so a call to setWizardDone recomposes this check
    // and removes the wizard.
    val wizardDone = BrixCenter.wizardDone
    val settingsLoaded = vm.settingsLoaded.collectAsStateWithLifecycle()
    // The wizard appears only once saved settings have loaded, so the stored first name is known
    // first, and only while it has not been marked done.
    if (!wizardDoneValue(wizardDone) && settingsLoadedValue(settingsLoaded)) {
        // The callbacks are: store each edited first name through updateFirstName; finish by
        // marking done and opening Settings at the "nas" anchor; mark done without navigating.
        BrixWizard(
            settings.firstName,
            { updateFirstName(vm, it) },
            { finishWizard(nav, vm) },
            { markWizardDone() },
        )
    }
}

/**
 * Barre du bas (ou rail en mise en page large), occupation en cours, écrans, puis les effets de
 * saison par-dessus. Un appui est aussi transmis aux effets ; secouer au 1er avril fait pencher
 * l'appli.
 */
@Composable
private fun BrikoScaffold(
    nav: NavHostController,
    vm: MainViewModel,
    wide: Boolean,
    ctx: Context,
    snackbar: SnackbarHostState,
    seasonFx: SeasonFx,
    season: Season?,
    busy: String?,
    celebrating: MutableState<Boolean>,
    adventOpen: MutableState<Boolean>,
    preview: Season?,
    recapOpen: MutableState<Boolean>,
) {
    // Routes with arguments are reported as their pattern, for example "set/{setNum}". So matching
    // against topDestinations only succeeds on the five plain tab routes, and current is null
    // before the graph is set.
    val backStack by nav.currentBackStackEntryAsState()
    val current = backStack?.destination?.route
    // Pastille sur Réglages si une version plus récente existe.
    val updUi by vm.updateUi.collectAsStateWithLifecycle()
    // Any found update shows a dot on the Settings tab and makes a tap on that tab open Settings
    // at the update section.
    val updateDot = updUi.found != null
    // The angle starts at 0 degrees, and tiltLayer applies it as the rotation of the whole
    // scaffold.
    val tilt = remember { Animatable(0f) }
    // Runs at first composition and again whenever tiltCount changes. A new key cancels any wobble
    // still playing and starts a fresh one.
    LaunchedEffect(seasonFx.tiltCount) { TiltWobble(seasonFx, tilt).play() }
    // pointerInput restarts its handler when season changes, so taps are always handled with the
    // current season.
    Box(Modifier.fillMaxSize().pointerInput(season) { SeasonTapHandler(season, seasonFx).handle(this) }) {
        // The rotation applies to the scaffold, including its bars and snackbars. The season
        // overlay and Celebration are siblings drawn after it in the Box, so they are not tilted.
        Scaffold(Modifier.graphicsLayer { tiltLayer(tilt) }, bottomBar = {
            if (wide) return@Scaffold
            val showBar = topDestinations.any { it.route == current }
            if (!showBar) return@Scaffold
            NavigationBar {
                // Order matters in the tap handler: the season secret tap is counted first, then
                // the update anchor is set, then navigation runs, so the settings screen finds the
                // anchor when it opens. The bar is absent in wide mode and on any screen that is
                // not a tab.
                topDestinations.forEach { d ->
                    NavigationBarItem(
                        selected = current == d.route,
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
            Row(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
                // In wide mode the rail sits left of the content on every route, unlike the bottom
                // bar, which shows only on tab routes.
                if (wide) NavigationRail { navRailItems(current, ctx, updateDot, nav, vm) }
                // Weight 1f gives the column all the width the rail leaves.
                Column(Modifier.weight(1f)) {
                    // Avertissement d'expiration (au plus une fois par jour), au-dessus de l'écran.
                    ExpiryBanner(vm)
                    // Occupation en cours (ajout, synchro…), au-dessus de l'écran.
                    if (busy != null) {
                        // With no progress value, the indicator is indeterminate.
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text(busy, Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.labelSmall)
                    }
                    // Because the banner and busy rows come before the navigation host in the
                    // column, they push the current screen down instead of covering it.
                    BrikoNavHost(nav, vm)
                }
            }
        }
        // Effets de saison au-dessus des écrans, coins et cachettes sur les onglets ; en pause
        // pendant une fête plein écran.
        if (season != null && !celebrating.value) SeasonOverlay(
            season, current, topDestinations.map { it.route }, seasonFx,
            onMessage = { postMessage(vm, it) },
            onAdvent = { openAdvent(adventOpen) },
            preview = preview != null,
            onYearGift = { openRecap(recapOpen) },
        )
        // Anniversaire du premier set de la collection.
        val lib = vm.library.collectAsStateWithLifecycle()
        val owned = libraryOf(lib)?.owned.orEmpty()
        // minByOrNull keeps the first copy among equal createdAt values and returns null for an
        // empty list.
        val first = owned.minByOrNull { it.createdAt }
        Celebration(
            owned.map { it.setNum }.distinct().size,
            first?.let { (libraryOf(lib)?.sets?.get(it.setNum)?.name ?: it.setNum) to it.createdAt },
        ) { postMessageAgain(vm, it) }
    }
}

/**
 * Whether the wide layout is in effect; defaults to false.
 */
val LocalWideLayout: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * This order is the order in both the bar and the rail. Each route string must match a composable
 * route in BrikoNavHost exactly, and "settings" and "collection" are also special-cased by string.
 */
private val topDestinations = listOf(
    TopDest("collection", R.string.nav_collection, Icons.Filled.GridView),
    TopDest("stats", R.string.nav_stats, Icons.Filled.BarChart),
    TopDest("loose", R.string.nav_loose, Icons.Filled.Category),
    TopDest("orders", R.string.nav_orders, Icons.Filled.LocalShipping),
    TopDest("settings", R.string.nav_settings, Icons.Filled.Settings),
)

/** Destination icon, badged with an update dot on the Settings destination. */
@Composable
private fun NavIcon(d: TopDest, updateDot: Boolean) {
    // Only Settings can carry the badge. The badged icon gets a content description for the dot,
    // while the plain icon has none and relies on its label text.
    if (d.route == "settings" && updateDot) {
        BadgedBox(badge = { Badge() }) {
            Icon(
                d.icon,
                contentDescription = stringResource(R.string.upd_dot_cd),
                modifier = Modifier.seasonIcon(),
            )
        }
    } else {
        Icon(d.icon, contentDescription = null, modifier = Modifier.seasonIcon())
    }
}

/** Rail items, one per top destination. */
@Composable
private fun ColumnScope.navRailItems(
    current: String?,
    ctx: Context,
    updateDot: Boolean,
    nav: NavHostController,
    vm: MainViewModel,
) {
    // Click handling matches the bottom bar. When current is null or not a tab, no item is
    // selected.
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

/**
 * The two message helpers both post through vm.message. The first serves SeasonOverlay and the
 * second serves Celebration.
 */
private fun postMessage(vm: MainViewModel, text: String) { vm.message(text) }
private fun postMessageAgain(vm: MainViewModel, text: String) { vm.message(text) }
private fun openAdvent(adventOpen: MutableState<Boolean>) { adventOpen.value = true }
private fun openRecap(recapOpen: MutableState<Boolean>) { recapOpen.value = true }
/**
 * Reading State.value inside a composable registers the read, so the caller recomposes when the
 * flow emits.
 */
private fun libraryOf(lib: State<Library?>) = lib.value
private fun showLibraryOf(lib: State<Library?>) = lib.value
/**
 * Both setters write the single celebrating flag shared by the milestone and season-show
 * celebrations.
 */
private fun onCelebratingChange(celebrating: MutableState<Boolean>, it: Boolean) { celebrating.value = it }
private fun onCelebratingChangeSecond(celebrating: MutableState<Boolean>, it: Boolean) { celebrating.value = it }
private fun wizardDoneValue(wizardDone: MutableState<Boolean>) = wizardDone.value
private fun settingsLoadedValue(settingsLoaded: State<Boolean>) = settingsLoaded.value
/**
 * copy changes only the first name and leaves every other setting as it is.
 */
private fun updateFirstName(vm: MainViewModel, n: String) { vm.updateSettings { s -> s.copy(firstName = n) } }
/** Wizard finish → jump to Settings at the "nas" anchor. */
private fun finishWizard(nav: NavHostController, vm: MainViewModel) { BrixCenter.setWizardDone(true); SettingsJump.anchor.value = "nas"; navigateTop(nav, "settings", vm) }
/**
 * Marks the wizard done without opening any screen.
 */
private fun markWizardDone() { BrixCenter.setWizardDone(true) }

/**
 * Asks whether to stop tracking deliveries for the listed set numbers. n counts the matching link
 * entries, so a set with two links counts twice. Each name drops a trailing "-1" and adds the set
 * name when known, so "1234-1" becomes "1234 Name".
 */
@Composable
private fun StopTrackingDialog(vm: MainViewModel, sets: List<String>) {
    val lib by vm.library.collectAsStateWithLifecycle()
    val links by vm.links.collectAsStateWithLifecycle()
    val n = links.count { sets.contains(it.setNum) }
    // keepTracking goes inside an effect so that it is called once, after composition, instead of
    // on every recomposition while the list is non-empty.
    if (n == 0) { LaunchedEffect(Unit) { vm.keepTracking() }; return }   // nothing tracked → proceed silently
    val names = sets.joinToString(", ") { s -> s.removeSuffix("-1") + (lib?.sets?.get(s)?.let { " ${it.name}" } ?: "") }
    // Dismissing the dialog counts as keeping tracking.
    AlertDialog(
        onDismissRequest = { vm.keepTracking() },
        confirmButton = { stopTrackingConfirmButton(vm, sets) },
        dismissButton = { stopTrackingKeepButton(vm) },
        title = { Text(stringResource(R.string.stop_tracking_title)) },
        text  = { Text(stringResource(R.string.stop_tracking_body, names, n)) },
    )
}

@Composable
private fun stopTrackingConfirmButton(vm: MainViewModel, sets: List<String>) {
    // The full list of set numbers is passed, including any that had no link.
    TextButton(onClick = { vm.stopTracking(sets) }) { Text(stringResource(R.string.delivery_stop_confirm)) }
}

@Composable
private fun stopTrackingKeepButton(vm: MainViewModel) {
    // The method reference binds this vm, so the button calls keepTracking on the same instance as
    // the rest of the dialog.
    TextButton(onClick = vm::keepTracking) { Text(stringResource(R.string.delivery_stop_keep)) }
}

@Composable
private fun yearRecapConfirmButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
}

/** Year recap: owned copies whose purchase date falls in the current calendar year, with totals and highlights. */
@Composable
private fun YearRecapDialog(vm: MainViewModel, onClose: () -> Unit) {
    // Purchase times are epoch milliseconds converted in the system time zone, so the year
    // boundary follows local time. Copies without a purchase date are left out.
    val lib by vm.library.collectAsStateWithLifecycle()
    val year = LocalDate.now().year
    val zone = ZoneId.systemDefault()
    val copies = lib?.owned.orEmpty().filter { c ->
        val t = c.purchaseDate ?: return@filter false
        Instant.ofEpochMilli(t).atZone(zone).year == year
    }.sortedBy { it.purchaseDate }
    // A set missing from the library counts as 0 pieces.
    fun piecesOf(c: CopyEntity) = lib?.sets?.get(c.setNum)?.pieces ?: 0
    val totalPieces = copies.sumOf(::piecesOf)
    // On a tie in pieces, maxByOrNull keeps the first match, which is the earlier purchase.
    val biggest = copies.maxByOrNull(::piecesOf)
    // Falls back to the bare set number without its "-1" suffix when the set is unknown.
    fun nameOf(setNum: String) = lib?.sets?.get(setNum)?.let { "${it.shortNum} ${it.name}" } ?: setNum.removeSuffix("-1")

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { yearRecapConfirmButton(onClose) },
        title = { Text(stringResource(R.string.recap_title, year)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (copies.isEmpty()) {
                    Text(stringResource(R.string.recap_none))
                } else {
                    // Sets are counted by distinct number while pieces are summed per copy. Two
                    // copies of one 500-piece set give 1 set and 1,000 pieces. "%,d" uses the
                    // default locale's grouping separator.
                    Text(stringResource(R.string.recap_sets, copies.map { it.setNum }.distinct().size, "%,d".format(totalPieces)), style = MaterialTheme.typography.titleMedium)
                    if (biggest != null) {
                        val big = lib?.sets?.get(biggest.setNum)
                        SetImage(big?.image, Modifier.fillMaxWidth().height(140.dp))
                        Text(stringResource(R.string.recap_biggest, nameOf(biggest.setNum), "%,d".format(piecesOf(biggest))))
                    }
                    // The last line appears only with two or more copies, and it can still name
                    // the same set as the first.
                    Text(stringResource(R.string.recap_first, nameOf(copies.first().setNum)))
                    if (copies.size > 1) Text(stringResource(R.string.recap_last, nameOf(copies.last().setNum)))
                }
            }
        },
    )
}

// Shows one owned set picked from the date, with the date of its earliest purchase.
@Composable
private fun AdventDialog(vm: MainViewModel, nav: NavHostController, onClose: () -> Unit) {
    val library by vm.library.collectAsStateWithLifecycle()
    val today = LocalDate.now()
    // Recomputed when the library or the date changes. LocalDate compares by value, so
    // recompositions on the same day keep the same pick.
    val pick = remember(library, today) {
        val lib = library ?: return@remember null
        // Distinct, sorted set numbers make the pick depend only on which sets are owned, not on
        // how many copies or in what order.
        val nums = lib.owned.map { it.setNum }.distinct().sorted()
        if (nums.isEmpty()) null
        else {
            // The same date always gives the same index. mod with a positive size returns 0 to
            // size−1 even for a negative product; with 3 sets and a product of 100, the index is
            // 1, the second number.
            val idx = ((today.year * 31 + today.dayOfMonth) * 7919).mod(nums.size)
            val num = nums[idx]
            // An owned set with no view yields null, and the dialog then shows the empty text.
            val v = lib.sets[num] ?: return@remember null
            // This date is the earliest purchase among copies of the set that are neither wishlist
            // nor gone. When none has a date it is null and the "since" line is skipped.
            val added = lib.copiesBySet[num].orEmpty()
                .filter { !it.wishlist && !it.gone }
                .mapNotNull { it.purchaseDate }
                .minOrNull()
            Pair(v, added)
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.advent_title, today.dayOfMonth)) },
        text = {
            if (pick == null) {
                Text(stringResource(R.string.advent_empty))
            } else {
                val (v, added) = pick
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SetImage(v.image, Modifier.fillMaxWidth().height(160.dp))
                    Text(
                        "${v.shortNum} · ${v.name}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Theme, year and piece count are joined with " · ", and missing ones are
                    // skipped without leaving empty separators.
                    Text(
                        listOfNotNull(v.theme, v.year?.toString(), v.pieces?.let { stringResource(R.string.pdf_wish_pieces, it) })
                            .joinToString(" · "),
                    )
                    if (added != null) Text(
                        stringResource(R.string.advent_since, DateFormat.getDateInstance().format(Date(added))),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            if (pick != null) TextButton(onClick = {
                onClose()
                nav.navigate(Routes.set(pick.first.setNum))
            }) { Text(stringResource(R.string.advent_open)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.close)) } },
    )
}

/**
 * Every tab switch comes through here. For Collection, the vm reset runs even when Collection is
 * already showing; when vm is null there is no reset. popBackStack with inclusive false keeps the
 * existing entry and removes those above it, and only if none exists is a new one pushed.
 */
fun navigateTop(nav: NavHostController, route: String, vm: MainViewModel? = null) {
    if (route == "collection") {
        // Re-selecting Collection resets it and returns to the existing entry when there is one.
        vm?.resetCollection()
        if (nav.currentDestination?.route != "collection") {
            val restored = nav.popBackStack("collection", false)
            if (!restored) nav.navigate("collection") { launchSingleTop = true }
        }
        return
    }
    // launchSingleTop avoids a duplicate when the route is already on top; otherwise the route is
    // pushed onto the current stack.
    nav.navigate(route) { launchSingleTop = true }
}

// --- Navigation -------------------------------------------------------------
@Composable
private fun BrikoNavHost(nav: NavHostController, vm: MainViewModel) {
    // The start destination is "collection", which popBackStack in navigateTop can return to. Each
    // route string here must match those used in topDestinations and the navigate calls.
    NavHost(navController = nav, startDestination = "collection") {
        composable("collection") {
            CollectionScreen(vm, nav, { nav.navigate("set/$it") }, null)
        }
        composable("stats") { StatsScreen(vm) }
        composable("loose") { LooseScreen(vm, nav) }
        composable("settings") { SettingsScreen(vm, nav) }
        composable("add") { AddSetScreen(vm, nav) }
        composable("alerts") { AlertsScreen(vm, nav) }
        composable("status") { StatusScreen(vm, nav) }
        composable("update_status") { UpdateStatusScreen(vm, nav) }
        composable("import_list") { ListImportScreen(vm, nav) }
        composable("backups") { BackupsScreen(vm, nav) }
        composable("sharelink") { ShareLinkScreen(vm, nav) }
        composable("find") { FindScreen(vm, nav) }
        composable("faq") { FaqScreen(nav) }
        composable("history") { HistoryScreen(nav) }
        composable("update_help") { UpdateHelpScreen(nav) }
        composable("techlog") { TechLogScreen(vm, nav) }
        composable("partscan") { PartScanScreen(vm, nav) }
        composable("lego_wishlist") { LegoWishlistScreen(vm, nav) }
        // "url" optionnel
        composable(
            "shopsearch/{setNum}?url={url}",
            arguments = listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" }),
        ) { ShopSearchScreen(vm, nav, it.arguments?.getString("setNum").orEmpty(), it.arguments?.getString("url").orEmpty()) }
        // "set" optionnel
        composable("journal?set={set}", arguments = listOf(navArgument("set") { type = NavType.StringType; defaultValue = "" })) { JournalScreen(vm, nav, it.arguments?.getString("set").orEmpty()) }
        // "series" optionnel
        composable("figscan?series={series}", arguments = listOf(navArgument("series") { type = NavType.StringType; defaultValue = "" })) { FigScanScreen(vm, nav, it.arguments?.getString("series")?.ifBlank { null }) }
        // A missing argument becomes an empty string, which the screen receives as it is.
        composable("set/{setNum}") { SetDetailScreen(vm, nav, it.arguments?.getString("setNum").orEmpty()) }
        composable("copy/{id}") { CopyScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("orders") { OrdersScreen(vm, nav) }
        // A missing or non-numeric order id becomes 0L.
        composable("order/{id}") { OrderCheckScreen(vm, nav, it.arguments?.getString("id")?.toLongOrNull() ?: 0L) }
        composable("dismantle/{id}") { DismantleScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("missing/{id}") { MissingPartsScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("reliability/{setNum}") { ReliabilityScreen(vm, nav, it.arguments?.getString("setNum").orEmpty()) }
        composable("missing_all") { MissingAllScreen(vm, nav) }
        composable("wanted_lists") { WantedListsScreen(vm, nav) }
        composable("minifigs") { MinifigGalleryScreen(vm, nav) }
        composable("receive/{id}") { ReceivePartsScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
        composable("wishlist_share") { WishlistShareScreen(vm, nav) }
        // Like the other "{id}" routes, the id is passed on as a string, with empty for missing.
        composable("export/{id}") { ExportScreen(vm, nav, it.arguments?.getString("id").orEmpty()) }
    }
}

// Navigation route entries that build each destination's screen from its
// back stack arguments.
@Composable
private fun routeFigScan(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // Uri.decode turns percent-escapes back into characters, and a blank result, including a
    // missing argument, becomes null.
    val series = Uri.decode(e.arguments?.getString("series") ?: "").ifBlank { null }
    FigScanScreen(vm, nav, series)
}

@Composable
private fun routeSetDetail(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    val setNum = Uri.decode(e.arguments?.getString("setNum") ?: "")
    // Unlike the inline set route, this one passes true and a close callback that pops the back
    // stack.
    SetDetailScreen(vm, nav, setNum, true, { nav.popBackStack() })
}

@Composable
private fun routeCopy(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // A missing id is passed as an empty string.
    CopyScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeOrders(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    // The back-stack entry is not read; the screen takes only vm and nav.
    OrdersScreen(vm, nav)
}

@Composable
private fun routeOrderCheck(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // Same conversion as the inline order route: non-numeric or missing ids become 0L.
    OrderCheckScreen(vm, nav, e.arguments?.getString("id")?.toLongOrNull() ?: 0L)
}

@Composable
private fun routeDismantle(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    DismantleScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeMissingParts(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    MissingPartsScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeReliability(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // The set number is percent-decoded before it is passed on.
    val s = Uri.decode(e.arguments?.getString("setNum") ?: "")
    ReliabilityScreen(vm, nav, s)
}

@Composable
private fun routeMissingAll(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    MissingAllScreen(vm, nav)
}

@Composable
private fun routeWantedLists(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    WantedListsScreen(vm, nav)
}

@Composable
private fun routeMinifigGallery(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    MinifigGalleryScreen(vm, nav)
}

@Composable
private fun routeReceiveParts(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // A missing id becomes an empty string.
    ReceivePartsScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

@Composable
private fun routeWishlistShare(vm: MainViewModel, nav: NavHostController, it: NavBackStackEntry) {
    WishlistShareScreen(vm, nav)
}

@Composable
private fun routeExport(vm: MainViewModel, nav: NavHostController, e: NavBackStackEntry) {
    // A missing id becomes an empty string.
    ExportScreen(vm, nav, e.arguments?.getString("id") ?: "")
}

