/*
 * Calls the view model's ensurePreview for the held set number and returns its result.
 */
package ch.eldalia.ui.screens

import ch.eldalia.ui.MainViewModel

internal class FindScreenOpenSetFresh(
    private val vm: MainViewModel,
    private val setNum: String,
) {
    operator suspend fun invoke(): Boolean = vm.ensurePreview(setNum)
}
