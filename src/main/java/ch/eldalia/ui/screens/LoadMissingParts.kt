/*
 * Fetches the missing-part records for one copy by passing the app's DAO and the copy id to
 * EditStates.missing.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

private class LoadMissingParts(
    private val vm: MainViewModel,
    private val copyId: String,
) {
    suspend operator fun invoke(): List<MissingPartEntity> = EditStates.missing(vm.c.dao, copyId)
}
