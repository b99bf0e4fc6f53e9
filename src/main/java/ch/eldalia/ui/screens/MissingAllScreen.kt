/*
 * Lists every owned copy that still has missing pieces, lets the user tick which copies feed a
 * BrickLink export, and tracks an order status for each copy. The library and the loose-parts flow
 * produce `sel`, which pairs each copy with its missing count. The ticked set `checked` filters
 * the missing rows passed to `BrickLinkExport.compute`, and the resulting lines drive the totals,
 * the per-part view and the export buttons. Order records become statuses through `statusOf`,
 * which shows DONE as NONE. Status changes go to `vm.markOrdered`, either directly or through the
 * order dialog, which opens when `orderDialog` holds a copy id.
 */
package ch.eldalia.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.PartOrderEntity
import ch.eldalia.data.model.PartOrderStatus
import ch.eldalia.data.repo.BrickLinkExport
import ch.eldalia.data.repo.PartOrderRepository
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.theme.StatusColors

/** Toutes les pièces manquantes (proprios) + export Wanted List groupé par copie. */
@Composable
fun MissingAllScreen(vm: MainViewModel, nav: NavHostController) {
    val lib by vm.library.collectAsStateWithLifecycle()
    // Nothing is drawn while the library is null; the screen recomposes and fills in once the flow
    // emits a value.
    val l = lib ?: return
    // `remember` creates the loose-parts flow once rather than on every recomposition. Until its
    // first emission the list is empty, so no loose parts count toward the totals.
    val loose by remember { vm.c.collection.observeLoose() }.collectAsState(initial = emptyList())
    var byPart by rememberSaveable { mutableStateOf(false) } // false = par set, true = par pièce
    val owned = l.owned
    val ownedIdSet = owned.map { it.id }.toSet()
    // Each copy's missing count is the sum of its row quantities. For example, rows of 3 and 2
    // give 5. Copies that sum to 0 are dropped, and the rest are ordered from the most missing to
    // the fewest.
    val sel = owned
        .map { it to l.missingByCopy[it.id].orEmpty().sumOf { m -> m.quantity } }
        .filter { it.second > 0 }
        .sortedByDescending { it.second }
    val orders by vm.partOrders.collectAsStateWithLifecycle()
    // `associateBy` keeps the last order seen for a copy id if several orders share it.
    val orderOf = orders.associateBy { it.copyId }
    fun statusOf(c: String): PartOrderStatus = statusOf(orderOf, c)
    var filter by rememberSaveable { mutableStateOf<PartOrderStatus?>(null) }
    var orderDialog by remember { mutableStateOf<String?>(null) } // copie du picker commande
    val uriHandler = LocalUriHandler.current
    // Pre-ticks only copies with status NONE, which includes DONE after folding. Because this is
    // computed once and then saved, later changes to `sel` do not re-tick anything.
    var checked by rememberSaveable {
        mutableStateOf(sel.filter { statusOf(it.first.id) == PartOrderStatus.NONE }.map { it.first.id }.toSet())
    }
    // Only missing rows whose copy is both owned and ticked reach the export computation.
    val selectedMissing = l.missing.filter { it.copyId in ownedIdSet && it.copyId in checked }
    // Drops ticked ids that are no longer in `sel`. For example, ticked {A, B} with `sel` holding
    // only A gives {A}. This keeps the counts and the export from including copies that have
    // nothing left to buy.
    val liveChecked = checked.intersect(sel.map { it.first.id }.toSet())
    // Recomputed only when the selected rows or the loose parts change, not on every
    // recomposition.
    val lines = remember(selectedMissing, loose) { BrickLinkExport.compute(selectedMissing, loose, true) }
    val totalNeeded = lines.sumOf { it.needed }
    val fromLoose = lines.sumOf { it.fromLoose }
    val toBuy = lines.sumOf { it.toBuy }

    if (orderDialog != null) {
        // Captured once so the dialog works with a non-null copy id for this composition.
        val s0 = orderDialog!!
        // Keyed on the copy id, so opening the dialog for another copy resets the picks to that
        // copy alone and clears the reference.
        var pickedCopies by remember(s0) { mutableStateOf(setOf(s0)) }
        var ref by remember(s0) { mutableStateOf("") }
        // Seulement les copies demandées (WANTED), plus celle du dialogue.
        val pickable = sel.map { it.first }.filter { statusOf(it.id) == PartOrderStatus.WANTED || it.id == s0 }
        AlertDialog(
            onDismissRequest = { orderDialog = null },
            title = { Text(stringResource(R.string.order_dialog_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.order_dialog_text), style = MaterialTheme.typography.bodySmall)
                    pickable.forEach { copy ->
                        Row(Modifier.fillMaxWidth().clickable {
                            // Tapping anywhere on the row toggles the copy, while the checkbox
                            // applies the value it is given.
                            pickedCopies = if (copy.id in pickedCopies) pickedCopies - copy.id else pickedCopies + copy.id
                        }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(copy.id in pickedCopies, {
                                pickedCopies = if (it) pickedCopies + copy.id else pickedCopies - copy.id
                            })
                            Text(copyLabel(l, owned, copy), style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Keeps only digits, so typing "A12-3" stores "123".
                    OutlinedTextField(ref, { ref = it.filter(Char::isDigit) },
                        modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.order_ref_label)) },
                        singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.markOrdered(pickedCopies, ref); orderDialog = null },
                    enabled = pickedCopies.isNotEmpty()) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { orderDialog = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }

    // The back action pops this screen off the navigation stack.
    ScreenScaffold(stringResource(R.string.missing_all_title), { nav.popBackStack() }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Shown when no owned copy has any missing piece.
            if (sel.isEmpty()) {
                Text(stringResource(R.string.missing_all_none), Modifier.padding(16.dp))
            } else {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Arguments: live ticked copies, copies with missing pieces, total needed,
                    // pieces covered by loose parts, pieces left to buy.
                    Text(stringResource(R.string.missing_all_summary, liveChecked.size, sel.size,
                        totalNeeded, fromLoose, toBuy), style = MaterialTheme.typography.bodyMedium)
                    // Bascule de vue : par set (défaut) ou par pièce.
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        FilterChip(!byPart, { byPart = false }, { Text(stringResource(R.string.view_by_set)) })
                        FilterChip(byPart, { byPart = true }, { Text(stringResource(R.string.view_by_part)) })
                        // Select-all replaces the set with the current copy ids, which also clears
                        // stale ids; select-none empties it.
                        TextButton({ checked = sel.map { it.first.id }.toSet() }) { Text(stringResource(R.string.select_all)) }
                        TextButton({ checked = emptySet() }) { Text(stringResource(R.string.select_none)) }
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        FilterChip(filter == null, { filter = null },
                            { Text(stringResource(R.string.order_filter_all, sel.size)) })
                        // DONE is not listed because `statusOf` never returns it.
                        listOf(PartOrderStatus.NONE, PartOrderStatus.WANTED,
                            PartOrderStatus.ORDERED, PartOrderStatus.RECEIVED).forEach { st ->
                            val n = sel.count { statusOf(it.first.id) == st }
                            // A chip with zero copies stays visible while it is the active filter,
                            // so the user can still switch it off.
                            if (n > 0 || filter == st)
                                // Tapping the active chip clears the filter; tapping another chip
                                // switches to it.
                                FilterChip(filter == st, { filter = if (filter == st) null else st },
                                    { Text("${stringResource(orderStatusLabel(st))} ($n)") })
                        }
                    }
                }
                HorizontalDivider()
                // The weight lets the list take the remaining height, which keeps the export row
                // pinned below it.
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // In the set view, checkboxes choose what to export and status badges choose
                    // what to order; the two are independent.
                    if (!byPart) {
                        // Vue par set : cases = quoi exporter, badges = quoi commander (découplés).
                        // Une ligne par copie, triées par besoin décroissant.
                        val visible = sel.filter { filter == null || statusOf(it.first.id) == filter }
                        // Keyed by copy id so expanded state and checkboxes stay with the right
                        // copy when filtering or sorting changes the order.
                        items(visible, key = { it.first.id }) { (copy, count) ->
                            val v = l.sets[copy.setNum]
                            val peers = owned.filter { it.setNum == copy.setNum }
                            // One-based position among owned copies of the same set. For example,
                            // the second of two copies of a set gets "#2". The number is shown
                            // only when more than one copy exists.
                            val idx = peers.indexOfFirst { it.id == copy.id } + 1
                            val st = statusOf(copy.id)
                            // Badge changes from the menu and the received action call
                            // `markOrdered` with an empty reference. The ordered action only opens
                            // the dialog, so a reference is entered there.
                            ExpandableCard(
                                title = "${v?.shortNum ?: copy.setNum.removeSuffix("-1")} · ${v?.name ?: ""}",
                                subtitle = stringResource(R.string.x_pieces_missing, count) +
                                    if (peers.size > 1) " · #$idx" else "",
                                dense = true,
                                leading = { Checkbox(copy.id in checked, { yes ->
                                    checked = if (yes) checked + copy.id else checked - copy.id
                                }) },
                                expandedContent = {
                                    val rows = l.missingByCopy[copy.id].orEmpty()
                                    ChipLines(rows.map { m ->
                                        // The colour name falls back to the raw colour id.
                                        val color = m.colorName.ifBlank { m.colorId.toString() }
                                        "×${m.quantity} ${m.partName.ifBlank { m.partNum }} · $color"
                                    })
                                    OrderStatusRow(st, orderOf[copy.id]?.orderRef.orEmpty(),
                                        onStatus = { vm.markOrdered(setOf(copy.id), "", status = it) },
                                        onOrdered = { orderDialog = copy.id },
                                        onReceived = { vm.markOrdered(setOf(copy.id), "", PartOrderStatus.RECEIVED) },
                                        onVerify = { nav.navigate(Routes.receive(copy.id)) },
                                        onOpenOrder = { uriHandler.openUri(BrickLinkExport.orderUrl(it)) })
                                },
                            )
                        }
                    } else {
                        // One row per export line, keyed by part and colour.
                        items(lines, key = { "${it.partNum}|${it.colorId}" }) { line ->
                            // Copies cochées qui attendent cette pièce dans cette couleur.
                            val usedBy = owned.filter { c ->
                                selectedMissing.any {
                                    // A copy counts for this line only if one of its ticked
                                    // missing rows matches both the part and the colour.
                                    it.copyId == c.id && it.partNum == line.partNum && it.colorId == line.colorId
                                }
                            }
                            Column {
                                Text("${line.partNum} · ${line.colorId}", style = MaterialTheme.typography.bodyMedium)
                                // Shows the quantity to buy, then the quantity needed, then how
                                // many ticked copies need this part.
                                Text("×${line.toBuy} / ${line.needed} · ${usedBy.size}",
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Export is disabled when nothing is ticked, or when loose parts cover every
                    // needed piece so `toBuy` is 0.
                    val canExport = liveChecked.isNotEmpty() && toBuy > 0
                    // The selection is stored on the view model before navigating, so the
                    // destination reads the copies that were live when the button was tapped.
                    ReliefButton({ vm.exportSelection.value = liveChecked; nav.navigate("wanted_lists") },
                        modifier = Modifier.weight(1f), enabled = canExport) {
                        Text(stringResource(R.string.wanted_per_set, liveChecked.size))
                    }
                    // Same stored selection as the button beside it, but opens the export route
                    // instead of the wanted lists.
                    OutlinedButton({ vm.exportSelection.value = liveChecked; nav.navigate(Routes.export("sel")) },
                        Modifier.weight(1f), enabled = canExport) {
                        Text(stringResource(R.string.missing_export, toBuy))
                    }
                }
            }
        }
    }
}

/**
 * Builds a one-line label for a copy: short set number or the number without "-1", a space, the
 * name, and "· #n" when several owned copies share the set. For example, the second of two copies
 * gives "<num> <name> · #2".
 */
internal fun copyLabel(l: ch.eldalia.data.repo.Library, owned: List<CopyEntity>, c: CopyEntity): String {
    val v = l.sets[c.setNum]
    val idx = owned.filter { it.setNum == c.setNum }.indexOfFirst { it.id == c.id } + 1
    return "${v?.shortNum ?: c.setNum.removeSuffix("-1")} ${v?.name ?: ""}" +
        if (owned.count { it.setNum == c.setNum } > 1) " · #$idx" else ""
}

/**
 * Maps a copy's order record to a status and folds DONE into NONE. Finished copies therefore look
 * untouched, are pre-ticked for export, and can be ordered again.
 */
internal fun statusOf(orderOf: Map<String, PartOrderEntity>, copyId: String): PartOrderStatus =
    PartOrderRepository.statusOf(orderOf[copyId]).let { if (it == PartOrderStatus.DONE) PartOrderStatus.NONE else it }

/**
 * Returns the string resource for each status; the `when` covers all five values without an else
 * branch.
 */
@StringRes
fun orderStatusLabel(st: PartOrderStatus): Int = when (st) {
    PartOrderStatus.NONE -> R.string.order_status_none
    PartOrderStatus.WANTED -> R.string.order_status_wanted
    PartOrderStatus.ORDERED -> R.string.order_status_ordered
    PartOrderStatus.RECEIVED -> R.string.order_status_received
    PartOrderStatus.DONE -> R.string.order_status_done
}

/**
 * Picks the label colour of the status badge, with one theme colour for each of the five statuses.
 */
private fun orderStatusColor(st: PartOrderStatus) = when (st) {
    PartOrderStatus.NONE -> StatusColors.neutral
    PartOrderStatus.WANTED -> StatusColors.sealed
    PartOrderStatus.ORDERED -> StatusColors.boxed
    PartOrderStatus.RECEIVED -> StatusColors.warning
    PartOrderStatus.DONE -> StatusColors.built
}

/** Badge cliquable (→ menu, pour changer/revenir en arrière) + action du prochain cran. */
@Composable
internal fun OrderStatusRow(
    status: PartOrderStatus, orderRef: String,
    onStatus: (PartOrderStatus) -> Unit,
    onOrdered: () -> Unit, onReceived: () -> Unit, onVerify: () -> Unit,
    onOpenOrder: (String) -> Unit,
) {
    // Menu visibility is local to each row, so opening one badge's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(start = 40.dp), verticalAlignment = Alignment.CenterVertically) {
        // The Box anchors the dropdown menu to the badge chip.
        Box(contentAlignment = Alignment.TopStart) {
            AssistChip(
                onClick = { menu = true },
                label = { Text(stringResource(orderStatusLabel(status)), style = MaterialTheme.typography.labelSmall) },
                colors = AssistChipDefaults.assistChipColors(labelColor = orderStatusColor(status)),
            )
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                androidx.compose.material3.Text(
                    stringResource(R.string.order_set_status),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Offers the four manual statuses except the current one; DONE is never offered
                // here.
                listOf(PartOrderStatus.NONE, PartOrderStatus.WANTED, PartOrderStatus.ORDERED, PartOrderStatus.RECEIVED)
                    .filter { it != status }
                    .forEach { st -> DropdownMenuItem(text = { Text(stringResource(orderStatusLabel(st))) },
                        onClick = { menu = false; onStatus(st) }) }
            }
        }
        // The order link appears only when a reference exists and the copy is not in status NONE.
        if (orderRef.isNotBlank() && status != PartOrderStatus.NONE)
            TextButton({ onOpenOrder(orderRef) }) {
                Text("#$orderRef", style = MaterialTheme.typography.labelSmall)
            }
        Spacer(Modifier.weight(1f))
        // Offers the next step: WANTED opens the order dialog, ORDERED marks received, and
        // RECEIVED opens verification. NONE and DONE get no action.
        when (status) {
            PartOrderStatus.WANTED -> TextButton(onOrdered) { Text(stringResource(R.string.order_action_mark_ordered)) }
            PartOrderStatus.ORDERED -> TextButton(onReceived) { Text(stringResource(R.string.order_action_mark_received)) }
            PartOrderStatus.RECEIVED -> TextButton(onVerify) { Text(stringResource(R.string.order_action_verify_reconcile)) }
            else -> {}
        }
    }
}

/** Carte repliable : en-tête (case, titre, sous-titre) ; un toucher déplie [expandedContent]. */
@Composable
private fun ExpandableCard(
    title: String, subtitle: String, dense: Boolean,
    leading: @Composable () -> Unit, expandedContent: @Composable () -> Unit,
) {
    // Open state is saved under the title, so it survives configuration changes and resets if the
    // title changes.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        // Dense cards use 6 dp padding instead of 12.
        Column(Modifier.padding(if (dense) 6.dp else 12.dp)) {
            // The whole header row toggles the card, while the leading checkbox handles its own
            // taps.
            Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
                leading()
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = StatusColors.warning)
                }
            }
            if (open) expandedContent()
        }
    }
}

/** Une ligne de texte par entrée, en retrait sous l'en-tête d'une carte. */
@Composable
private fun ChipLines(lines: List<String>) {
    // The 48 dp start indent lines the entries up under the card's header text, past the checkbox.
    lines.forEach { Text(it, Modifier.padding(start = 48.dp, top = 2.dp), style = MaterialTheme.typography.bodySmall) }
}
