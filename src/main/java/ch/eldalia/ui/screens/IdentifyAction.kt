/*
 * Callback that puts its captured item into the shared identify state each time it is invoked.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState

private class IdentifyAction(
    private val item: BoxItem,
    private val identify: MutableState<BoxItem?>,
) : () -> Unit {
    override fun invoke() {
        identify.value = item
    }
}
