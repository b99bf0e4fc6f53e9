/*
 * Passes a non-null value to the catalog's setManualValue; clearManualValue makes the same call
 * with null.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.model.Field
import ch.eldalia.ui.MainViewModel

internal suspend fun setManualValue(vm: MainViewModel, setNum: String, field: Field, value: String) =
    vm.c.catalog.setManualValue(setNum, field, value)
