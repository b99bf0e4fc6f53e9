/*
 * Runs the box-scanning screen: the user picks or types a set number for a series, scans figure
 * codes with the Play services code scanner, and builds a list of scanned boxes to add to the
 * library. FigScanScreen holds the remembered state and the three dialogs (catalogue picker,
 * catalogue match, identify), and FigScanContent shows either the series picker or the box list. A
 * scan flows startScan → onScanned → detectSeries → process, which puts a BoxItem on top of the
 * session list owned by the view model. FigScanActions then places the ticked boxes and calls
 * recompute. A scan that resolves to no series is parked in pendingScan until onSeriesPicked or
 * onSeriesSubmit runs it.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.data.repo.SeriesRepository
import ch.eldalia.data.repo.SetView
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.QuietWhile
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.label
import ch.eldalia.ui.theme.StatusColors
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

@Composable
fun FigScanScreen(vm: MainViewModel, nav: NavHostController, initialSeries: String?) {
    // Keep update news quiet on this screen.
    QuietWhile("photo-figscan")
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val library by vm.library.collectAsStateWithLifecycle()
    // Until the library flow has a value, nothing is composed, the dialogs below included.
    val lib = library ?: return
    // The session list lives on the view model rather than in a remember, so every helper below
    // mutates the same list and the rows outlive this composition.
    val boxes = vm.boxSession
    // The route argument wins over the session's series. remember runs only once, so a later
    // change to either source does not reset the choice.
    val seriesState = remember { mutableStateOf(initialSeries ?: vm.boxSessionSeries) }
    val series by seriesState
    val seriesInput = remember { mutableStateOf("") }
    // Tapped box item waiting to be identified.
    val identifyState = remember { mutableStateOf<BoxItem?>(null) }
    var identify by identifyState
    val menu = remember { mutableStateOf(false) }
    // Defaults for the add section: status SEALED and fill-unassigned on, kept for as long as the
    // screen stays composed.
    val status = remember { mutableStateOf(BuildStatus.SEALED) }
    val fillUnassigned = remember { mutableStateOf(true) }
    // Small inline status line.
    val infoState = remember { mutableStateOf<String?>(null) }
    var info by infoState
    val notACode = stringResource(R.string.scan_not_fig_code)
    // A non-null pair opens the match dialog: the catalogue series with its suggested
    // figure-to-variant matches.
    val lsMatchState = remember { mutableStateOf<Pair<LsSeries, List<LScanCatalog.Match>>?>(null) }
    var lsMatch by lsMatchState
    val lsPickerState = remember { mutableStateOf<List<LsSeries>?>(null) }
    var lsPicker by lsPickerState
    val lsUnavailable = stringResource(R.string.ls_unavailable)
    // A scan parked when no series could be resolved, plus the catalogue series it matched, if
    // any. onSeriesPicked and onSeriesSubmit consume both.
    val pendingScan = remember { mutableStateOf<FigScan?>(null) }
    val pendingLs = remember { mutableStateOf<LsSeries?>(null) }
    // LS series whose suggestion waits until the series' variants have arrived.
    val lsAwaitingState = remember { mutableStateOf<LsSeries?>(null) }
    var lsAwaiting by lsAwaitingState
    val autoFound = stringResource(R.string.scan_series_auto)
    // Line telling which series a scan found by itself.
    val notice = remember { mutableStateOf<String?>(null) }
    // The delegated state is read once into a plain local, so the derived values below all see the
    // same series.
    val series1 = series
    val variants = series1?.let { lib.variantsBySeries[it] }.orEmpty()
    val name = series1?.let { lib.sets[it]?.name }
    // Counts distinct variant names among copies that are neither wishlisted nor gone. Example:
    // copies with variants 3, 3 and 7 plus a wishlisted 9 give 2.
    val ownedDistinct = series1?.let { lib.copiesBySet[it] }.orEmpty()
        .filter { !it.wishlist && !it.gone && it.variant.isNotBlank() }
        .map { it.variant }.toSet().size
    // The set's own variantCount wins. The fallback counts every loaded variant, deleted ones
    // included, while process filters deleted ones out.
    val totalVariants = series1?.let { lib.sets[it] }?.variantCount ?: variants.size
    // Example: total 12 with 10 owned gives 2 missing; owning more than the total gives 0, not a
    // negative.
    val missingVariants = (totalVariants - ownedDistinct).coerceAtLeast(0)
    // A series with a total of 0 is never complete, even though nothing is missing.
    val seriesComplete = totalVariants > 0 && missingVariants == 0

    // Exports the whole library to a document the user creates. A null Uri, meaning the picker was
    // cancelled, does nothing.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { u: Uri? ->
        if (u != null) vm.exportLibraryCsvToUri(u)
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u: Uri? ->
        u?.let { vm.importCsvFromUri(it) }
    }
    // The fig-code launchers send their result through onExportResult and onImportResult, which
    // also ignore a null Uri.
    val codesExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { u -> onExportResult(vm, u) }
    val codesImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u -> onImportResult(vm, u) }
    val s = stringResource(R.string.scan_boxes)

    ScreenScaffold(s, { navigateBack(nav) },
        {
            // By argument order, scanMenu's exportLauncher and importLauncher get the fig-code
            // launchers, and its boxesExport and boxesImport get the library CSV launchers.
            scanMenu(menu, codesExportLauncher, codesImportLauncher, scope, vm, name ?: series.orEmpty(), lsUnavailable,
                boxes, seriesState, infoState, lsPickerState, exportLauncher, importLauncher)
        },
    ) { padding ->
        FigScanContent(lib, padding, boxes, name, seriesComplete, variants, missingVariants, totalVariants, ctx, infoState,
            notice, vm, notACode, autoFound, scope, seriesState, pendingScan, pendingLs, lsMatchState, lsAwaitingState,
            seriesInput, identifyState, status, fillUnassigned)
    }

    // Keyed on the variant count so the suggestion runs once the awaited series' variants are in.
    LaunchedEffect(variants.size, lsAwaiting) {
        // This effect is where an awaited catalogue series turns into a match. process sets
        // lsAwaiting when a catalogue hit arrives before any variant is loaded.
        val ls = lsAwaiting ?: return@LaunchedEffect
        val active = variants.filter { !it.deleted }
        // If a match dialog is already open, the awaited series stays parked and is tried again
        // when variants.size or lsAwaiting next changes.
        if (active.isNotEmpty() && lsMatch == null) {
            lsMatch = ls to vm.c.lscan.suggest(ls, active)
            lsAwaiting = null
        }
    }

    // Catalogue picker filled by lookUpLsSeries. It has only a cancel button, and tapping an entry
    // is the only way forward.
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
                            headlineContent = { Text(sr.displayName) },
                            supportingContent = { Text(sr.slug, style = MaterialTheme.typography.bodySmall) },
                            modifier = Modifier.clickable {
                                // Runs the suggestion for the picked series against the
                                // non-deleted variants and opens the match dialog; nothing is
                                // stored until that dialog's Save.
                                lsMatch = sr to vm.c.lscan.suggest(sr, variants.filter { !it.deleted })
                                lsPicker = null
                            },
                        )
                    }
                }
            },
        )
    }

    // Match dialog. The user reviews, for each catalogue figure, which series variant it maps to.
    lsMatch?.let { (ls, matches) ->
        val series2 = series
        // Figure slug → chosen variant, prefilled with the suggested matches.
        val bySlug = remember(ls.slug) {
            // Keyed on ls.slug, so a different catalogue series starts from fresh suggestions,
            // while recomposition with the same slug keeps the user's edits.
            mutableStateMapOf<String, SeriesVariantEntity?>().apply {
                matches.forEach { put(it.figure.slug, it.variant) }
            }
        }
        // Slug of the figure whose variant list is expanded.
        var openSlug by remember(ls.slug) { mutableStateOf<String?>(null) }
        // The variants offered for every figure: non-deleted ones in their position order.
        val confirmedFigures = variants.filter { !it.deleted }.sortedBy(SeriesVariantEntity::position)
        // Save builds picks for the suggested figures only, mapping unchosen ones to null. It
        // closes the dialog before launching and shows the returned message in the info line.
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
            title = { Text(ls.displayName) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // Each figure row shows its chosen variant name, or a dash when none is
                    // chosen. Tapping the row opens its variant list.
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
                        // Only one figure is expanded at a time: tapping the open row collapses
                        // it, and choosing a variant stores it and collapses the list.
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

    // Identify dialog for a tapped unidentified row. It lists the same non-deleted,
    // position-sorted variants as the match dialog.
    identify?.let { item ->
        val current = series
        // The confirm slot holds the cancel button, so choosing a variant is the only action that
        // changes anything.
        AlertDialog(
            onDismissRequest = { identify = null },
            confirmButton = { TextButton(onClick = { identify = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.scan_identify_title)) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // Picking a variant closes the dialog before the coroutine starts. The series
                    // is captured as current at composition time.
                    variants.filter { !it.deleted }.sortedBy(SeriesVariantEntity::position).forEach { v ->
                        ListItem(
                            headlineContent = { Text(v.name) },
                            modifier = Modifier.clickable {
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

// Contenu de l'écran de scan : choix de la série et scan en attente tant
// qu'aucune série n'est connue, sinon la liste des figurines scannées.
@Composable
private fun FigScanContent(
    library: Library,
    pad: PaddingValues,
    boxes: SnapshotStateList<BoxItem>,
    seriesName: String?,
    seriesComplete: Boolean,
    variants: List<SeriesVariantEntity>,
    missingVariants: Int,
    totalVariants: Int,
    ctx: Context,
    info: MutableState<String?>,
    notice: MutableState<String?>,
    vm: MainViewModel,
    notACode: String,
    autoFound: String,
    scope: CoroutineScope,
    seriesState: MutableState<String?>,
    pendingScanState: MutableState<FigScan?>,
    pendingLsState: MutableState<LsSeries?>,
    lsMatchState: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaitingState: MutableState<LsSeries?>,
    seriesInput: MutableState<String>,
    identify: MutableState<BoxItem?>,
    status: MutableState<BuildStatus>,
    fillUnassigned: MutableState<Boolean>,
) {
    // A null series shows the picker branch. Any other value shows the box list.
    val series = readSeries(seriesState)

    // Début d'un scan : pas encore de série. On lance un scan direct (photo),
    // on choisit une série de la collection ou on saisit un numéro de série.
    if (series == null) {
        // Séries de la collection : sets possédés qui ont des variantes connues
        // ou qui ressemblent à une série.
        val suggested = library.copiesBySet.keys
            .filter { it in library.variantsBySeries ||
                library.sets[it]?.let { s -> looksLikeSeries(s.kind, s.nameEn ?: s.name, s.theme) } == true }
            .sorted()
        // Picker branch: direct scan, any pending scan, owned series cards, and free set-number
        // entry. sorted() orders set numbers as plain strings.
        Column(Modifier.padding(pad).fillMaxSize()
            .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Like the list branch's scan button, this lambda is rebuilt only when ctx or library
            // changes.
            val onScanDirect = remember(ctx, library) { { startScan(ctx, notACode, scope, info, boxes, seriesState, vm, library, autoFound, notice, pendingScanState, pendingLsState, lsMatchState, lsAwaitingState) } }
            ReliefButton(onScanDirect, Modifier.fillMaxWidth()) { Text(stringResource(R.string.scan_box_direct)) }
            Text(stringResource(R.string.scan_direct_explain),
                style = MaterialTheme.typography.bodySmall)
            val infoText = readInfo(info)
            // The same info line shows in the warning colour here and in the error colour in the
            // list branch.
            if (infoText != null) Text(infoText, color = StatusColors.warning,
                style = MaterialTheme.typography.bodySmall)

            // ── Scan officiel en attente : code reconnu, série à choisir ───────
            val pending = readPendingScan(pendingScanState)
            // Shows the pending code with the catalogue series name when the code matched a
            // catalogue entry but no set number could be derived from it.
            if (pending != null) {
                val ls = readPendingLs(pendingLsState)
                Text(
                    if (ls != null) stringResource(R.string.scan_pending_ls, pending.code, ls.displayName)
                    else stringResource(R.string.scan_pending_unknown, pending.code),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Text(stringResource(R.string.scan_pick_series), style = MaterialTheme.typography.titleMedium)
            suggested.forEach { sid ->
                val set = library.sets[sid]
                // Picking a card sets the series and, if a scan is parked, processes it right
                // away.
                val onPick = remember(vm, library, sid, scope, boxes) {
                    {
                        onSeriesPicked(sid, vm, library,
                            seriesState, pendingScanState, scope,
                            pendingLsState, boxes, lsMatchState, lsAwaitingState)
                    }
                }
                Card(onClick = onPick, modifier = Modifier.fillMaxWidth()) {
                    SetRow(set, sid)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Continue stays disabled until the text holds a digit. The field keeps only
                // letters, digits and '-', so typing "71 045-1" yields "71045-1".
                val typedDigit = seriesInput.value.any { it.isDigit() }
                OutlinedTextField(value = seriesInput.value,
                    onValueChange = { v -> onSeriesInputChange(seriesInput, v.filter { it.isLetterOrDigit() || it == '-' }) },
                    modifier = Modifier.weight(1f), singleLine = true,
                    label = { Text(stringResource(R.string.scan_series_hint)) })
                val onConfirmSeries = remember(vm, scope, library, boxes) {
                    {
                        onSeriesSubmit(vm, seriesInput,
                            seriesState, pendingScanState, scope,
                            pendingLsState, library, boxes, lsMatchState, lsAwaitingState)
                    }
                }
                ReliefButton(onConfirmSeries, enabled = typedDigit) { Text(stringResource(R.string.continue_label)) }
            }

        }
        // Returning here keeps the list branch from ever composing without a series.
        return
    }

    // Rows that are neither duplicates nor learned for another set. Here they only decide whether
    // the placeholder shows.
    val distinctCodes = boxes.filter { !it.duplicate && it.otherSeries == null }
    val toTake = boxes.filter { it.take }
    // Copies de la série.
    val copies = library.copiesBySet[series].orEmpty()
    // Clés des copies possédées (hors wishlist et parties) : « v:<variante> » ou
    // « c:<code> », plus les clés des figurines cochées.
    val ownedKeys = run {
        // Worked example: owned copies with variants 3 and 5 give {v:3, v:5}. A ticked box with
        // variant number 5 and another with lsKey foo add v:5 and ls:foo, giving 3 keys. A ticked
        // box with neither is dropped here.
        val owned = copies.filter { !it.wishlist && !it.gone }
            .map { c -> when {
                c.variant.isNotBlank() -> "v:" + c.variant
                c.figCode.isNotBlank() -> "c:${c.figCode}"
                else -> "" } }
            .filter { it.isNotEmpty() }.toSet()
        owned + toTake.mapNotNull { b ->
            b.variant?.let { "v:" + it.variantNum } ?: b.lsKey?.let { "ls:" + it } }
    }
    // Nombre de figurines non identifiées cochées.
    val unknownTakenCount = boxes.count { it.take && it.unknown }
    // Total de la série : nombre de variantes du set s'il est connu, sinon le
    // nombre de variantes chargées ; null s'il est nul.
    val total = (library.sets[series]?.variantCount ?: variants.size).takeIf { it > 0 }
    // Fabriques des codes scannés.
    val factories = boxes.mapNotNull { it.scan.factory }.toSet()

    // The list shows the status card, one row per box, the add section, and the placeholder, in
    // that order.
    LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        figScanList(
            boxes, toTake = toTake,
            distinctCodes = distinctCodes,
            seriesName = seriesName, s = series, total = total,
            afterPurchase = ownedKeys, unknownTaken = unknownTakenCount,
            seriesComplete = seriesComplete,
            variants = variants, factories = factories, ctx = ctx, notACode = notACode,
            scope = scope, infoState = info, seriesState = seriesState, vm = vm,
            library = library, autoFound = autoFound, noticeState = notice,
            pendingScanState = pendingScanState, pendingLsState = pendingLsState,
            lsMatchState = lsMatchState, lsAwaitingState = lsAwaitingState,
            missingVariants = missingVariants, totalVariants = totalVariants,
            identifyState = identify, statusState = status,
            fillUnassignedState = fillUnassigned,
        )
    }
}


/** Un set qui ressemble à une série de minifigurines à collectionner (nature, nom ou thème). */
private fun looksLikeSeries(kind: ItemKind, name: String, theme: String?): Boolean =
    kind == ItemKind.COLLECTIBLE ||
        listOfNotNull(name, theme).any { Regex("(?i)minifig.*s[ée]rie|s[ée]rie.*minifig").containsMatchIn(it) }

