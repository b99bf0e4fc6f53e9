package ch.eldalia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.eldalia.data.repo.OrderItem

// Bouton « tout reçu » : active = tout reçu, re-cliquer le désactive.
private class ReceiveToggle(private val got: SnapshotStateMap<String, Int>, private val item: OrderItem) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // The switch state maps straight to a count, never a partial amount.
        got[item.key] = if (on) item.quantity else 0
    }
}
