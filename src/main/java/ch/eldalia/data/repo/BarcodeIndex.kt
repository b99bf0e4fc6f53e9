package ch.eldalia.data.repo

import android.content.Context
import android.content.SharedPreferences
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.json
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * Brickset-Barcode-Index.
 *
 *  • setsWithBarcodes(years, page) lädt die Brickset-Sets MIT Barcode in wenigen Seiten und
 *    persistiert einen kompakten Code→Set-Index (barcode_index.json).
 *  • lookup() für Scans/Suche komplett OFFLINE gegen diesen Index (kein API-Call je Scan).
 *  • Refresh: refreshIfNeeded() nur mit Brickset-Zugang und wenn der Index zu alt ist oder fehlt.
 */

class BarcodeIndex(private val context: Context, private val brickset: BricksetApi, private val settings: SettingsStore) {

    private val file: File get() = File(context.filesDir, "barcode_index.json")
    private val prefs: SharedPreferences get() = context.getSharedPreferences("barcode_index", Context.MODE_PRIVATE)

    @Volatile private var cache: Map<String, BarcodeEntry>? = null

    /**
     * Keeps digits only and drops leading zeros, so "0 12345-67890" and "1234567890" share one
     * key.
     */
    private fun key(code: String) = code.filter { it.isDigit() }.trimStart('0')

    private fun load(): Map<String, BarcodeEntry> {
        cache?.let { return it }
        // A missing or unparsable file yields an empty index instead of throwing.
        val list = runCatching { json.decodeFromString(ListSerializer(BarcodeEntry.serializer()), file.readText()) }.getOrDefault(emptyList())
        // With duplicate keys, the last entry in the file wins.
        val map = list.associateBy { key(it.code) }
        cache = map
        return map
    }

    val size: Int get() = load().size

    fun lookup(code: String): BarcodeEntry? = load()[key(code)]

    /** Refresh nur wenn nötig: Standard alle 30 Tage. */
    suspend fun refreshIfNeeded(maxAgeMs: Long = 30L * 24 * 3600 * 1000): Boolean {
        if (!settings.current().hasBrickset) return false   // ohne Key bleibt der Index so wie er ist
        val last = prefs.getLong("updated", 0)
        // A stored time of 0 means never refreshed, so the age check always passes. A missing file
        // forces a refresh regardless of age.
        if (System.currentTimeMillis() - last < maxAgeMs && file.exists()) return false
        refresh(); return true
    }

    suspend fun refresh() {
        val cy = java.time.Year.now().value
        // This covers seven years, e.g. 2024 gives "2019,2020,...,2025".
        val years = ((cy - 5)..(cy + 1)).joinToString(",")
        val out = mutableListOf<BarcodeEntry>()
        var page = 1
        do {
            val sets = brickset.setsWithBarcodes(years, page)
            sets.forEach { s ->
                val num = "${s.number}-${s.numberVariant}"
                listOfNotNull(s.barcode?.EAN, s.barcode?.UPC)
                    .filter { c -> c.any { it.isDigit() } }
                    .distinct()
                    .forEach { code -> out += BarcodeEntry(code = code.trim(), setNum = num, name = s.name, year = s.year, img = s.image?.thumbnailURL) }
            }
            // A page with fewer than 500 sets is the last one. The loop condition allows at most
            // 12 pages.
            if (sets.size < 500) break   // letzte (Teil-)Seite
            page++
        } while (page < 13)
        // An empty result keeps the old file and timestamp, so the next call tries again.
        if (out.isNotEmpty()) {
            file.writeText(json.encodeToString(ListSerializer(BarcodeEntry.serializer()), out))
            // Clearing the cache makes the next load() read the new file.
            cache = null
            prefs.edit().putLong("updated", System.currentTimeMillis()).apply()
        }
    }
}
