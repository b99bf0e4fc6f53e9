/*
 * Adds the requested copies of a set, logs an ADD journal entry, then refreshes that set's catalog
 * data and turns the refresh report into the returned message.
 */
package ch.eldalia.ui

import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import kotlin.ranges.coerceAtLeast

/** Ajoute [count] exemplaires (au moins un), journalise l’ajout puis rafraîchit
 *  le catalogue ; renvoie le message à afficher. */
internal suspend fun MainViewModel.addCopies(
    count: Int,
    wishlist: Boolean,
    setNum: String,
    status: BuildStatus,
    kind: ItemKind,
): String {
    // A count of zero or less still adds one copy, and the journal text below uses the same
    // coerced number.
    repeat(count.coerceAtLeast(1)) { c.collection.addCopy(setNum, status, wishlist, kind) }
    c.journal.log(
        "ADD",
        str(if (wishlist) R.string.j_added_wish else R.string.j_added, count.coerceAtLeast(1), setLabel(setNum)),
        setNum,
    )
    val report = c.catalog.refreshCatalog(setNum)
    if (report.unknownNumber) {
        // An unknown number wins over any errors, and the trailing "-1" is dropped, so 75192-1 is
        // shown as 75192.
        return str(R.string.msg_added_unknown, setNum.removeSuffix("-1"))
    }
    return if (report.errors.isEmpty()) str(R.string.msg_added, setNum)
        else report.errors.joinToString("\n")
}
