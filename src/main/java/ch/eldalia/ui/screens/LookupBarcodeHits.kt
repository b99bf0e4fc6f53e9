package ch.eldalia.ui.screens

import ch.eldalia.data.repo.SearchHit
import ch.eldalia.ui.MainViewModel

/** Looks up a scanned barcode in the catalog; any failure gives no hits. */
internal suspend fun lookupBarcodeHits(
    model: MainViewModel,
    code: String,
): List<SearchHit> = runCatching { model.c.catalog.lookupBarcode(code) }.getOrDefault(emptyList())
