/*
 * Callback that writes one less than the count captured at creation under the item's key, never
 * below zero.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.eldalia.data.repo.OrderItem

private class DecrementReceived(private val got: SnapshotStateMap<String, Int>, private val item: OrderItem, private val q: Int) : () -> Unit {
    override fun invoke() {
        // q = 0 writes 0 rather than -1.
        got[item.key] = (q - 1).coerceAtLeast(0)
    }
}
