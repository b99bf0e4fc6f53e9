/*
 * Runs a photo search for the UI: it marks the search as running, reads and verifies set numbers
 * off the main thread, then shows either the nothing-found text or the hits as candidates.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.SearchHit
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the box from the photo and runs the catalog search. */
internal suspend fun runPhotoSearch(
    photoReading: String,
    photoNothing: String,
    searching: MutableState<Boolean>,
    info: MutableState<String?>,
    context: Context,
    uri: Uri?,
    model: MainViewModel,
    candidates: MutableState<List<SearchHit>>,
) {
    searching.value = true
    info.value = photoReading
    // readPhotoHits gives an empty list on any failure, so the empty branch below handles errors
    // as well as no matches.
    val hits = withContext(Dispatchers.IO) { readPhotoHits(context, uri, model, info) }
    searching.value = false
    if (hits.isEmpty()) {
        info.value = photoNothing
    } else {
        info.value = null
        candidates.value = hits
    }
}
