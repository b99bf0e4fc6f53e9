/*
 * Callback that writes one more than the count captured at creation under the item's key.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.eldalia.data.repo.OrderItem

private class IncrementReceived(private val got: SnapshotStateMap<String, Int>, private val item: OrderItem, private val q: Int) : () -> Unit {
    override fun invoke() {
        // Capped at item.quantity, so q = 5 with quantity 5 writes 5 again.
        got[item.key] = (q + 1).coerceAtMost(item.quantity)
    }
}
