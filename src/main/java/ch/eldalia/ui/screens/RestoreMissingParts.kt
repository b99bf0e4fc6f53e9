/*
 * Passes a list of missing-part records for one copy, together with the app's DAO, to
 * EditStates.restoreMissing.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

private class RestoreMissingParts(
    private val vm: MainViewModel,
    private val copyId: String,
) {
    suspend operator fun invoke(list: List<MissingPartEntity>) {
        EditStates.restoreMissing(vm.c.dao, copyId, list)
    }
}
