package ch.eldalia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.eldalia.data.repo.OrderItem

// Déjà tout reçu → remise à zéro ; sinon → toute la quantité reçue.
private class ReceiveFullOrZero(private val got: SnapshotStateMap<String, Int>, private val item: OrderItem, private val full: Boolean) : () -> Unit {
    override fun invoke() {
        // A tap flips between none and all received: with quantity 5, full gives 0, otherwise 5.
        got[item.key] = if (full) 0 else item.quantity
    }
}
