/*
 * Callback that sets the take flag of the list entry whose id matches the captured item, storing a
 * copy of that item.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class BoxCheckedSetter(
    private val boxes: SnapshotStateList<BoxItem>,
    private val item: BoxItem,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val i = boxes.indexOfFirst { b -> b.id == item.id }
        // With no matching id, the list stays unchanged.
        if (i >= 0) boxes[i] = item.copy(take = checked)
    }
}
