package ch.eldalia.data.repo

import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.RebrickableApi

class CatalogRepository(
    private val settings: SettingsStore,
    private val rebrickable: RebrickableApi,
    private val brickset: BricksetApi
) {

    // ---------- Barcode → Set # index ----------

    private var barcodeIndex: BarcodeIndex? = null

    fun getBarcodeIndex(): BarcodeIndex? = barcodeIndex

    fun setBarcodeIndex(index: BarcodeIndex?) { barcodeIndex = index }

    /** Vérifie au plus [max] codes de la liste contre les sources actives (Rebrickable, puis Brickset
     * si Rebrickable n'a rien trouvé). Les erreurs réseau sont ignorées. */
    suspend fun verifySetNumbers(nums: List<String>, max: Int): List<SearchHit> {
        val out = mutableListOf<SearchHit>()
        // Settings are read once, so source toggles apply only to the next call.
        val s = settings.current()
        // max of zero gives an empty result; a negative max makes take throw.
        for (n in nums.take(max)) {
            var hit: SearchHit? = null
            if (s.hasRebrickable) hit = runCatching { rebrickable.set(n) }.getOrNull()?.let { SearchHit(it.setNum, it.name, it.year, it.imgUrl, Source.REBRICKABLE) }
            // Brickset splits the set number, so it is rebuilt as number-variant, e.g. 10179 and 1
            // give "10179-1".
            if (hit == null && s.hasBrickset) hit = runCatching { brickset.set(n) }.getOrNull()?.let { SearchHit("${it.number}-${it.numberVariant}", it.name, it.year, it.image?.thumbnailURL, Source.BRICKSET) }
            // Numbers with no match are dropped, so the result can be shorter than the input and
            // is not index-aligned with it.
            if (hit != null) out += hit
        }
        return out
    }


}
