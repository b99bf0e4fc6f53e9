package ch.eldalia.ui.screens

import ch.eldalia.ui.MainViewModel

/** The set number the catalog knows for a scanned barcode, or null. */
internal suspend fun findBarcodeSet(model: MainViewModel, code: String): String? = model.c.catalog.findByBarcode(code)