// ══════════════════════════════════════════════════════════════════════════════
//                               SCAN LOGIC
// ══════════════════════════════════════════════════════════════════════════════

private fun startScan(
    ctx: Context,
    notACode: String,
    scope: CoroutineScope,
    info: MutableState<String?>,
    boxes: SnapshotStateList<BoxItem>,
    series: MutableState<String?>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    notice: MutableState<String?>,
    pendingScan: MutableState<FigScan?>,
    pendingLs: MutableState<LsSeries?>,
    lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaiting: MutableState<LsSeries?>
) {
    // Only Data Matrix and QR codes are accepted, with auto zoom on.
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    // The Play services scanner runs its own capture UI, and the result comes back through these
    // task listeners.
    val scanner = GmsBarcodeScanning.getClient(ctx, options)
    scanner.startScan()
        .addOnSuccessListener { barcode ->
            val raw = barcode.rawValue ?: return@addOnSuccessListener
            // A barcode with no raw value is dropped silently above. Any other value goes to
            // onScanned, which decides whether it is a figure code.
            onScanned(notACode, scope, info, boxes, series, vm, library, autoFound, notice, pendingScan, pendingLs, lsMatch, lsAwaiting, raw)
        }
        .addOnFailureListener { e -> info.value = e.shortMessage() }
}

