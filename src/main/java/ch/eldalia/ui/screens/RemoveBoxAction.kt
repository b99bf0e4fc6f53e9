/*
 * Callback that deletes every list entry whose id matches the captured item, then passes the
 * updated list to recompute.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveBoxAction(
    private val boxes: SnapshotStateList<BoxItem>,
    private val item: BoxItem,
) : () -> Unit {
    override fun invoke() {
        boxes.removeAll { it.id == item.id }
        recompute(boxes)
    }
}
