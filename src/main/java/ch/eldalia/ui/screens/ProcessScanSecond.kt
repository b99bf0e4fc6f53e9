package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel

// Traite le scan `ps` sous le nom `n` (cf process).
private suspend fun processScanSecond(
    n: String,
    ps: FigScan,
    library: Library,
    vm: MainViewModel,
    boxes: SnapshotStateList<BoxItem>,
    lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaiting: MutableState<LsSeries?>,
) = process(library, vm, boxes, lsMatch, lsAwaiting, n, ps)
