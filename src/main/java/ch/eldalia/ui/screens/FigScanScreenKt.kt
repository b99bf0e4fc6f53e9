package ch.eldalia.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel

// Readers and writers for the screen's remembered state.

private fun readLibrary(lib: State<Library>) = lib.value

internal fun readSeries(series: MutableState<String>) = series.value

private fun writeSeries(series: MutableState<String>, s: String) {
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
    // A null uri makes this a no-op.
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
    // A fresh set on each call means every duplicate flag is worked out again from the current
    // order, not carried over.
    val seen = HashSet<String>()
    // The list is walked backwards so that later entries claim their key first, and HashSet.add
    // returns false for a key it already holds. For keys [a, b, a], the reversed flags are [false,
    // false, true], which become [true, false, false] once reversed back, so only the first "a" is
    // flagged.
    val flagged = boxes.reversed().map { it.copy(duplicate = !seen.add(it.figKey)) }.reversed()
    // The list is refilled with the same number of boxes in the same order.
    boxes.clear()
    // This only ever clears "take". A box that stops being a duplicate keeps take = false rather
    // than getting it back.
    boxes.addAll(flagged.map { it.copy(take = it.take && !it.duplicate) })
}
