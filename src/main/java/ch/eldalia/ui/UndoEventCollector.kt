/*
 * Turns undo events into long snackbars, and hands an event back to the view model only when the
 * user taps that snackbar's action.
 */
package ch.eldalia.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import kotlinx.coroutines.flow.FlowCollector

/** Affiche un snackbar pour chaque [MainViewModel.UndoEvent] ; si l'action est choisie,
 *  l'événement est renvoyé vers [MainViewModel.undo]. */
internal class UndoEventCollector(
    private val snackbar: SnackbarHostState,
    private val undoLabel: String,
    private val vm: MainViewModel,
) : FlowCollector<MainViewModel.UndoEvent> {
    override suspend fun emit(value: MainViewModel.UndoEvent) {
        // The call suspends until the snackbar closes, so the flow's next event waits; a null
        // actionLabel on the event falls back to undoLabel.
        val result = snackbar.showSnackbar(
            message = value.message,
            actionLabel = value.actionLabel ?: undoLabel,
            duration = SnackbarDuration.Long,
        )
        // A timeout or swipe returns Dismissed, which leaves the event unused.
        if (result == SnackbarResult.ActionPerformed) vm.undo(value)
    }
}