/** Zurück zur vorigen Seite. */
private fun navigateBack(nav: NavHostController) {
    nav.popBackStack()
}

/** Overflow-Menü (⋮): CSV-Ex-/Import, dazu je nach Zustand Serien- und Box-Aktionen. */
@Composable
private fun RowScope.scanMenu(
    menu: MutableState<Boolean>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    vm: MainViewModel,
    seriesName: String,
    lsUnavailable: String,
    boxes: SnapshotStateList<BoxItem>,
    series: MutableState<String?>,
    info: MutableState<String?>,
    lsPicker: MutableState<List<LsSeries>?>,
    boxesExport: ManagedActivityResultLauncher<String, Uri?>,
    boxesImport: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // Anchors the dropdown to the overflow icon. Every item closes the menu when tapped.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menu.value = true }) { Icon(Icons.Default.MoreVert, stringResource(R.string.more)) }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.codes_export)) },
                onClick = {
                    menu.value = false
                    exportLauncher.launch("eldalia-codes.csv")
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.codes_import)) },
                onClick = {
                    menu.value = false
                    importLauncher.launch(arrayOf("text/*", "*/*"))
                }
            )
            // Box export gets a file name with the current epoch milliseconds. Box import accepts
            // text/csv only, while code import also accepts any type.
            DropdownMenuItem(text = { Text(stringResource(R.string.menu_export_boxes)) }, onClick = { boxesExport.launch("eldalia_boxes_${System.currentTimeMillis()}.csv"); menu.value = false })
            DropdownMenuItem(text = { Text(stringResource(R.string.menu_import_boxes)) }, onClick = { boxesImport.launch(arrayOf("text/csv")); menu.value = false })
            // Linking to a catalogue series needs a chosen series, because the search uses its
            // name.
            if (series.value != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.ls_pick_series)) },
                    onClick = { menu.value = false; scope.launch { lookUpLsSeries(lsUnavailable, vm, seriesName, series, info, lsPicker) } }
                )
            }
            // Clear empties the rows but keeps the series.
            if (boxes.isNotEmpty()) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.scan_clear)) },
                    onClick = { menu.value = false; boxes.clear() }
                )
            }
            if (series.value != null) {
                // Changing the series also clears the view model's session series, so the screen
                // goes back to the picker.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.scan_change_series)) },
                    onClick = {
                        menu.value = false
                        // Ad-hoc-Boxen gehören zur Session → mit ihr weg.
                        boxes.clear()
                        series.value = null
                        vm.setBoxSessionSeries(null)
                    }
                )
            }
        }
    }
}


