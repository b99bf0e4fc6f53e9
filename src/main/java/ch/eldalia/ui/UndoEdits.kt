package ch.eldalia.ui

import ch.eldalia.R

private suspend fun MainViewModel.undoEdits(
    restoreInitial: suspend () -> Unit,
    restoreBefore: suspend () -> Unit
) {
    restoreInitial()
    c.journal.log("UNDO", str(R.string.j_edits_undone))
    // Its action runs restoreBefore, reversing the restoreInitial applied just above.
    _undo.tryEmit(
        MainViewModel.UndoEvent(
            message = str(R.string.msg_edits_undone),
            actionLabel = str(R.string.redo)
        ) { undoRestoreBefore(restoreBefore) }
    )
}
