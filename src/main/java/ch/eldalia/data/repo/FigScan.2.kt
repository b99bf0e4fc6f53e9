package ch.eldalia.data.repo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.theme.StatusColors
import kotlinx.coroutines.CoroutineScope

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
    lsMatchState: MutableState<LsSeries?>,
    lsAwaitingState: MutableState<Boolean>,
    seriesInput: MutableState<String>,
    identify: MutableState<Boolean>,
    status: MutableState<String?>,
    fillUnassigned: MutableState<Boolean>,
) {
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
        Column(Modifier.padding(pad).fillMaxSize()
            .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val onScanDirect = remember(ctx) { { runFigScan(ctx, notACode, scope, info, boxes, seriesState, vm, library, autoFound, notice, pendingScanState, pendingLsState, lsMatchState, lsAwaitingState) } }
            ReliefButton(onScanDirect, Modifier.fillMaxWidth()) { scanButtonLabel() }
            Text(stringResource(R.string.scan_direct_explain),
                style = MaterialTheme.typography.bodySmall)
            val infoText = readInfo(info)
            if (infoText != null) Text(infoText, color = StatusColors.warning,
                style = MaterialTheme.typography.bodySmall)

            // ── Scan officiel en attente : code reconnu, série à choisir ───────
            val pending = readPendingScan(pendingScanState)
            // The banner names the matched series when one was found for the code; otherwise it
            // shows only the code.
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
                // Each card gets its own lambda keyed on sid, so a pick always targets the set
                // shown on that card.
                val onPick = remember(vm, library, sid, scope, boxes) {
                    {
                        selectCandidate(sid, vm, library,
                            seriesState, pendingScanState, scope,
                            pendingLsState, boxes, lsMatchState, lsAwaitingState)
                    }
                }
                Card(onClick = onPick, modifier = Modifier.fillMaxWidth()) {
                    CandidateCardContent(set, sid)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Confirming needs at least one digit; input made only of letters or '-' keeps the
                // button disabled.
                val typedDigit = seriesInput.value.any { it.isDigit() }
                // Only letters, digits and '-' are kept, so typing "71 045!" stores "71045".
                OutlinedTextField(value = seriesInput.value,
                    onValueChange = { v -> updateSeriesInput(seriesInput, v.filter { it.isLetterOrDigit() || it == '-' }) },
                    modifier = Modifier.weight(1f), singleLine = true,
                    label = { seriesInputLabel() })
                val onConfirmSeries = remember(vm, scope, library, boxes) {
                    {
                        confirmSeries(vm, seriesInput,
                            seriesState, pendingScanState, scope,
                            pendingLsState, library, boxes, lsMatchState, lsAwaitingState)
                    }
                }
                ReliefButton(onConfirmSeries, enabled = typedDigit) { confirmButtonLabel() }
            }

        }
        // Returning here keeps the series picker and the scanned list from ever being shown
        // together.
        return
    }

    // Scans flagged as duplicates or matched to another series are left out here. They still stay
    // in boxes and are still passed on.
    val distinctCodes = boxes.filter { !it.duplicate && it.otherSeries == null }
    // Only the take flag is checked here, so a ticked duplicate or other-series scan is still
    // counted.
    val toTake = boxes.filter { it.take }
    // Copies de la série.
    val copies = library.copiesBySet[series].orEmpty()
    // Clés des copies possédées (hors wishlist et parties) : « v:<variante> » ou
    // « c:<code> », plus les clés des figurines cochées.
    val ownedKeys = run {
        // A copy with a variant gives only its "v:" key, even if it also has a code. A copy with
        // neither variant nor code maps to "" and is dropped by the filter below.
        val owned = copies.filter { !it.wishlist && !it.gone }
            .map { c -> when {
                c.variant.isNotBlank() -> "v:" + c.variant
                c.figCode.isNotBlank() -> "c:${c.figCode}"
                else -> "" } }
            .filter { it.isNotEmpty() }.toSet()
        // Keys of ticked figures are added so the list shows the collection as if they were
        // already bought. A ticked box adds "v:" when it has a variant, otherwise "ls:" when it
        // has an lsKey, and nothing if it has neither. Owned copies only ever give "v:" or "c:",
        // so an "ls:" key never matches one of them.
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

    LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // ownedKeys is passed as afterPurchase, which means it already includes the ticked
        // figures.
        buildPendingList(
                boxes, toTake = toTake,
                distinctCodes = distinctCodes,
                seriesName = seriesName, series = series, total = total,
                afterPurchase = ownedKeys, unknownTaken = unknownTakenCount,
                seriesComplete = seriesComplete,
                variants = variants, factories = factories, ctx = ctx, notACode = notACode,
                scope = scope, info = info, seriesState = seriesState, vm = vm,
                library = library, autoFound = autoFound, notice = notice,
                pendingScan = pendingScanState, pendingLs = pendingLsState,
                lsMatch = lsMatchState, lsAwaiting = lsAwaitingState,
                missingVariants = missingVariants, totalVariants = totalVariants,
                identify = identify, status = status,
                fillUnassigned = fillUnassigned,
            )
    }
}
