package ch.eldalia.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ch.eldalia.R
import ch.eldalia.ui.screens.AtelierMessageHost
import ch.eldalia.ui.screens.ExpiredApp
import ch.eldalia.ui.season.Season
import ch.eldalia.ui.season.SeasonFx
import ch.eldalia.ui.season.SeasonIcon
import ch.eldalia.util.Expiry
import java.time.LocalDate

@Composable
fun BrikoAppUi(
    openStatus: Boolean = false,
    onStatusOpened: () -> Unit = {},
    sharedUrl: String? = null,
    onSharedHandled: () -> Unit = {},
) {
    val vm: MainViewModel = viewModel()
    val nav = rememberNavController()

    DisposableEffect(nav) {
        onDispose { }
    }

    val snackbar = remember { SnackbarHostState() }
    val busy by vm.busy.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) {
        vm.messages.collect { msg ->
            // Immediate: a fresh message supersedes whatever is showing, and we never queue
            // stale toasts one after another.
            snackbar.currentSnackbarData?.dismiss()
            // This collector runs beside the undo collector below and shares the same host, so a
            // new message also dismisses a showing undo offer.
            snackbar.showSnackbar(
                msg,
                duration = SnackbarDuration.Short,
            )
        }
    }
    // Update news and Atelier messages, shown over the current screen.
    UpdateNewsHost(vm)
    AtelierMessageHost(vm)
    // Runs on every ON_START, including each return from the background, not only the first
    // launch.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.onAppForegrounded() }

    // Once expired, the expired screen replaces the whole app.
    val expiry by vm.expiry.collectAsStateWithLifecycle()
    // This check comes after the message collector and the hosts above, so messages still show on
    // the expired screen. The undo, shared link and status effects below leave the composition, so
    // none of them run while expired.
    if (expiry is Expiry.State.Expired) {
        ExpiredApp(vm, snackbar)
        return
    }

    // Ask before taking over.
    val confirmTakeOver by vm.confirmTakeOver.collectAsStateWithLifecycle()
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
    LaunchedEffect(Unit) {
        vm.undoEvents.collect { event ->
            snackbar.currentSnackbarData?.dismiss() // only the latest undo offer shows
            // showSnackbar suspends until the snackbar closes. An offer dismissed by a newer
            // message or a timeout returns Dismissed, and undoLast is then not called.
            val result = snackbar.showSnackbar(
                event.message,
                actionLabel = undoLabel,
                duration = SnackbarDuration.Short,
            )
            if (result == SnackbarResult.ActionPerformed) vm.undoLast()
        }
    }

    // A shared link is inspected and opens the share sheet, then is marked handled.
    LaunchedEffect(sharedUrl) {
        if (sharedUrl != null) {
            vm.inspectShared(sharedUrl)
            nav.navigate("sharelink") { launchSingleTop = true }
            // Reported only after navigating. Once the caller clears sharedUrl, the effect
            // restarts with null and does nothing.
            onSharedHandled()
        }
    }

    // Open the status screen when asked to, then report it as opened.
    LaunchedEffect(openStatus) {
        if (openStatus) {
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
    // Keyed on the top back stack entry, so today's season is worked out again on each navigation;
    // a date that crosses into a new season while the app stays open takes effect at the next
    // screen change.
    val today = remember(topEntry) { Season.of(LocalDate.now()) }
    // A preview applies even when seasonal themes are off.
    val season = preview ?: if (settings.seasonalThemes) today else null
    // Keep the launcher icon in step with the seasonal themes setting.
    LaunchedEffect(settings.seasonalThemes) { SeasonIcon.setThemesOn(ctx, settings.seasonalThemes) }
    val adventOpen = remember { mutableStateOf(false) }
    val recapOpen = remember { mutableStateOf(false) }
    val celebrating = remember { mutableStateOf(false) }
    val library by vm.library.collectAsStateWithLifecycle()
    if (recapOpen.value) YearRecapDialog(vm, { recapOpen.value = false })

    // Ask whether to stop tracking the listed items.
    val stopAsk by vm.stopTrackingAsk.collectAsStateWithLifecycle()
    // The dialog stays up for as long as the list is not empty.
    if (stopAsk.isNotEmpty()) StopTrackingDialog(vm, stopAsk)
    // Created once for the whole composition, on the application context.
    val seasonFx = remember { SeasonFx(ctx.applicationContext) }
    if (adventOpen.value) AdventDialog(vm, nav) { adventOpen.value = false }
    val covers by vm.covers.collectAsStateWithLifecycle()

    // maxWidth from these constraints is passed down to the content.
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
