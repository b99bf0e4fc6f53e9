/*
 * Reloads one set's inventory through the catalog, then returns null once the refresh has
 * finished.
 */
package ch.eldalia.ui.screens

import ch.eldalia.ui.MainViewModel

private class RefreshInventory(
    private val vm: MainViewModel,
    private val setNum: String,
) {
    suspend operator fun invoke(): String? {
        vm.c.catalog.refreshInventory(setNum); return null
    }
}
