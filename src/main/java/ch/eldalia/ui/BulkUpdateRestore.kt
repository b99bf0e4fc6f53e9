package ch.eldalia.ui

import ch.eldalia.data.db.CopyEntity

/**
 * Annulation du changement EN MASSE : restaure ces copies dans leur
 * état d'avant.
 */
internal class BulkUpdateRestore(
    private val viewModel: MainViewModel,
    private val before: List<CopyEntity>,
) {
    suspend operator fun invoke() {
        // before holds each copy's state from before the bulk change.
        viewModel.c.collection.restore(before)
    }
}
