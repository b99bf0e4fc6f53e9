package ch.eldalia.ui.screens

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

/**
 * The result is nullable, so callers must handle a missing copy.
 */
private suspend fun loadCopy(vm: MainViewModel, copyId: String): CopyEntity? =
    EditStates.copy(vm.c.dao, copyId)
