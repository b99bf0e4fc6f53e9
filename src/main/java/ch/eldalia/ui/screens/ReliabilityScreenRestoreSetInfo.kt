package ch.eldalia.ui.screens

import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

/**
 * Puts back a set's edit state read by loadSetInfo.
 */
internal suspend fun restoreSetInfo(
    vm: MainViewModel,
    setNum: String,
    info: EditStates.SetInfo,
) = EditStates.restoreSetInfo(vm.c.dao, setNum, info)
