package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BrickEconomyApi
import ch.eldalia.data.net.BrickLinkApi
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.FxApi
import ch.eldalia.data.net.LegoComApi
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.UpcItemDbApi
import ch.eldalia.util.EnFrTranslator

class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val rebrickable: RebrickableApi,
    private val brickset: BricksetApi,
    private val brickEconomy: BrickEconomyApi,
    private val brickLink: BrickLinkApi,
    private val fxApi: FxApi,
    private val notifier: Notifier,
    private val upc: UpcItemDbApi,
    private val legoCom: LegoComApi,
    private val translator: EnFrTranslator,
    /** Client de quota local BrickEconomy. */
    val beQuota: BeQuota,
) {

    private var barcodeIndex: BarcodeIndex? = null
    private val themeCache = HashMap<Int, String>()

    /**
     * Rafraîchit les taux de change (base EUR) si le cache a 24 h ou plus, s'il est vide ou si [force].
     * Best-effort : toute erreur est avalée (on garde le dernier cache).
     */
    suspend fun refreshFxIfNeeded(force: Boolean = false) {
        val s = settings.current()
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a cache exactly one day old already counts as
        // stale.
        val stale = System.currentTimeMillis() - s.fxUpdatedAt >= 24 * 60 * 60 * 1000L
        // A blank cache triggers a fetch whatever its age; otherwise only force or staleness does.
        if (!force && s.fxRates.isNotBlank() && !stale) return
        // On failure settings are left untouched, so the previous rates and timestamp stay in use.
        runCatching { fxApi.ratesFromEur() }.onSuccess { rates ->
            settings.update {
                it.copy(
                    fxRates = ch.eldalia.data.repo.FxConverter.serialize(rates),
                    fxUpdatedAt = System.currentTimeMillis(),
                )
            }
        }
    }

    // ------------------------------------------------------------------
    // Recherche en ligne combinée Rebrickable + Brickset
    // ------------------------------------------------------------------

    suspend fun search(query: String): List<SearchHit> {
        val s = settings.current()
        // Insertion order keeps Rebrickable hits ahead of Brickset ones, and putIfAbsent lets the
        // Rebrickable entry win on a shared set number.
        val out = LinkedHashMap<String, SearchHit>()
        if (s.hasRebrickable) {
            // A failing source adds no hits but does not stop the other one.
            runCatching { rebrickable.searchSets(query) }.getOrNull()?.forEach { r ->
                out.putIfAbsent(
                    r.setNum,
                    SearchHit(r.setNum, r.name, r.year, r.imgUrl, Source.REBRICKABLE),
                )
            }
        }
        if (s.hasBrickset) {
            runCatching { brickset.search(query) }.getOrNull()?.forEach { b ->
                val num = "${b.number}-${b.numberVariant}"
                // Building the key as number-variant lets it match Rebrickable keys written in
                // that same form.
                out.putIfAbsent(num, SearchHit(num, b.name, b.year, b.image?.thumbnailURL, Source.BRICKSET))
            }
        }
        return out.values.toList()
    }

    /** Extrait les numéros de set LEGO présents dans un texte (4 à 7 chiffres, suffixe de variante optionnel). */
    fun extractSetNumbers(text: String): List<String> =
        Regex("""(?<![\d.,])(\d{4,7})(-\d{1,2})?(?![\d.,])""")
            .findAll(text)
            .map { it.groupValues[1] + it.groupValues[2] }
            // écarter les millésimes courants
            .filterNot { it.length == 4 && it.toIntOrNull()?.let { y -> y in 1950..2035 } == true && !it.contains('-') }
            .map { normalizeSetNum(it) }
            .distinct()
            .toList()
}
