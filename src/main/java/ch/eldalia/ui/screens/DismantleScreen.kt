/*
 * Lets the user choose how many pieces of one owned copy's set to take apart, and sends those
 * choices to the view model. The screen reads the library and colours from the view model and
 * observes the set's inventory from the dao. Pieces recorded as missing for the copy are
 * subtracted from that inventory to build the lines. Each line's stepper can lower its count, and
 * otherwise the line keeps everything available. Confirming in the dialog calls vm.dismantle with
 * the non-zero counts and the trimmed tag, then navigates back.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.Stepper

@Composable
fun DismantleScreen(vm: MainViewModel, nav: NavHostController, copyId: String) {
    val library by vm.library.collectAsStateWithLifecycle()
    // While the library is still null, the screen composes nothing.
    val lib = library ?: return
    // An unknown copy id shows only a not-found message and stops composing the rest.
    val copy = lib.copies.firstOrNull { it.id == copyId } ?: run {
        Text(stringResource(R.string.copy_not_found), Modifier.padding(24.dp)); return
    }
    val setNum = copy.setNum
    val set = lib.sets[setNum]
    // The flow is remembered per setNum, so it is rebuilt only when the set changes. It starts as
    // an empty list, so the load-inventory prompt appears until the dao emits.
    val inventory by remember(setNum) { vm.c.dao.observeInventory(setNum) }.collectAsState(emptyList())
    val colors by vm.colors.collectAsState()
    // Colours absent from this map give a null rgb to PartRow.
    val rgb = colors.associate { it.id to it.rgb }
    val loadInventoryLabel = stringResource(R.string.load_inventory)

    // Missing records are summed per part and colour pair. For example, records of 2 and 3 for the
    // same pair become one need of 5.
    val missing = lib.missingByCopy[copy.id].orEmpty()
        .groupBy { it.partNum to it.colorId }.mapValues { (_, g) -> g.sumOf { it.quantity } }
    var includeSpares by remember { mutableStateOf(false) }
    var tag by remember { mutableStateOf("") }
    var confirmOpen by remember { mutableStateOf(false) }

    // Chosen quantities per line key, reset whenever the screen opens on another copy.
    val reserved = remember(copyId) { mutableStateMapOf<String, Int>() }

    // A line with no entry in reserved counts as fully taken, so the default is everything
    // available. Clearing the map restores that default.
    fun reservedFor(l: DismantleLine) = reserved[l.key] ?: l.available

    // Missing pieces are deducted from the inventory lines first.
    val lines = buildList {
        // The need map is a mutable copy, so a shortfall carries over to later entries of the same
        // pair. For example, with 5 missing and entries of 3 and 4, the first entry is fully used
        // and dropped, and the second keeps 2.
        val need = missing.toMutableMap()
        // While the switch is off, spare entries are skipped, so no missing pieces are deducted
        // from them.
        inventory.filter { includeSpares || !it.isSpare }.forEach { e ->
            val m = need[e.partNum to e.colorId] ?: 0
            val used = minOf(m, e.quantity)
            if (used > 0) need[e.partNum to e.colorId] = (need[e.partNum to e.colorId] ?: 0) - used
            val avail = e.quantity - used
            if (avail > 0) add(DismantleLine(e, avail))
        }
    }
    // Untouched lines count at their full available quantity.
    val total = lines.sumOf { reservedFor(it) }

    ScreenScaffold(
        title = "${stringResource(R.string.dismantle_title)} · ${set?.shortNum ?: setNum}",
        onBack = { nav.popBackStack() },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            if (inventory.isEmpty()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.inventory_explain))
                    // The load runs through vm.task under the label read during composition,
                    // because stringResource cannot be called inside the click lambda.
                    ReliefButton(onClick = { vm.task(loadInventoryLabel) { vm.loadInventory(setNum) } }) {
                        Text(stringResource(R.string.load_inventory))
                    }
                }
            } else {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.dismantle_screen_explain), style = MaterialTheme.typography.bodySmall)
                    if (missing.isNotEmpty()) {
                        // Shows the total number of missing pieces across all pairs.
                        Text(stringResource(R.string.dismantle_missing_deducted, missing.values.sum()),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.dismantle_spares),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Switch(includeSpares, { includeSpares = it })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { reserved.clear() }) {
                            Text(stringResource(R.string.dismantle_all))
                        }
                        // Unlike the all button, this stores an explicit 0 for every current line.
                        TextButton(onClick = { lines.forEach { reserved[it.key] = 0 } }) {
                            Text(stringResource(R.string.dismantle_none))
                        }
                    }
                    // Commas are replaced by spaces in the tag.
                    OutlinedTextField(tag, { tag = it.replace(",", " ") },
                        Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.author_field)) },
                        singleLine = true)
                }
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
                    items(lines, key = { it.key }) { l ->
                        val leftNow = reservedFor(l)
                        PartRow(l.part.imgUrl, l.part.partName, l.part.colorName, rgb[l.part.colorId], l.part.partNum,
                            trailing = {
                                Stepper(leftNow, { reserved[l.key] = it.coerceIn(0, l.available) }, l.available)
                            },
                        )
                    }
                }
                // The button is disabled when nothing would be removed.
                ReliefButton(
                    onClick = { confirmOpen = true },
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    enabled = total > 0,
                ) { Text(stringResource(R.string.dismantle_confirm_button, total)) }
            }
        }
    }
    if (confirmOpen) {
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmOpen = false
                    vm.dismantle(copy, lines.map { it.part to reservedFor(it) }.filter { it.second > 0 },
                        tag.trim())
                    nav.popBackStack()
                }) { Text(stringResource(R.string.dmsg_continue)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmOpen = false }) { Text(stringResource(R.string.back)) }
            },
            title = { Text(stringResource(R.string.dismantle_title)) },
            text = { Text(stringResource(R.string.dismantle_confirm_body, total, set?.shortNum ?: setNum)) },
        )
    }
}