/** Séries lego-scanner les plus proches de la série en cours, à choisir pour la relier. */
private suspend fun lookUpLsSeries(
    lsUnavailable: String,
    vm: MainViewModel,
    seriesName: String,
    series: MutableState<String?>,
    info: MutableState<String?>,
    lsPicker: MutableState<List<LsSeries>?>,
) {
    // A failed refresh leaves the cached catalogue; an empty one means it cannot be reached.
    val list = withContext(Dispatchers.IO) {
        runCatching { vm.c.lscan.refresh() }
        // The set's display name is searched, or the set number when the name is blank.
        vm.c.lscan.closest(seriesName.ifBlank { series.value.orEmpty() })
    }
    // An empty result shows the unavailable message and leaves the picker closed.
    if (list.isEmpty()) info.value = lsUnavailable else lsPicker.value = list
}

/**
 * Chooses the tapped set. A parked scan is then linked to it and processed.
 */
private fun onSeriesPicked(
    n: String,
    vm: MainViewModel,
    library: Library,
    seriesState: MutableState<String?>,
    pendingScanState: MutableState<FigScan?>,
    scope: CoroutineScope,
    pendingLsState: MutableState<LsSeries?>,
    boxes: SnapshotStateList<BoxItem>,
    lsMatchState: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaitingState: MutableState<LsSeries?>,
) {
    // chooseSeries starts a variant fetch if needed, but process below still gets the old library
    // snapshot. For a series without loaded variants, process therefore finds none, and a
    // catalogue hit goes to lsAwaiting.
    chooseSeries(vm, library, seriesState, n)
    val pending = readPendingScan(pendingScanState)
    if (pending != null) {
        val pendingLs = readPendingLs(pendingLsState)
        if (pendingLs != null) {
            // Teaches the catalogue that the parked scan's series belongs to this set.
            vm.c.lscan.link(n, pendingLs.slug)
        }
        // Both parked values are cleared before the coroutine starts, so a second pick cannot
        // process the same scan again.
        writePendingScan(pendingScanState, null)
        writePendingLs(pendingLsState, null)
        scope.launch { process(library, vm, boxes, lsMatchState, lsAwaitingState, n, pending) }
    }
}

@Composable
private fun ColumnScope.SetRow(v: SetView?, n: String) {
    // Example: "71045-1" with name N shows "71045 · N". "71045-2" keeps its suffix, and a missing
    // set shows an empty name after the dot.
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SetImage(v?.image, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(androidx.compose.ui.graphics.Color.White))
        Spacer(Modifier.width(10.dp))
        Text(n.removeSuffix("-1") + " · " + (v?.name ?: ""))
    }
}

private fun onSeriesInputChange(seriesInputState: MutableState<String>, it: String) {
    writeSeriesInput(seriesInputState, it)
}

/**
 * Same flow as onSeriesPicked, but for a typed set number. It normalises the text, always requests
 * variants, and goes through setBoxSessionSeries. The text field is not cleared.
 */
