package ch.eldalia.ui

import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity

// Journalise la suppression d'une copie (setNum, id).
suspend fun deleteCopyLog(model: MainViewModel, copy: CopyEntity) {
    // The deleted copy itself is passed with the journal entry.
    model.c.journal.log("DELETE",
        model.str(R.string.j_deleted_copy, model.setLabel(copy.setNum)), copy.setNum, copy.id, listOf(copy))
}
