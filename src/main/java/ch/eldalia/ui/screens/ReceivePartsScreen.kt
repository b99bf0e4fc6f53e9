/*
 * Shows the receiving screen for one copy's part order and keeps a per-part count of what has
 * arrived. It reads the library and part orders from the view model. The ordered lines are decoded
 * from the order's items, or taken from the copy's missing parts when that decodes to nothing.
 * Counts live in a snapshot map keyed by each item's key, seeded once from the order's stored
 * received string and changed by the row buttons and the all/clear actions. Back and Close both
 * pass every ordered line through receiveProgress to saveReceiveProgress, while Put away passes
 * them to receiveParts. The done flag stops the back handler from saving again after either button
 * has run.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import ch.eldalia.R
import ch.eldalia.data.model.PartOrderStatus
import ch.eldalia.data.repo.OrderItem
import ch.eldalia.data.repo.PartOrderRepository
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold

/**
 * Receiving screen for a copy's part order: one line per ordered part with a "received"
 * counter showing ordered vs received. Closing records what was actually counted so far;
 * "Put away parts" hands the counted quantities to [MainViewModel.receiveParts].
 */
@Composable
fun ReceivePartsScreen(vm: MainViewModel, nav: NavHostController, copyId: String) {
    val lib by vm.library.collectAsStateWithLifecycle()
    // Until the library has loaded, the screen composes nothing.
    val library = lib ?: return
    val orders by vm.partOrders.collectAsStateWithLifecycle()
    // The first order for this copy, or null. Every later use reads it through ?. so a missing
    // order falls back to empty values.
    val order = orders.find { it.copyId == copyId }
    // An unknown copy id also renders nothing.
    val copy = library.copies.find { it.id == copyId } ?: return
    val missing = library.missingByCopy[copyId].orEmpty()
    // This is recomputed whenever the order's items or the missing list change. If decoding yields
    // an empty list, each missing part becomes one line with its missing quantity, so a part
    // missing 3 times is expected 3 times.
    val ordered = remember(order?.items, missing) {
        PartOrderRepository.decode(order?.items.orEmpty()).ifEmpty {
            missing.map { OrderItem(it.partNum, it.colorId, it.quantity) }
        }
    }
    // This is keyed on copyId only, so it is seeded once per copy and later changes to
    // order.received do not overwrite counts entered on screen.
    val got = remember(copyId) {
        // Restore what was already counted (left mid-receive) instead of starting at zero.
        mutableStateMapOf<String, Int>().apply {
            PartOrderRepository.decode(order?.received.orEmpty())
                .forEach { put(it.key, it.quantity) }
        }
    }
    // Set just before leaving through Close or Put away, so the back handler skips its own save.
    var done by remember { mutableStateOf(false) }
    // While the order is still `ordered`, opening this screen marks the delivery as received.
    LaunchedEffect(order?.status) {
        // statusOf is given the order even when it is null. The effect runs again on each status
        // change and calls markPartsReceived only while the status is ORDERED.
        if (PartOrderRepository.statusOf(order) == PartOrderStatus.ORDERED) {
            vm.markPartsReceived(copyId)
        }
    }
    // The set may be unknown. The title then uses the raw set number with a trailing "-1" removed,
    // so "1234-1" shows as "1234".
    val set = library.sets[copy.setNum]
    val title = stringResource(
        R.string.receive_title, set?.shortNum ?: copy.setNum.removeSuffix("-1")
    )
    // Leaving without closing or putting away saves the counted progress.
    ScreenScaffold(title, onBack = {
        if (!done) vm.saveReceiveProgress(copyId, receiveProgress(ordered, got))
        nav.popBackStack()
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Column(
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // With no known set, an empty name is shown.
                Text(set?.name ?: "", style = MaterialTheme.typography.titleSmall)
                // The order reference line appears only when a non-blank reference exists.
                order?.orderRef?.takeIf { it.isNotBlank() }?.let { ref ->
                    Text(
                        stringResource(R.string.receive_order_ref, ref),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Total pieces ordered, summed over all lines.
                val total = ordered.sumOf { it.quantity }
                // This local done is the counted total and, inside this block, hides the screen's
                // done flag. Each line is capped at its ordered quantity, so with 4 ordered and 6
                // counted the line adds 4 and excess on one line cannot mask a shortfall on
                // another.
                val done = ordered.sumOf { (got[it.key] ?: 0).coerceAtMost(it.quantity) }
                Text(
                    stringResource(R.string.receive_summary, done, total),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    stringResource(R.string.receive_help),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    // Receive all sets every line's count to exactly its ordered quantity,
                    // replacing any higher or lower count.
                    TextButton(onClick = {
                        ordered.forEach { got[it.key] = it.quantity }
                    }) { Text(stringResource(R.string.receive_all)) }
                    // Clearing empties the map, so every line reads 0 and Put away becomes
                    // disabled.
                    TextButton(onClick = { got.clear() }) {
                        Text(stringResource(R.string.receive_clear))
                    }
                }
            }
            HorizontalDivider()
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by item.key, which LazyColumn requires to be unique among the
                // ordered lines. The same key also addresses the count in got.
                items(ordered, key = { it.key }) { item ->
                    val counted = got[item.key] ?: 0
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${item.partNum}",
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    "${item.colorId}",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // The count is shown against the ordered quantity. It uses the
                                // primary color once met or exceeded, tertiary when partly
                                // counted, and onSurfaceVariant at zero.
                                Text(
                                    "$counted / ${item.quantity}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = when {
                                        counted >= item.quantity ->
                                            MaterialTheme.colorScheme.primary
                                        counted > 0 -> MaterialTheme.colorScheme.tertiary
                                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                )
                            }
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // Minus does nothing at zero, so counts never go negative.
                                IconButton(
                                    onClick = {
                                        if (counted > 0) got[item.key] = counted - 1
                                    },
                                    Modifier.size(40.dp),
                                ) { Icon(Icons.Filled.Remove, null) }
                                // Plus has no upper limit, so a line can be counted above its
                                // ordered quantity. Only the summary caps it.
                                IconButton(
                                    onClick = { got[item.key] = counted + 1 },
                                    Modifier.size(40.dp),
                                    colors = IconButtonDefaults.iconButtonColors(
                                        contentColor = MaterialTheme.colorScheme.primary),
                                ) { Text("+", fontWeight = FontWeight.Medium) }
                                // Resets this line to 0, which keeps the key in the map with a
                                // zero value rather than removing it.
                                IconButton(
                                    onClick = { got[item.key] = 0 },
                                    Modifier.size(40.dp),
                                ) { Icon(Icons.Filled.Refresh, null) }
                            }
                        }
                        // Green = complete, tertiary = short (not auto-confirmed).
                        LinearProgressIndicator(
                            progress = {
                                if (item.quantity > 0) {
                                    (counted.toFloat() / item.quantity).coerceIn(0f, 1f)
                                } else 1f
                            },
                            modifier = Modifier.fillMaxWidth(),
                            color = if (counted >= item.quantity)
                                MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Close saves the counts as they stand, including lines still short, and does not
                // put the parts away.
                OutlinedButton(onClick = {
                    // Always keep the mid-receive progress — never "everything delivered".
                    vm.saveReceiveProgress(copyId, receiveProgress(ordered, got))
                    done = true
                    nav.popBackStack()
                }, Modifier.weight(1f)) { Text(stringResource(R.string.receive_close)) }
                // Put away sends one entry per ordered line with its count, or 0 where nothing was
                // counted, to receiveParts.
                ReliefButton(
                    onClick = {
                        vm.receiveParts(copyId, receiveProgress(ordered, got))
                        done = true
                        nav.popBackStack()
                    },
                    Modifier.weight(1f),
                    enabled = got.values.any { it > 0 },
                ) { Text(stringResource(R.string.receive_apply)) }
            }
        }
    }
}

// Counted quantity for every ordered part, 0 where nothing was counted.
private fun receiveProgress(
    ordered: List<OrderItem>,
    got: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
) = ordered.map { OrderItem(it.partNum, it.colorId, got[it.key] ?: 0) }
