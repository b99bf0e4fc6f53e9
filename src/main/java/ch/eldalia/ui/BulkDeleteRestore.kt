package ch.eldalia.ui

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.MissingPartEntity

/**
 * Annulation de SUPPRESSION EN MASSE : réinsère les copies et les
 * pièces manquantes supprimées.
 */
internal class BulkDeleteRestore(
    private val viewModel: MainViewModel,
    private val copies: List<CopyEntity>,
    private val missing: List<MissingPartEntity>,
) {
    suspend operator fun invoke() {
        // Copies and missing parts go back in one call, undoing the whole bulk delete.
        viewModel.c.collection.restore(copies, missing)
    }
}
