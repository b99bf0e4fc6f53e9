package ch.eldalia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import ch.eldalia.ui.MainViewModel

/** Pick a different candidate for a guess; re-resolve and publish the new state. */
internal suspend fun SnapshotStateList<Guess>.resolveGuess(g: Guess, i: Int, noPart: String, vm: MainViewModel, needKey: String) {
    // Resolves a copy carrying the new pick, then stores the result under g's key.
    val r = resolve(noPart, vm, needKey, g.copy(pick = i))
    update(g.key) { r.copy(checked = it.checked) }
}
