/*
 * Calls the catalog's setManualValue with null for the given set and field.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.model.Field
import ch.eldalia.ui.MainViewModel

internal suspend fun clearManualValue(vm: MainViewModel, setNum: String, field: Field) =
    vm.c.catalog.setManualValue(setNum, field, null)