private fun onSeriesSubmit(
    vm: MainViewModel,
    seriesInputState: MutableState<String>,
    seriesState: MutableState<String?>,
    pendingScanState: MutableState<FigScan?>,
    scope: CoroutineScope,
    pendingLsState: MutableState<LsSeries?>,
    library: Library,
    boxes: SnapshotStateList<BoxItem>,
    lsMatchState: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaitingState: MutableState<LsSeries?>,
) {
    // The typed number goes through CatalogRepository.normalizeSetNum before use, the same
    // normaliser detectSeries falls back to.
    val typed = CatalogRepository.normalizeSetNum(readSeriesInput(seriesInputState))
    writeSeries(seriesState, typed)
    vm.setBoxSessionSeries(typed)
    vm.fetchVariants(typed)
    val pending = readPendingScan(pendingScanState)
    if (pending != null) {
        val pendingLs = readPendingLs(pendingLsState)
        if (pendingLs != null) {
            vm.c.lscan.link(typed, pendingLs.slug)
        }
        writePendingScan(pendingScanState, null)
        writePendingLs(pendingLsState, null)
        scope.launch { process(library, vm, boxes, lsMatchState, lsAwaitingState, typed, pending) }
    }
}

/**
 * Emits the lazy list items for a chosen series. All state comes in as parameters, so this
 * function remembers nothing itself.
 */
private fun LazyListScope.figScanList(
    boxes: SnapshotStateList<BoxItem>,
    seriesName: String?,
    s: String,
    toTake: List<BoxItem>,
    total: Int?,
    afterPurchase: Set<String>,
    unknownTaken: Int,
    seriesComplete: Boolean,
    variants: List<SeriesVariantEntity>,
    factories: Set<Char>,
    ctx: android.content.Context,
    notACode: String,
    scope: CoroutineScope,
    infoState: MutableState<String?>,
    seriesState: MutableState<String?>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    noticeState: MutableState<String?>,
    pendingScanState: MutableState<FigScan?>,
    pendingLsState: MutableState<LsSeries?>,
    lsMatchState: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaitingState: MutableState<LsSeries?>,
    missingVariants: Int,
    totalVariants: Int,
    identifyState: MutableState<BoxItem?>,
    statusState: MutableState<BuildStatus>,
    fillUnassignedState: MutableState<Boolean>,
    distinctCodes: List<BoxItem>,
) {
    item {
        // Example: series "71045-1" named N gives "71045 · N", or just "71045" while the name is
        // unknown.
        val title = seriesName?.let { s.removeSuffix("-1") + " · " + it } ?: s.removeSuffix("-1")
        SectionCard(title) {
            scanStatusContent(
                toTake, boxes, total, afterPurchase, unknownTaken, seriesComplete,
                variants, factories, ctx, notACode, scope, infoState, seriesState, vm, library,
                autoFound, noticeState, pendingScanState, pendingLsState, lsMatchState, lsAwaitingState,
            )
        }
    }

    // Rows are keyed by id, so moving or removing rows keeps each row's state with its box.
    // Identify writes the row into identifyState, which opens the dialog.
    items(boxes, key = { it.id }) { box ->
        BoxRow(box, missingVariants, totalVariants, BoxCheckedSetter(boxes, box), { writeIdentify(identifyState, box) }, RemoveBoxAction(boxes, box))
    }

    // The add section appears only while at least one row is ticked.
    if (toTake.isNotEmpty()) {
        item {
            addSectionItem(vm, s, toTake, boxes, statusState, ctx, fillUnassignedState)
        }
    }

    // distinctCodes is drawn from boxes, so this holds only while there are no rows at all.
    if (distinctCodes.isEmpty() && boxes.isEmpty()) {
        item {
            emptyListPlaceholder()
        }
    }
}

@Composable
private fun emptyListPlaceholder() {
    Text(
        "Your boxes will appear here after the first scan.",
        modifier = Modifier.padding(top = 24.dp),
    )
}

