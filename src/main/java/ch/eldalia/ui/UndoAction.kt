/*
 * Runs an undo event's restore action, then journals and reports it, and a non-null actionLabel
 * switches both texts to the redone wording.
 */
package ch.eldalia.ui

import ch.eldalia.R

class UndoAction(
    private val event: MainViewModel.UndoEvent,
    private val model: MainViewModel
) {
    suspend fun run() {
        event.undo()
        if (event.actionLabel == null) {
            model.c.journal.log("UNDO", model.str(R.string.j_undo, event.message))
            model.message(model.str(R.string.msg_undone))
        } else {
            model.c.journal.log("UNDO", model.str(R.string.j_edits_redone))
            model.message(model.str(R.string.msg_edits_redone))
        }
    }
}
