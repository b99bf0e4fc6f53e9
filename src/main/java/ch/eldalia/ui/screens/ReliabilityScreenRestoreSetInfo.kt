package ch.eldalia.ui.screens

import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel

/**
 * A null info is passed on unchanged; EditStates decides what null restores.
 */
internal suspend fun restoreSetInfo(
    vm: MainViewModel,
    setNum: String,
    info: EditStates.SetInfo?,
) = EditStates.restoreSetInfo(vm.c.dao, setNum, info)