@Composable
private fun scanStatusContent(
    toTake: List<BoxItem>,
    boxes: SnapshotStateList<BoxItem>,
    total: Int?,
    afterPurchase: Set<*>,
    unknownTaken: Int,
    seriesComplete: Boolean,
    variants: List<*>,
    factories: Set<*>,
    ctx: Context,
    notACode: String,
    scope: CoroutineScope,
    info: MutableState<String?>,
    series: MutableState<String?>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    notice: MutableState<String?>,
    pendingScan: MutableState<FigScan?>,
    pendingLs: MutableState<LsSeries?>,
    lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaiting: MutableState<LsSeries?>,
) {
    // Three counts: ticked rows, duplicate rows, and rows already owned that are not duplicates.
    Text(
        stringResource(R.string.scan_summary, toTake.size, boxes.count { it.duplicate },
            boxes.count { it.ownership == SeriesRepository.BoxOwnership.OWNED && !it.duplicate }),
        style = MaterialTheme.typography.bodyMedium
    )
    // Progress is capped at the total. Example: 14 keys with a total of 12 shows 12 of 12, plus
    // "unknown" text when unidentified ticked rows exist.
    Text(
        (if (total != null) stringResource(R.string.scan_progress_of, min(afterPurchase.size, total), total)
        else stringResource(R.string.scan_progress, afterPurchase.size)) +
                (if (unknownTaken > 0) " " + stringResource(R.string.scan_progress_unknown, unknownTaken) else ""),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium
    )
    // Warns when every variant of the series is already owned, before anything else is added.
    if (seriesComplete) Text(stringResource(R.string.scan_series_complete),
        color = StatusColors.warning, style = MaterialTheme.typography.bodySmall)
    // Se non trovo varianti mostro un avviso.
    if (variants.isEmpty()) Text(stringResource(R.string.scan_no_variants), style = MaterialTheme.typography.bodySmall)
    // Rows with no factory are dropped upstream, so this needs at least two different factory
    // values among the scanned codes.
    if (factories.size > 1) Text(stringResource(R.string.scan_mixed_factories),
        color = StatusColors.warning, style = MaterialTheme.typography.bodySmall)
    // The click lambda is rebuilt only when ctx or the library changes, so it keeps the other
    // arguments from the composition where it was created.
    ReliefButton(
        remember(ctx, library) { { startScan(ctx, notACode, scope, info, boxes, series, vm, library, autoFound, notice, pendingScan, pendingLs, lsMatch, lsAwaiting) } },
        Modifier.fillMaxWidth().height(56.dp)
    ) {
        Icon(Icons.Filled.QrCodeScanner, null); Spacer(Modifier.width(8.dp))
        // The button label changes from first scan to next scan once any row exists.
        Text(stringResource(if (boxes.isEmpty()) R.string.scan_first else R.string.scan_next))
    }
    // Info holds scan errors and save messages; notice tells which series a scan found on its own.
    info.value?.let { Text(it, color = StatusColors.error, style = MaterialTheme.typography.bodySmall) }
    notice.value?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Stable key for a list entry: the box id. */
private fun boxKey(b: BoxItem): Any = b.id

@Composable
private fun LazyItemScope.addSectionItem(
    vm: MainViewModel, s: String, toTake: List<BoxItem>, boxes: SnapshotStateList<BoxItem>,
    status: MutableState<BuildStatus>, ctx: Context,
    fillUnassigned: MutableState<Boolean>,
) {
    // Wraps the actions in a titled card inside the lazy item.
    SectionCard(stringResource(R.string.scan_add_title)) {
        FigScanActions(vm, s, toTake, boxes, status, ctx, fillUnassigned)
    }
}

// Scan action row: status filter chips, the fill-unassigned switch, and the button that
// places the selected boxes.
@Composable
internal fun FigScanActions(
    vm: MainViewModel,
    s: String,
    toTake: List<BoxItem>,
    boxes: SnapshotStateList<BoxItem>,
    statusState: MutableState<BuildStatus>,
    ctx: Context,
    fillUnassignedState: MutableState<Boolean>,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per BuildStatus entry. Tapping a chip replaces the selection, so exactly one
        // status is always selected.
        BuildStatus.entries.forEach { st ->
            FilterChip(
                selected = statusState.value == st,
                onClick = { statusState.value = st },
                label = { Text(st.label(ctx)) },
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.scan_fill_unassigned),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        Switch(
            checked = fillUnassignedState.value,
            onCheckedChange = { fillUnassignedState.value = it },
        )
    }
    // Sends each ticked row's code with its variant, which may be null, plus the fill flag and the
    // status. The trailing lambda removes the ticked rows and recomputes duplicates.
    ReliefButton(
        onClick = {
            vm.placeBoxes(
                s,
                toTake.map { it.scan.code to it.variant },
                fillUnassignedState.value,
                statusState.value,
            ) {
                // Removing the placed rows can leave a flagged duplicate as the only row with its
                // key. recompute then unflags it, but its take stays false, because recompute
                // never sets take back on.
                boxes.removeAll { it.take }
                recompute(boxes)
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.scan_add_n, toTake.size)) }
}

private fun clearLsPicker(lsPicker: MutableState<List<LsSeries>?>) { lsPicker.value = null }

// Readers and writers for the screen's remembered state.

private fun readLibrary(lib: State<Library>) = lib.value

internal fun readSeries(series: MutableState<String?>) = series.value

private fun writeSeries(series: MutableState<String?>, s: String?) {
    series.value = s
}

private fun readSeriesInput(seriesInput: MutableState<String>) = seriesInput.value

private fun writeSeriesInput(seriesInput: MutableState<String>, s: String) {
    seriesInput.value = s
}

internal fun writeIdentify(identify: MutableState<BoxItem?>, item: BoxItem?) {
    identify.value = item
}

private fun readIdentify(identify: MutableState<BoxItem?>) = identify.value

private fun readMenu(menu: MutableState<Boolean>) = menu.value

private fun writeMenu(menu: MutableState<Boolean>, z: Boolean) {
    menu.value = z
}

private fun readStatus(status: MutableState<BuildStatus>) = status.value

private fun writeStatus(status: MutableState<BuildStatus>, newStatus: BuildStatus) {
    status.value = newStatus
}

private fun readFillUnassigned(fillUnassigned: MutableState<Boolean>) = fillUnassigned.value

private fun writeFillUnassigned(fillUnassigned: MutableState<Boolean>, z: Boolean) {
    fillUnassigned.value = z
}

private fun readInfo(info: MutableState<String?>) = info.value

internal fun writeInfo(info: MutableState<String?>, s: String?) {
    info.value = s
}

private fun readLsMatch(lsMatch: MutableState<Pair<LsSeries?, List<LScanCatalog.Match>>?>) = lsMatch.value

private fun writeLsMatch(lsMatch: MutableState<Pair<LsSeries?, List<LScanCatalog.Match>>?>, pair: Pair<LsSeries?, List<LScanCatalog.Match>>?) {
    lsMatch.value = pair
}

private fun readLsPicker(lsPicker: MutableState<List<LsSeries>?>) = lsPicker.value

internal fun writeLsPicker(lsPicker: MutableState<List<LsSeries>?>, list: List<LsSeries>?) {
    lsPicker.value = list
}

private fun readPendingScan(pendingScan: MutableState<FigScan?>) = pendingScan.value

private fun writePendingScan(pendingScan: MutableState<FigScan?>, scan: FigScan?) {
    pendingScan.value = scan
}

private fun readPendingLs(pendingLs: MutableState<LsSeries?>) = pendingLs.value

private fun writePendingLs(pendingLs: MutableState<LsSeries?>, series: LsSeries?) {
    pendingLs.value = series
}

private fun readLsAwaiting(lsAwaiting: MutableState<LsSeries?>) = lsAwaiting.value

private fun writeLsAwaiting(lsAwaiting: MutableState<LsSeries?>, series: LsSeries?) {
    lsAwaiting.value = series
}

private fun readNotice(notice: MutableState<String?>) = notice.value

private fun writeNotice(notice: MutableState<String?>, s: String?) {
    notice.value = s
}

internal fun onExportResult(vm: MainViewModel, uri: Uri?) {
    if (uri != null) vm.exportFigCodes(uri)
}

internal fun onImportResult(vm: MainViewModel, uri: Uri?) {
    if (uri != null) {
        vm.importFigCodes(uri)
    }
}

// Flags every box whose figKey appears again further down the list as a duplicate (the last
// occurrence stays unflagged), then unchecks "take" on all duplicates.
internal fun recompute(boxes: SnapshotStateList<BoxItem>) {
    val seen = HashSet<String>()
    // Worked example: figKeys top to bottom [A, B, A]. Reversing gives [A, B, A]; the first A and
    // B are new, and the last A is not. After reversing back, the top A is flagged, so the oldest
    // row keeps the key.
    val flagged = boxes.reversed().map { it.copy(duplicate = !seen.add(it.figKey)) }.reversed()
    boxes.clear()
    // The whole list is replaced with copies, which makes the snapshot list notify once for the
    // new flags.
    boxes.addAll(flagged.map { it.copy(take = it.take && !it.duplicate) })
}

private fun chooseSeries(
    vm: MainViewModel,
    library: Library,
    seriesState: MutableState<String?>,
    n: String,
) {
    // Writes both the screen state and the view model's session series, so both agree.
    seriesState.value = n
    vm.boxSessionSeries = n
    // Variants are fetched only when the library has none loaded for this set; otherwise the
    // loaded ones are reused.
    if (n !in library.variantsBySeries) vm.fetchVariants(n)
}

/**
 * Resolve the series holding [code]'s set number: remembered fig-code fast path, then the
 * LScan catalog lookup. Returns the resolved series (null = unresolved) and the catalog
 * entry, if the lookup produced one.
 */
private suspend fun detectSeries(
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    noticeState: MutableState<String?>,
    code: String,
): Pair<String?, LsSeries?> {
    // Fast path: a remembered code skips the catalog lookup.
    vm.lookupFigCode(code)?.let { return it.seriesNum to null }
    // Catalog lookup runs on the IO dispatcher.
    val hit = withContext(Dispatchers.IO) {
        // A failed refresh is ignored; the catalog is searched anyway.
        runCatching { vm.c.lscan.refresh() }
        // A null hit means the code is not in the catalogue; the result is then fully unresolved.
        vm.c.lscan.find(code)
    } ?: return null to null
    // If the catalogue series is already linked to a set, that set is the answer and nothing is
    // guessed.
    val seriesId = vm.c.lscan.seriesForSlug(hit.first.slug)
    if (seriesId != null) return seriesId to hit.first // already linked
    // Guess the base set number from the catalog entry's name and year.
    val baseNum = withContext(Dispatchers.IO) {
        runCatching {
            // A throwing guess counts as no guess. The catalogue hit is still returned so the
            // picker can show its name.
            vm.c.series.guessSeriesNumber(hit.first.displayName, hit.first.year)
        }.getOrNull()
    } ?: return null to hit.first
    // Prefer an owned set with that base number; otherwise normalize it.
    val normalized = library.copiesBySet.keys
        .firstOrNull { it.substringBefore('-') == baseNum }
        ?: CatalogRepository.normalizeSetNum(baseNum)
    vm.c.lscan.link(normalized, hit.first.slug) // learn for future scans
    // The notice gets the catalogue series name and the set number without a "-1" suffix.
    noticeState.value = autoFound.format(hit.first.displayName, normalized.removeSuffix("-1"))
    return normalized to hit.first
}

/** Handles a scanned code: parses it, resolves the series, then processes the scan. */
private fun onScanned(
    notACode: String,
    scope: CoroutineScope,
    infoState: MutableState<String?>,
    boxes: SnapshotStateList<BoxItem>,
    seriesState: MutableState<String?>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    noticeState: MutableState<String?>,
    pendingScanState: MutableState<FigScan?>,
    pendingLsState: MutableState<LsSeries?>,
    lsMatchState: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaitingState: MutableState<LsSeries?>,
    raw: String,
) {
    // A code FigScan.parse rejects shows the not-a-code message and starts no coroutine.
    val scan = FigScan.parse(raw)
    if (scan == null) {
        infoState.value = notACode
        return
    }
    // Clears any earlier error once a valid code arrives.
    infoState.value = null
    scope.launch {
        var s = seriesState.value
        // No series yet, or an empty box → detect.
        if (s == null || boxes.isEmpty()) {
            val (detected, apiHit) = detectSeries(vm, library, autoFound, noticeState, scan.code)
            if (detected != null) {
                // The series is chosen again only when detection gives a different set. This
                // avoids another variant fetch for the current one.
                if (detected != s) chooseSeries(vm, library, seriesState, detected)
                s = detected
            } else {
                // If detection fails while a series is already chosen, the scan is processed
                // against that series.
                if (s == null) {
                    // Unresolved with no series chosen: park the scan for the series picker.
                    pendingScanState.value = scan
                    pendingLsState.value = apiHit
                    return@launch
                }
            }
        }
        process(library, vm, boxes, lsMatchState, lsAwaitingState, s, scan)
    }
}

/** Resolves one scanned figure against set [s] and puts it on top of the box. */
private suspend fun process(
    library: Library,
    vm: MainViewModel,
    boxes: SnapshotStateList<BoxItem>,
    lsMatchState: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaitingState: MutableState<LsSeries?>,
    s: String,
    scan: FigScan,
) {
    // All of this reads the library snapshot passed in, so variants fetched after it was taken are
    // not seen here.
    val vars = (library.variantsBySeries[s] ?: emptyList()).filter { !it.deleted }
    val owned = (library.copiesBySet[s] ?: emptyList())
        .filter { !it.wishlist && !it.gone && !it.variant.isBlank() }
        .map { it.variant }
        .toSet().size
    val tot = library.sets[s]?.variantCount ?: vars.size
    // Example: 12 variants with 12 distinct owned makes the set complete. A total of 0 never does.
    val complete = tot > 0 && owned >= tot

    // A learned code for this set yields its variant. One learned for another set instead becomes
    // a label such as "Wizard (71045)", or "71045-1 (71045)" when the variant name is blank.
    val known = vm.lookupFigCode(scan.code)
    var variant: SeriesVariantEntity? =
        known?.takeIf { it.seriesNum == s }?.let { library.variantByNum[it.variantNum] }
    // Code already learned for another set: label the row with that set.
    var other: String? = known?.takeIf { it.seriesNum != s }?.let {
        "${it.variantName.ifBlank { it.seriesNum }} (${it.seriesNum.removeSuffix("-1")})"
    }
    var lsName: String? = null
    var lsImg: String? = null
    var lsKey: String? = null

    // Only codes never learned go to the catalogue, so a learned code never triggers a refresh.
    if (known == null) {
        // Unknown code: try the LEGO-Scanner catalog, refreshing it first (failures ignored).
        val hit = withContext(Dispatchers.IO) {
            runCatching { vm.c.lscan.refresh() }
            vm.c.lscan.find(scan.code)
        }
        if (hit != null) {
            val (ls, fig) = hit
            val linked = vm.c.lscan.linkedSlug(s)
            // A set linked to a different catalogue series treats this figure as belonging
            // elsewhere, and the row gets that label instead of a variant.
            if (linked != null && linked != ls.slug) {
                other = "${fig.name} (${ls.displayName})"
            } else {
                lsName = fig.name
                // Absolute http paths are kept as they are, and relative ones get the catalogue
                // host prefixed.
                lsImg = fig.imagePath?.let {
                    if (it.startsWith("http")) it else "https://lego-scanner.leopard.in.ua$it"
                }
                lsKey = fig.slug
                // A stored slug-to-variant mapping wins. Otherwise the suggestion for this figure
                // is used, but only with a score of at least 0.75.
                val v = vm.c.lscan.mappedVariant(ls.slug, fig.slug)?.let { library.variantByNum[it] }
                    ?: vm.c.lscan.suggest(ls, vars)
                        .firstOrNull { it.figure.slug == fig.slug && it.score >= 0.75 }
                        ?.variant
                variant = v
                if (v != null) {
                    // Stores the code with its variant on the IO dispatcher whenever a variant was
                    // found.
                    withContext(Dispatchers.IO) { vm.c.series.learnCode(scan.code, v) }
                }
                // An unconfirmed catalogue series asks the user to review matches: the dialog
                // opens now if variants exist and none is open, or waits via lsAwaiting while none
                // are loaded.
                if (!vm.c.lscan.isConfirmed(ls.slug)) {
                    if (vars.isNotEmpty() && lsMatchState.value == null) {
                        lsMatchState.value = ls to vm.c.lscan.suggest(ls, vars)
                    } else if (vars.isEmpty()) {
                        lsAwaitingState.value = ls
                    }
                }
            }
        }
    }

    val ownership = vm.boxOwnership(s, scan.code, variant)
    // The first argument is a nanosecond timestamp, so rows created one after another get
    // different values.
    val base = BoxItem(
        System.nanoTime(), scan, variant, ownership, false, other,
        lsName = lsName, lsImg = lsImg, lsKey = lsKey,
    )
    // A row is a duplicate when any existing row has the same code or, when figKey is non-null,
    // the same figKey. The new top row is the flagged one, as recompute also arranges.
    val dup = boxes.any {
        it.scan.code == scan.code || (base.figKey != null && it.figKey == base.figKey)
    }
    val item = base.copy(duplicate = dup, take = base.take && !dup)
    // A complete set takes no unknown figures by default.
    boxes.add(0, if (item.unknown && complete) item.copy(take = false) else item)
}

// One scanned figure in the box list, with its checkbox, image, name, code,
// identify and remove controls.
@Composable
fun BoxRow(
    item: BoxItem,
    missing: Int,
    total: Int,
    onToggle: (Boolean) -> Unit,
    onIdentify: () -> Unit,
    onRemove: () -> Unit,
) {
    // Rows learned for another set get a disabled checkbox, a muted label, and no identify button.
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = item.take,
                onCheckedChange = onToggle,
                // A figure already in another series can't be toggled here.
                enabled = item.otherSeries == null,
            )
            // Variant image, falling back to the scanned image.
            Box(
                Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White),
            ) {
                SetImage(item.variant?.imgUrl ?: item.lsImg, Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    item.variant?.name ?: item.lsName
                        ?: stringResource(R.string.box_unknown_fig),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    if (item.otherSeries != null) {
                        // The other-set label takes priority over the take state.
                        stringResource(R.string.box_already_in, item.otherSeries)
                    } else if (item.take) {
                        // An unidentified figure is counted against the series total, an
                        // identified one only against its missing count. The amount shown never
                        // exceeds the one box scanned: missing 2 shows 1, missing 0 shows 0.
                        val needed = if (item.variant == null) total else missing
                        stringResource(R.string.box_to_bring, min(needed, 1))
                    } else {
                        stringResource(R.string.box_have_enough)
                    },
                    color = when {
                        item.otherSeries != null ->
                            MaterialTheme.colorScheme.onSurfaceVariant
                        item.take ->
                            MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.tertiary
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
                // The code line appends the printed text after a dot when the scan carried one.
                Text(
                    stringResource(R.string.box_code, item.scan.code) +
                        (item.scan.printed?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Identify is offered only for unidentified rows of this series and opens the
                // dialog through onIdentify.
                if (item.variant == null && item.otherSeries == null) {
                    OutlinedButton(onClick = onIdentify) {
                        Icon(Icons.Default.Search, null,
                            Modifier.padding(end = 6.dp).size(18.dp))
                        Text(stringResource(R.string.box_identify))
                    }
                }
            }
            // Removes the row through the given action; duplicate flags are not recomputed here.
            IconButton(onClick = onRemove) { Icon(Icons.Default.Close, null) }
        }
    }
}
