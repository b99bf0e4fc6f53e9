/*
 * Applies a new quantity to a loose figure: zero or below soft-deletes the row, journals it and
 * offers an undo, while otherwise only quantity and timestamp change.
 */
package ch.eldalia.ui

import ch.eldalia.R
import ch.eldalia.data.db.LooseFigEntity

class LooseFigQuantityUpdate(
    private val quantity: Int,
    private val model: MainViewModel,
    private val fig: LooseFigEntity
) {
    suspend fun run() {
        val now = System.currentTimeMillis()
        // A quantity of 0 or -1 takes this branch, and the row is kept with deleted set rather
        // than removed.
        if (quantity <= 0) {
            model.c.dao.upsertLooseFigs(listOf(fig.copy(deleted = true, updatedAt = now)))
            model.c.journal.log(
                "UPDATE",
                model.str(R.string.j_loose_fig_removed, fig.name),
            )
            // The undo writes back the fig as it was passed in, restoring its old quantity and
            // updatedAt.
            model._undo.tryEmit(
                MainViewModel.UndoEvent(
                    message = model.str(R.string.msg_loose_fig_removed, fig.name),
                    undo = { model.c.dao.upsertLooseFigs(listOf(fig)) },
                ),
            )
        } else {
            model.c.dao.upsertLooseFigs(
                listOf(fig.copy(quantity = quantity, updatedAt = now))
            )
        }
    }
}
