package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ch.eldalia.data.repo.BoxItem
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.data.repo.SetView
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.SetImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scan button action: hands everything over to the shared scan routine.
private fun startScan(
    ctx: Context,
    notACode: String,
    scope: CoroutineScope,
    infoState: MutableState<String?>,
    boxes: SnapshotStateList<BoxItem>,
    seriesState: MutableState<String>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    noticeState: MutableState<String?>,
    pendingScanState: MutableState<FigScan?>,
    pendingLsState: MutableState<LsSeries?>,
    lsMatchState: MutableState<Boolean>,
    lsAwaitingState: MutableState<Boolean>,
) {
    scan(
        ctx, notACode, scope, infoState, boxes, seriesState, vm, library, autoFound,
        noticeState, pendingScanState, pendingLsState, lsMatchState, lsAwaitingState,
    )
}

private fun onSeriesPicked(
    n: String,
    vm: MainViewModel,
    library: Library,
    seriesState: MutableState<String>,
    pendingScanState: MutableState<FigScan?>,
    scope: CoroutineScope,
    pendingLsState: MutableState<LsSeries?>,
    boxes: SnapshotStateList<BoxItem>,
    lsMatchState: MutableState<Boolean>,
    lsAwaitingState: MutableState<Boolean>,
) {
    chooseSeries(vm, library, seriesState, n)
    // The scan is copied into a local before its state is cleared, so the background scan below
    // still gets it.
    val pending = pendingScanValue(pendingScanState)
    // With no scan waiting for a series, picking only changes the current series and nothing is
    // scanned.
    if (pending != null) {
        val pendingLs = pendingLsValue(pendingLsState)
        if (pendingLs != null) {
            // A pending series match is linked to the picked set number before the pending slots
            // are cleared; later they would be null.
            vm.c.lscan.link(n, pendingLs.slug)
        }
        // Both pending slots are cleared before the launch so the same scan cannot be handed over
        // again by a later pick or submit.
        setPendingScan(pendingScanState, null)
        setPendingLs(pendingLsState, null)
        scope.launch { scanInBackground(n, pending, library, vm, boxes, lsMatchState, lsAwaitingState) }
    }
}

@Composable
private fun ColumnScope.SetRow(v: SetView?, n: String) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SetImage(v?.image, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(androidx.compose.ui.graphics.Color.White))
        Spacer(Modifier.width(10.dp))
        // Only one trailing "-1" is dropped, e.g. "71045-1" shows as "71045". With no SetView the
        // line ends in " · " and an empty name.
        Text(n.removeSuffix("-1") + " · " + (v?.name ?: ""))
    }
}

private fun onSeriesInputChange(seriesInputState: MutableState<String>, it: String) {
    setSeriesInput(seriesInputState, it)
}

private fun onSeriesSubmit(
    vm: MainViewModel,
    seriesInputState: MutableState<String>,
    seriesState: MutableState<String>,
    pendingScanState: MutableState<FigScan?>,
    scope: CoroutineScope,
    pendingLsState: MutableState<LsSeries?>,
    library: Library,
    boxes: SnapshotStateList<BoxItem>,
    lsMatchState: MutableState<Boolean>,
    lsAwaitingState: MutableState<Boolean>,
) {
    // Typed input is normalized before use, so the session, variant lookup and link all get the
    // same set number.
    val typed = CatalogRepository.normalizeSetNum(seriesInputValue(seriesInputState))
    setSeries(seriesState, typed)
    vm.setBoxSessionSeries(typed)
    vm.fetchVariants(typed)
    val pending = pendingScanValue(pendingScanState)
    if (pending != null) {
        val pendingLs = pendingLsValue(pendingLsState)
        if (pendingLs != null) {
            // The link uses the normalized number, not the raw text the user typed.
            vm.c.lscan.link(typed, pendingLs.slug)
        }
        setPendingScan(pendingScanState, null)
        setPendingLs(pendingLsState, null)
        scope.launch { scanInBackground(typed, pending, library, vm, boxes, lsMatchState, lsAwaitingState) }
    }
}

private fun LazyListScope.figScanList(
    boxes: SnapshotStateList<BoxItem>,
    seriesName: String?,
    s: String,
    toTake: List<BoxItem>,
    total: Int?,
    afterPurchase: Set<String>,
    unknownTaken: Int,
    seriesComplete: Boolean,
    variants: List<SetView>,
    factories: Set<String>,
    ctx: android.content.Context,
    notACode: String,
    scope: CoroutineScope,
    infoState: MutableState<String?>,
    seriesState: MutableState<String>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    noticeState: MutableState<String?>,
    pendingScanState: MutableState<FigScan?>,
    pendingLsState: MutableState<LsSeries?>,
    lsMatchState: MutableState<Boolean>,
    lsAwaitingState: MutableState<Boolean>,
    missingVariants: Int,
    totalVariants: Int,
    identifyState: MutableState<Boolean>,
    statusState: MutableState<String>,
    fillUnassignedState: MutableState<Boolean>,
    distinctCodes: List<String>,
) {
    item {
        // With no series name the title is just the set number, e.g. "71045" rather than "71045 ·
        // name".
        val title = seriesName?.let { s.removeSuffix("-1") + " · " + it } ?: s.removeSuffix("-1")
        SectionCard(title) {
            sectionBody(
                toTake, boxes, total, afterPurchase, unknownTaken, seriesComplete,
                variants, factories, ctx, notACode, scope, infoState, seriesState, vm, library,
                autoFound, noticeState, pendingScanState, pendingLsState, lsMatchState, lsAwaitingState,
            )
        }
    }

    // Box ids must be unique within the list; Compose lazy lists reject duplicate keys. Stable
    // keys keep each row's state when boxes are added or removed.
    items(boxes, key = { it.id }) { box ->
        boxRow(boxes, missingVariants, totalVariants, identifyState, box)
    }

    if (toTake.isNotEmpty()) {
        item {
            takeSection(
                boxes, s, toTake, vm, statusState, ctx, fillUnassignedState,
            )
        }
    }

    // The placeholder shows only when there are no codes and no boxes at all.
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
