package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.SearchHit
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Handles a fresh barcode scan: takes the known set directly, otherwise searches the catalog. */
internal suspend fun scanBarcode(
    barcodeLooking: String,
    model: MainViewModel,
    code: String,
    toAdd: MutableState<String>,
    searching: MutableState<Boolean>,
    info: MutableState<String?>,
    candidates: MutableState<List<SearchHit>>,
    askPhoto: MutableState<Boolean>,
) {
    // A known set goes straight to toAdd, leaving searching, info and candidates untouched.
    val inWorkshop = withContext(Dispatchers.IO) { findBarcodeSet(model, code) }
    if (inWorkshop != null) {
        toAdd.value = inWorkshop
        return
    }
    searching.value = true
    info.value = barcodeLooking
    // A failed lookup returns an empty list too, so it also leads to asking for a photo.
    val hits = withContext(Dispatchers.IO) { lookupBarcodeHits(model, code) }
    searching.value = false
    // Cleared in both branches.
    info.value = null
    if (hits.isNotEmpty()) {
        candidates.value = hits
    } else {
        // No hits for this barcode, so ask for a photo.
        askPhoto.value = true
    }
}
