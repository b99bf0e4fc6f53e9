/*
 * Reads the loose parts list through EditStates, using the view model's DAO.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

suspend fun loadLooseParts(vm: MainViewModel): List<LoosePartEntity> =
    EditStates.loose(vm.c.dao)
