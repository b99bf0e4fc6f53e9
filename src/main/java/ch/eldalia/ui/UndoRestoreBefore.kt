/*
 * Runs the given suspending restore action once, returning only after it completes.
 */
package ch.eldalia.ui

internal suspend fun undoRestoreBefore(restoreBefore: suspend () -> Unit) {
    restoreBefore()
}
