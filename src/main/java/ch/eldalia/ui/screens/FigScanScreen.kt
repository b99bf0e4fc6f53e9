package ch.eldalia.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.QuietWhile
import ch.eldalia.ui.components.ScreenScaffold
import kotlinx.coroutines.launch

// Session state (boxes, series) lives in the ViewModel.
@Composable
fun FigScanScreen(vm: MainViewModel, nav: NavHostController, initialSeries: String?) {
    // Keep update news quiet on this screen.
    QuietWhile("photo-figscan")
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val library by vm.library.collectAsStateWithLifecycle()
    // Until the library has loaded, nothing below is composed, including any open dialog.
    val lib = library ?: return
    val boxes = vm.boxSession
    // A series passed in by navigation wins over the session's series. Because this is remembered,
    // a later change to initialSeries is not picked up.
    var series by remember { mutableStateOf(initialSeries ?: vm.boxSessionSeries) }
    var seriesInput by remember { mutableStateOf("") }
    // Tapped box item waiting to be identified.
    var identify by remember { mutableStateOf<BoxItem?>(null) }
    var menu by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf(BuildStatus.SEALED) }
    var fillUnassigned by remember { mutableStateOf(true) }
    // Small inline status line.
    var info by remember { mutableStateOf<String?>(null) }
    val notACode = stringResource(R.string.scan_not_fig_code)
    var lsMatch by remember { mutableStateOf<Pair<LsSeries, List<LScanCatalog.Match>>?>(null) }
    var lsPicker by remember { mutableStateOf<List<LsSeries>?>(null) }
    val lsUnavailable = stringResource(R.string.ls_unavailable)
    var pendingScan by remember { mutableStateOf<Pair<String, String>?>(null) }
    var pendingLs by remember { mutableStateOf<String?>(null) }
    // LS series whose suggestion waits until the series' variants have arrived.
    var lsAwaiting by remember { mutableStateOf<LsSeries?>(null) }
    val autoFound = stringResource(R.string.scan_series_auto)
    var notice by remember { mutableStateOf<Notice?>(null) }
    // A local copy, so the nullable delegated state can be smart-cast in the lines below.
    val series1 = series
    val variants = series1?.let { lib.variantsBySeries[it] }.orEmpty()
    val name = series1?.let { lib.sets[it]?.name }
    // Counts distinct variant names among owned copies, skipping wishlist, gone and blank-variant
    // copies. Copies A, A, B plus a wishlisted C give 2.
    val ownedDistinct = series1?.let { lib.copiesBySet[it] }.orEmpty()
        .filter { !it.wishlist && !it.gone && it.variant.isNotBlank() }
        .map { it.variant }.toSet().size
    // The set's declared variantCount takes precedence. The size of the loaded list, deleted rows
    // included, is used only when the set or its count is absent.
    val totalVariants = series1?.let { lib.sets[it] }?.variantCount ?: variants.size
    // Clamped because owned distinct variants can outnumber the total: total 12 with 13 owned
    // gives 0 missing, not -1.
    val missingVariants = (totalVariants - ownedDistinct).coerceAtLeast(0)
    // A series with no known variants is never shown as complete.
    val seriesComplete = totalVariants > 0 && missingVariants == 0

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { u: Uri? ->
        if (u != null) vm.exportLibraryCsvToUri(u)
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u: Uri? ->
        u?.let { vm.importCsvFromUri(it) }
    }
    val s = stringResource(R.string.scan_boxes)

    ScreenScaffold(s, { nav.popBackStack() },
        {
            IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, stringResource(R.string.more)) }
            DropdownMenu(menu, { menu = false }) {
                // The timestamp in the suggested file name keeps repeated exports from proposing
                // the same name.
                DropdownMenuItem(text = { Text(stringResource(R.string.menu_export_boxes)) }, onClick = { exportLauncher.launch("eldalia_boxes_${System.currentTimeMillis()}.csv"); menu = false })
                DropdownMenuItem(text = { Text(stringResource(R.string.menu_import_boxes)) }, onClick = { importLauncher.launch(arrayOf("text/csv")); menu = false })
            }
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Typed series number: switches the series when the library knows it.
            OutlinedTextField(
                value = seriesInput,
                onValueChange = { seriesInput = it },
                placeholder = { Text(stringResource(R.string.scan_series_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    TextButton(onClick = {
                        val code = seriesInput.trim()
                        if (lib.sets.containsKey(code)) {
                            series = code
                            info = autoFound
                        } else {
                            info = notACode
                        }
                    }) { Text(stringResource(R.string.continue_label)) }
                },
            )
            name?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            // Shows min(owned, total). With 13 owned of 12, the line reads "12 / 12".
            if (totalVariants > 0) Text(
                "${totalVariants - missingVariants} / $totalVariants",
                color = if (seriesComplete) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            LazyColumn(Modifier.weight(1f)) {
                items(boxes) { item ->
                    ListItem(
                        headlineContent = { Text(item.label) },
                        modifier = Modifier.clickable { identify = item },
                    )
                }
            }
        }
    }

    // Keyed on the variant count so the suggestion runs once the awaited series' variants are in.
    LaunchedEffect(variants.size, lsAwaiting) {
        // The effect restarts when the variant count or the awaited series changes. It does
        // nothing unless a series is awaited.
        val ls = lsAwaiting ?: return@LaunchedEffect
        val active = variants.filter { !it.deleted }
        // The suggestion is built only from non-deleted variants, and only while no match dialog
        // is open. Clearing lsAwaiting afterwards stops it from running again for the same wait.
        if (active.isNotEmpty() && lsMatch == null) {
            lsMatch = ls to vm.c.lscan.suggest(ls, active)
            lsAwaiting = null
        }
    }

    lsPicker?.let { list2 ->
        AlertDialog(
            onDismissRequest = { lsPicker = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { lsPicker = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.pick_ls_series)) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    list2.forEach { sr ->
                        ListItem(
                            headlineContent = { Text(sr.number) },
                            supportingContent = { Text(sr.name, style = MaterialTheme.typography.bodySmall) },
                            modifier = Modifier.clickable {
                                // Unlike the awaited path, this suggests at once from whatever
                                // non-deleted variants are loaded, even if there are none.
                                lsMatch = sr to vm.c.lscan.suggest(sr, variants.filter { !it.deleted })
                                lsPicker = null
                            },
                        )
                    }
                }
            },
        )
    }

    lsMatch?.let { (ls, matches) ->
        val series2 = series
        // Figure slug → chosen variant, prefilled with the suggested matches.
        val bySlug = remember(ls.slug) {
            mutableStateMapOf<String, SeriesVariantEntity?>().apply {
                // A suggested variant may be null; such a figure shows "–" and is saved with a
                // null pick.
                matches.forEach { put(it.figure.slug, it.variant) }
            }
        }
        // Slug of the figure whose variant list is expanded.
        var openSlug by remember(ls.slug) { mutableStateOf<String?>(null) }
        // These are the same candidates as in the identify dialog: non-deleted variants in
        // position order.
        val confirmedFigures = variants.filter { !it.deleted }.sortedBy(SeriesVariantEntity::position)
        AlertDialog(
            onDismissRequest = { lsMatch = null },
            confirmButton = {
                TextButton(onClick = {
                    val picks = matches.associate { it.figure.slug to bySlug[it.figure.slug] }
                    lsMatch = null
                    scope.launch { info = vm.applyLsMatches(series2, ls, picks, boxes) }
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { lsMatch = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(ls.name) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    matches.forEach { m ->
                        val slug = m.figure.slug
                        ListItem(
                            headlineContent = { Text(m.figure.name) },
                            supportingContent = {
                                Text(
                                    bySlug[slug]?.name ?: "–",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            },
                            modifier = Modifier.clickable { openSlug = if (openSlug == slug) null else slug },
                        )
                        // Only one figure is expanded at a time. Choosing a variant overwrites
                        // that figure's pick and collapses the list.
                        if (openSlug == slug) confirmedFigures.forEach { v ->
                            ListItem(
                                headlineContent = { Text(v.name) },
                                modifier = Modifier.clickable { bySlug[slug] = v; openSlug = null },
                            )
                        }
                    }
                }
            },
        )
    }

    // The series is read when the dialog composes, and that value is what the identify call
    // receives.
    identify?.let { item ->
        val current = series
        AlertDialog(
            onDismissRequest = { identify = null },
            confirmButton = { TextButton(onClick = { identify = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.scan_identify_title)) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    variants.filter { !it.deleted }.sortedBy(SeriesVariantEntity::position).forEach { v ->
                        ListItem(
                            headlineContent = { Text(v.name) },
                            modifier = Modifier.clickable {
                                // The dialog closes before the launch, so the list cannot be
                                // tapped again while the call runs.
                                identify = null
                                scope.launch { vm.identifyBoxItem(current, item, v, boxes) }
                            },
                        )
                    }
                }
            },
        )
    }
}
