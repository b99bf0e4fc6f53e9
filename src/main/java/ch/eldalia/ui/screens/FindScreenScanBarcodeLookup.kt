package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves a scanned barcode into candidate sets : local catalogue first,
 *  then the provider barcode lookup, else flags a prompt so the caller can
 *  offer the photo fallback. */
internal suspend fun scanBarcodeLookup(
    looking: String,
    nothing: String,
    busy: MutableState<Boolean>,
    results: MutableState<List<Found>>,
    info: MutableState<String?>,
    model: MainViewModel,
    code: String,
    lib: State<Library?>,
    askPhoto: MutableState<Boolean>,
) {
    // Clear the previous scan's results and message before looking up.
    busy.value = true; results.value = emptyList(); info.value = null
    val local = withContext(Dispatchers.IO) { model.c.catalog.findByBarcode(code) }
    if (local != null) {
        results.value = listOf(knownFound(lib, local))
    } else {
        info.value = looking
        val out = withContext(Dispatchers.IO) {
            // Any lookup failure counts as no match, so it ends in the nothing message and photo
            // prompt rather than an exception.
            runCatching { model.c.catalog.lookupBarcode(code) }.getOrDefault(emptyList())
        }
        results.value = out.map { Found(it.setNum, it.name, it.imgUrl) }
    }
    busy.value = false
    info.value = if (results.value.isEmpty()) nothing else null
    // Only ever raised here; resetting it is up to the caller.
    if (results.value.isEmpty()) askPhoto.value = true
}
