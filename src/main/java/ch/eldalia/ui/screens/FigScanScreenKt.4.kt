/*
 * Composable pieces of a scan-matching step: a dropdown that records, per figure slug, which
 * series variant (or none) the user picked, plus save and cancel buttons. The picks live in a
 * shared SnapshotStateMap keyed by slug. The save button reads that map to count and collect the
 * picks, sets lsMatch to null, then launches figScanSave in the given scope.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import ch.eldalia.R
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dropdown entries for choosing the variant of a match: a "none" entry, then one per active variant.
@Composable
private fun ColumnScope.matchMenuContent(
    choice: SnapshotStateMap<String, SeriesVariantEntity?>,
    match: LScanCatalog.Match,
    openFor: MutableState<String?>,
    active: List<SeriesVariantEntity>
) {
    // Storing null keeps the slug as a key but leaves it unchosen, because the save button only
    // counts non-null entries; setting openFor to null leaves no menu open.
    DropdownMenuItem(text = { Text(stringResource(R.string.none)) }, onClick = {
        choice[match.figure.slug] = null
        openFor.value = null
    })
    active.forEach { p ->
        DropdownMenuItem(text = { Text(p.name) }, onClick = {
            choice[match.figure.slug] = p
            openFor.value = null
        })
    }
}

@Composable
private fun lsSaveButton(
    initial: List<LScanCatalog.Match>,
    s: String?,
    choice: SnapshotStateMap<String, SeriesVariantEntity?>,
    scope: CoroutineScope,
    vm: MainViewModel,
    ls: LsSeries,
    boxes: SnapshotStateList<BoxItem>,
    lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    info: androidx.compose.runtime.MutableState<String?>
) {
    // Only matches with a non-null choice count. For example, three matches with one set to none
    // and two set to variants give 2, which the button label shows.
    val nSaved = initial.count { choice[it.figure.slug] != null }
    // The onClick still guards s, because it reads s again at click time.
    TextButton(
        enabled = nSaved > 0 && s != null,
        onClick = {
            val series = s ?: return@TextButton
            lsMatch.value = null
            // Map every non-blank identifier code of a matched figure to the variant chosen for it
            val learned = HashMap<String, SeriesVariantEntity>()
            for (match in initial) {
                val entity = choice[match.figure.slug]
                if (entity != null) {
                    // If two matched figures share a code, the later match in initial overwrites
                    // the earlier one's variant.
                    for (identifier in match.figure.identifiers) {
                        if (!identifier.code.isBlank()) {
                            learned[identifier.code] = entity
                        }
                    }
                }
            }
            scope.launch { figScanSave(boxes, learned, vm, series, ls, initial, choice, info) }
        }) { Text(stringResource(R.string.ls_save, nSaved)) }
}

@Composable
private fun lsCancelButton(lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>) {
    // Only clears lsMatch; the choices already in the map are left as they are.
    TextButton(onClick = { lsMatch.value = null }) { Text(stringResource(R.string.lsscan_cancel)) }
}

private fun MutableState<BoxItem?>.clearIdentify() {
    value = null
}
