package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun chooseSeries(
    vm: MainViewModel,
    library: Library,
    seriesState: MutableState<String?>,
    n: String,
) {
    seriesState.value = n
    vm.boxSessionSeries = n
    // Variants are fetched only when the library has none loaded for this series, so re-choosing a
    // known series costs no request.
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
        vm.c.lscan.find(code)
    } ?: return null to null
    val seriesId = vm.c.lscan.seriesForSlug(hit.first.slug)
    if (seriesId != null) return seriesId to hit.first // already linked
    // Guess the base set number from the catalog entry's name and year.
    val baseNum = withContext(Dispatchers.IO) {
        runCatching {
            vm.c.series.guessSeriesNumber(hit.first.displayName, hit.first.year)
        }.getOrNull()
    } ?: return null to hit.first
    // Prefer an owned set with that base number; otherwise normalize it.
    val normalized = library.copiesBySet.keys
        .firstOrNull { it.substringBefore('-') == baseNum }
        ?: CatalogRepository.normalizeSetNum(baseNum)
    vm.c.lscan.link(normalized, hit.first.slug) // learn for future scans
    // The "-1" suffix is dropped for display only; "75192-1" shows as "75192", while the full
    // number is linked and returned.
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
    val scan = FigScan.parse(raw)
    if (scan == null) {
        infoState.value = notACode
        return
    }
    // Clear any earlier "not a code" message before the asynchronous resolution starts.
    infoState.value = null
    scope.launch {
        // The series is read once at launch; a later change made by detection is kept in this
        // local copy.
        var s = seriesState.value
        // No series yet, or an empty box → detect.
        if (s == null || boxes.isEmpty()) {
            val (detected, apiHit) = detectSeries(vm, library, autoFound, noticeState, scan.code)
            if (detected != null) {
                // Only switch when the detected series differs, so an unchanged choice never
                // re-triggers state writes or a variant fetch.
                if (detected != s) chooseSeries(vm, library, seriesState, detected)
                s = detected
            } else {
                // Detection failed but a series was already chosen, so the scan falls through and
                // is processed under that existing series.
                if (s == null) {
                    // Unresolved with no series chosen: park the scan for the series picker.
                    pendingScanState.value = scan
                    // This may be null when the catalog lookup found nothing.
                    pendingLsState.value = apiHit
                    return@launch
                }
            }
        }
        process(library, vm, boxes, lsMatchState, lsAwaitingState, s, scan)
    }
}
