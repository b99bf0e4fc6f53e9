/*
 * Builds the value history and shop comparison for a library from stored price snapshots, inside a
 * coroutine.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel

internal suspend fun loadStatsPair(
    vm: MainViewModel,
    library: Library,
): Pair<ValueHistory, List<ShopCompare>> {
    // A single fetch feeds both calculations, so they see the same snapshot list.
    val snaps = vm.c.dao.allPriceSnapshots()
    return valueHistory(library, snaps) to shopComparison(library, snaps)
}
