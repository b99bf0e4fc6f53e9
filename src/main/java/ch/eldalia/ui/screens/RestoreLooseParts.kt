/*
 * Passes a list of loose parts to EditStates.restoreLoose with the view model's DAO.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

suspend fun restoreLooseParts(vm: MainViewModel, parts: List<LoosePartEntity>) {
    EditStates.restoreLoose(vm.c.dao, parts)
}
