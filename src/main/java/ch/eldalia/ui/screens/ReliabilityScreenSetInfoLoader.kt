/*
 * Returns the EditStates.SetInfo for a set number by calling EditStates.setInfo on the view
 * model's dao.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

internal suspend fun loadSetInfo(vm: MainViewModel, setNum: String): EditStates.SetInfo =
    EditStates.setInfo(vm.c.dao, setNum)
