/*
 * Shows and edits the missing-parts list of one set copy, using the library snapshot from the view
 * model and the set's inventory and minifig flows from the DAO. Three tabs offer the set
 * inventory, where rows can be marked missing or adjusted; a free entry form; and the current
 * missing entries with their counts. Every edit calls vm.editMissing with a MissingPartInput whose
 * quantity is 1, -1 or the entered amount, launched in the composition's coroutine scope. The
 * missing list and its lookup map are rebuilt from library state on each recomposition, so rows
 * change only when the library emits again. Undo takes a snapshot of the list and can restore it
 * through the view model.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.MissingPartInput
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.RebrickableImage
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.UndoEditsButton
import kotlinx.coroutines.launch

@Composable
fun MissingPartsScreen(vm: MainViewModel, nav: NavHostController, copyId: String) {
    val lib by vm.library.collectAsStateWithLifecycle()
    // While the library has not loaded, the composable returns at once and draws nothing, not even
    // the scaffold.
    val l = lib ?: return
    // An unknown copyId also renders nothing, since there is no copy to take a set number from.
    val copy = l.copies.find { it.id == copyId } ?: return
    val setNum = copy.setNum
    val setName = l.sets[setNum]
    // A copy with no entry in missingByCopy is treated as having no missing parts, so the third
    // tab label shows a total of 0.
    val missing = l.missingByCopy[copyId] ?: emptyList()
    // The tab opens on the inventory when nothing is missing and on the missing list otherwise.
    // Because it is saveable state, this choice is made once and survives configuration changes;
    // later edits to the list do not move the user.
    var tab by rememberSaveable { mutableIntStateOf(if (missing.isEmpty()) 0 else 2) }

    // The flows are remembered per setNum so they are not created again on every recomposition.
    // They start as empty lists, so the inventory tab shows the load prompt until the DAO's first
    // emission arrives.
    val inventory by remember(setNum) { vm.c.dao.observeInventory(setNum) }.collectAsState(emptyList())
    val minifigs by remember(setNum) { vm.c.dao.observeMinifigs(setNum) }.collectAsState(emptyList())
    var filter by rememberSaveable { mutableStateOf("") }
    var showSpare by rememberSaveable { mutableStateOf(false) }
    // Missing entries are keyed by part number and colour only. Spare and regular inventory rows
    // of the same part and colour therefore share one entry. If two entries have the same key,
    // associateBy keeps the last.
    val missingKeys = missing.associateBy { it.partNum to it.colorId }
    val scope = rememberCoroutineScope()
    // The label is read here because stringResource is composable and cannot be called inside the
    // click lambda that passes it to vm.task.
    val loadInventory = stringResource(R.string.load_inventory)

    ScreenScaffold(
        title = stringResource(R.string.missing_parts_of, setName?.shortNum ?: setNum),
        onBack = { nav.popBackStack() },
        actions = {
            UndoEditsButton(vm, "missing:$copyId", missing,
                { vm.snapshotMissing(copyId) },
                { saved -> vm.restoreMissing(copyId, saved) })
            if (missing.isNotEmpty()) {
                // Export appears only when at least one missing entry exists.
                IconButton(onClick = { nav.navigate(Routes.export(copyId)) }) {
                    Icon(Icons.Default.Upload, stringResource(R.string.export_missing_parts_content_description))
                }
            }
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.parts_inventory)) })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.free_entry)) })
                // The label shows the sum of quantities, not the number of entries. For example,
                // entries of 3 and 1 show 4.
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text(stringResource(R.string.tab_missing, missing.sumOf { it.quantity })) })
            }

            when (tab) {
                0 -> {
                    if (inventory.isEmpty()) {
                        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(stringResource(R.string.inventory_explain))
                            // The refresh runs through vm.task under the load label. Once the
                            // catalog stores the inventory, the observed flow emits and this
                            // branch gives way to the list.
                            ReliefButton({ vm.task(loadInventory) { vm.c.catalog.refreshInventory(setNum) } }) {
                                Text(stringResource(R.string.load_inventory))
                            }
                        }
                    } else {
                        Column {
                            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    filter, { filter = it }, Modifier.weight(1f),
                                    placeholder = { Text(stringResource(R.string.filter_parts)) },
                                    singleLine = true)
                                // The chip only flips showSpare. The filter below reads it on the
                                // next recomposition.
                                FilterChip(showSpare, { showSpare = !showSpare }, { Text(stringResource(R.string.show_spares)) },
                                    modifier = Modifier.padding(start = 8.dp))
                            }
                            // Minifigs are listed as one line such as "2× name, 1× name" and are
                            // not part of the markable rows.
                            if (minifigs.isNotEmpty()) {
                                Text(stringResource(R.string.inventory_minifigs,
                                        minifigs.joinToString { "${it.quantity}× ${it.name}" }),
                                    Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                            }
                            // Spare rows are hidden unless the chip is on. A blank filter keeps
                            // every row. Otherwise a row stays if its part name, colour name or
                            // part number contains the text, ignoring case.
                            val shown = inventory.filter {
                                (showSpare || !it.isSpare) &&
                                        (filter.isBlank() || it.partName.contains(filter, true) ||
                                                it.colorName.contains(filter, true) || it.partNum.contains(filter, true))
                            }
                            LazyColumn(contentPadding = PaddingValues(12.dp)) {
                                // isSpare is part of the key because one part and colour can
                                // appear both as a regular row and as a spare row. Without it,
                                // LazyColumn would see duplicate keys.
                                items(shown, key = { "${it.partNum}|${it.colorId}|${it.isSpare}" }) { item ->
                                    val existing = missingKeys[item.partNum to item.colorId]
                                    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                            RebrickableImage(item.imgUrl, item.partNum, Modifier.size(48.dp))
                                            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                                                Text(item.partName, style = MaterialTheme.typography.bodyMedium)
                                                Text(buildString {
                                                    append(item.partNum)
                                                    append(" · ${item.colorName}")
                                                    append(" · × ${item.quantity}")
                                                    if (item.isSpare) append(" · ${stringResource(R.string.spare)}")
                                                }, style = MaterialTheme.typography.bodySmall)
                                            }
                                            // A row with no matching entry offers a single mark
                                            // button that adds quantity 1. Only this path also
                                            // passes item.blPartId and item.blColorId.
                                            if (existing == null) {
                                                ReliefButton({
                                                    scope.launch {
                                                        vm.editMissing(MissingPartInput(copyId, item.partNum, item.partName,
                                                            item.colorId, item.colorName, null, 1, item.imgUrl, item.blPartId, item.blColorId))
                                                    }
                                                }) { Text(stringResource(R.string.mark_missing)) }
                                            } else {
                                                // The minus and plus buttons send -1 and 1 for the
                                                // same part and colour. The number between them is
                                                // the current quantity from the matching missing
                                                // entry.
                                                IconButton({ scope.launch { vm.editMissing(MissingPartInput(copyId, item.partNum,
                                                    item.partName, item.colorId, item.colorName, null, -1, item.imgUrl)) } }) { Text("-") }
                                                Text(existing.quantity.toString())
                                                IconButton({ scope.launch { vm.editMissing(MissingPartInput(copyId, item.partNum,
                                                    item.partName, item.colorId, item.colorName, null, 1, item.imgUrl)) } }) { Text("+") }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Free entry covers parts that are not in the loaded inventory.
                1 -> {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                        Text(stringResource(R.string.free_entry_explain),
                            style = MaterialTheme.typography.bodySmall)
                        // The form hands back a part with its own quantity, which is passed
                        // through as is, together with its bl ids.
                        FreePartEntry(vm) { part ->
                            scope.launch {
                                vm.editMissing(MissingPartInput(copyId, part.partNum, part.partName, part.colorId,
                                    part.colorName, null, part.quantity, part.imgUrl, part.blPartId, part.blColorId))
                            }
                        }
                    }
                }
                else -> {
                    // The empty message appears when the list is empty, including when this tab
                    // was chosen by hand.
                    if (missing.isEmpty()) {
                        Text(stringResource(R.string.no_missing), modifier = Modifier.padding(24.dp))
                    } else {
                        LazyColumn(contentPadding = PaddingValues(12.dp)) {
                            // Entries are sorted by id and keyed by it, so the order stays stable
                            // while quantities change.
                            items(missing.sortedBy { it.id }, key = { it.id }) { mp ->
                                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        RebrickableImage(mp.imgUrl, mp.partNum,
                                            Modifier.size(48.dp))
                                        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                                            Text(mp.partName, style = MaterialTheme.typography.bodyMedium)
                                            Text(buildString {
                                                append(mp.partNum)
                                                // colorName may be null, and the colour suffix is
                                                // added only when it is present.
                                                mp.colorName?.let { append(" · $it") }
                                            }, style = MaterialTheme.typography.bodySmall)
                                        }
                                        // These buttons work like the inventory tab's: -1 or 1 for
                                        // the entry's part and colourId, without the bl ids.
                                        IconButton({ scope.launch { vm.editMissing(MissingPartInput(copyId, mp.partNum,
                                            mp.partName, mp.colorId, mp.colorName, null, -1, mp.imgUrl)) } }) { Text("-") }
                                        Text(mp.quantity.toString())
                                        IconButton({ scope.launch { vm.editMissing(MissingPartInput(copyId, mp.partNum,
                                            mp.partName, mp.colorId, mp.colorName, null, 1, mp.imgUrl)) } }) { Text("+") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
