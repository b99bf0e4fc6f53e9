package ch.eldalia.ui

/**
 * Ruft nach dem Platzieren der Kästen den Abschluss-Callback auf.
 */
internal suspend fun placeBoxesDone(onDone: () -> Unit) {
    // No suspension point; onDone runs directly in the caller's coroutine.
    onDone()
}
