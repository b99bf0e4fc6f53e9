/*
 * Adds one copy per listed set number with the given status and wishlist flag, journals the batch,
 * clears the list analysis, starts a refresh and returns a confirmation message.
 */
package ch.eldalia.ui

import android.app.Application
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.work.RefreshWorker

/** Ajoute une copie par set du listing, réinitialise l'analyse de liste, puis lance un rafraîchissement. */
internal class AddFromList(
    private val setNums: List<String>,
    private val viewModel: MainViewModel,
    private val status: BuildStatus,
    private val wishlist: Boolean,
) {
    suspend operator fun invoke(): String {
        setNums.forEach { viewModel.c.collection.addCopy(it, status, wishlist) }
        // Strips "-1" for display and caps the joined text at 300 characters, e.g. "10270-1,
        // 75192-1" becomes "10270, 75192".
        viewModel.c.journal.log("ADD", viewModel.str(R.string.j_list_added, setNums.size,
            setNums.joinToString(", ") { it.removeSuffix("-1") }.take(300)))
        // Replaces the old analysis with an empty one.
        viewModel._listAnalysis.value = MainViewModel.ListAnalysis()
        RefreshWorker.runNow(viewModel.getApplication<Application>())
        return viewModel.str(R.string.msg_list_added, setNums.size)
    }
}
