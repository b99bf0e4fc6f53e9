package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BrickEconomyApi
import ch.eldalia.data.net.UpcItemDbApi
import ch.eldalia.data.net.isBeQuota
import kotlinx.coroutines.withTimeoutOrNull

class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val brickEconomy: BrickEconomyApi,
    private val upc: UpcItemDbApi,
    val beQuota: BeQuota,
) {
    private var barcodeIndex: BarcodeIndex? = null

    /** Resolve a scanned barcode to sets: local index, then UPCitemdb, then BrickEconomy. */
    suspend fun lookupBarcode(code: String): List<SearchHit> {
        // 1) Local barcode index, refreshed (at most daily) when the code is unknown.
        barcodeIndex?.let { idx ->
            var entry = idx.lookup(code)
            // 86_400_000 ms is 24 h. A refresh is tried only for an unknown code, and a failed
            // refresh counts as false, so there is no second lookup.
            if (entry == null && runCatching { idx.refreshIfNeeded(86_400_000L) }.getOrDefault(false)) entry = idx.lookup(code)
            if (entry != null) {
                return listOf(SearchHit(
                    entry.setNum, entry.name, entry.year, entry.img,
                    Source.BRICKSET))
            }
        }
        // 2) UPCitemdb: pull set numbers out of title/model, then verify them.
        val upcHits = runCatching { upc.lookup(code) }.getOrDefault(emptyList())
        val fromUpcDb = upcHits.flatMap {
            extractSetNumbers(listOfNotNull(it.title, it.model).joinToString(" "))
        }.distinct()
        val viaUpc = verifySetNumbers(fromUpcDb)
        if (viaUpc.isNotEmpty()) return viaUpc
        // 3) BrickEconomy fallback, bounded by a timeout; a quota error marks the pool as exhausted.
        if (!settings.current().hasBrickEconomy) return emptyList()
        // Skip the network call entirely once the server reports no requests left.
        if (beQuota.serverLeft() == 0) return emptyList()   // pool épuisé → arrêt propre
        val beOut = withTimeoutOrNull(6_000L) {
            // spent() runs only after searchBarcode returns, so failed calls and timed-out calls
            // are not counted against the quota.
            val res = runCatching { brickEconomy.searchBarcode(code).also { beQuota.spent() } }
            val e = res.exceptionOrNull()
            // Only a quota error marks the pool exhausted; any other failure just yields an empty
            // result.
            if (e != null && e.isBeQuota()) beQuota.exhausted()
            res.getOrDefault(emptyList())
        } ?: emptyList()
        // When the name is missing, the set number is shown as the name.
        return beOut.map { r ->
            SearchHit(
                r.set_number, r.name ?: r.set_number, r.year, null,
                Source.BRICKECONOMY)
        }
    }

    /** Remember a barcode↔set pairing locally (pure app-side memory). */
    suspend fun rememberBarcode(setNum: String, code: String) {
        dao.upsertFieldValues(
            listOf(FieldValueEntity(setNum, "EAN", "MANUAL", code.trim()))
        )
    }

    /** Find the set whose stored EAN matches [code], ignoring surrounding blanks and leading zeros. */
    suspend fun findByBarcode(code: String): String? {
        // Leading zeros are dropped on both sides, so "00123" and "123" compare equal.
        val c = code.trim().trimStart('0')
        return dao.allFieldValues().firstOrNull { it.field == "EAN" && it.value.trim().trimStart('0') == c }?.setNum
    }

    // --- Helpers -------------------------------------------------------------

    private fun fv(setNum: String, f: Field, s: Source, v: Any?): FieldValueEntity? {
        val text = v?.toString()?.trim().orEmpty()
        // Also rejects values whose text form is the literal "null".
        return if (text.isEmpty() || text == "null") null
        else FieldValueEntity(setNum, f.name, s.name, text)
    }

}
