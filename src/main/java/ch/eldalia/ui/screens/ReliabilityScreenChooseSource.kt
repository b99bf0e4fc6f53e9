/*
 * Passes a chosen source for one field of a set straight to the catalog's chooseSource.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.model.Field
import ch.eldalia.data.model.Source
import ch.eldalia.ui.MainViewModel

internal suspend fun chooseSource(vm: MainViewModel, setNum: String, field: Field, source: Source) =
    vm.c.catalog.chooseSource(setNum, field, source)
