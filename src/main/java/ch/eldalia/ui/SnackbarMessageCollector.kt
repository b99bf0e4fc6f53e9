package ch.eldalia.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/** Affiche un snackbar pour chaque message émis. */
internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Collection waits for dismissal, so messages appear one after another.
        snackbar.showSnackbar(value)
    }
}
