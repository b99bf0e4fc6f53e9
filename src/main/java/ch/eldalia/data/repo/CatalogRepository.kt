package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.db.AlertEntity
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.ColorEntity
import ch.eldalia.data.db.FieldChoiceEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.db.InventoryMinifigEntity
import ch.eldalia.data.db.InventoryPartEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.model.PriceKind
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BeCollectionItem
import ch.eldalia.data.net.BeSet
import ch.eldalia.data.net.BrickEconomyApi
import ch.eldalia.data.net.BrickLinkApi
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.FxApi
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.LegoComApi
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.UpcItemDbApi
import ch.eldalia.data.net.brickLinkId
import ch.eldalia.data.net.isBeQuota
import ch.eldalia.data.net.isBeUnknown
import ch.eldalia.util.EnFrTranslator
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.withTimeoutOrNull

/** Message court (160 caractères au plus), ou nom de la classe si le message est absent. */
fun Throwable.shortMessage(): String = (message ?: javaClass.simpleName).take(160)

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
        // A cache exactly one day old already counts as stale.
        val stale = System.currentTimeMillis() - s.fxUpdatedAt >= UpdateReport.DAY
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
        Regex("""(?<![\d.,])(\d{4,7})(-\d{1,2})?(?!\d|[.,]\d)""")
            .findAll(text)
            .map { it.groupValues[1] + it.groupValues[2] }
            // écarter les millésimes courants
            .filterNot { it.length == 4 && it.toIntOrNull()?.let { y -> y in 1950..2035 } == true && !it.contains('-') }
            .map { normalizeSetNum(it) }
            .distinct()
            .toList()

    // ---------- Barcode → Set # index ----------

    fun getBarcodeIndex(): BarcodeIndex? = barcodeIndex

    fun setBarcodeIndex(index: BarcodeIndex?) { barcodeIndex = index }

    /** Vérifie au plus [max] codes de la liste contre les sources actives (Rebrickable, puis Brickset
     * si Rebrickable n'a rien trouvé). Les erreurs réseau sont ignorées. */
    suspend fun verifySetNumbers(nums: List<String>, max: Int = 5): List<SearchHit> {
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

    /** Resolve a scanned barcode to sets: local index, then UPCitemdb, then BrickEconomy. */
    suspend fun lookupBarcode(code: String): List<SearchHit> {
        // 1) Local barcode index, refreshed (at most daily) when the code is unknown.
        barcodeIndex?.let { idx ->
            var entry = idx.lookup(code)
            // A refresh is tried only for an unknown code, and a failed refresh counts as false, so
            // there is no second lookup.
            if (entry == null && runCatching { idx.refreshIfNeeded(UpdateReport.DAY) }.getOrDefault(false)) entry = idx.lookup(code)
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

    /** Prix arrondi au centime. */
    private fun roundPrice(v: Double): Double = Math.round(v * 100) / 100.0

    /**
     * Rebrickable + Brickset + LEGO.com (FR), puis détection du kind.
     * Mémorise si la source n'a rien trouvé (notFoundBy).
     */
    suspend fun refreshCatalog(setNum: String): RefreshReport {
        val s = settings.current()
        val values = ArrayList<FieldValueEntity>()
        val errors = mutableListOf<String>()
        val notFound = mutableListOf<Source>()
        var anyHit = false
        var packagingType: String? = null
        var bricksetId: Int? = null
        var themeName: String? = null
        // Snapshot "avant" de la dispo/prix magasin -> base du comparatif (alertes).
        val commercialBefore = commercialOf(setNum)

        if (s.hasRebrickable) try {
            val r = rebrickable.set(setNum)
            themeName = r.themeId?.let { themeName(it) }
            values += listOfNotNull(
                fv(setNum, Field.NAME, Source.REBRICKABLE, r.name),
                fv(setNum, Field.YEAR, Source.REBRICKABLE, r.year),
                fv(setNum, Field.PIECES, Source.REBRICKABLE, r.numParts),
                fv(setNum, Field.IMAGE, Source.REBRICKABLE, r.imgUrl),
                fv(setNum, Field.THEME, Source.REBRICKABLE, themeName)
            )
            anyHit = true
        } catch (e: Exception) {
            // A Rebrickable 404 counts as not found rather than as an error, so it does not block
            // the fetch timestamp.
            if (e is HttpException && e.code == 404) notFound += Source.REBRICKABLE else errors += "Rebrickable $setNum : ${e.shortMessage()}"
        }

        if (s.hasBrickset) try {
            val b = brickset.set(setNum)
            if (b == null) notFound += Source.BRICKSET else {
                anyHit = true
                bricksetId = b.setID
                // The Brickset theme replaces the Rebrickable one. If Brickset has none, the
                // Rebrickable name stays.
                themeName = b.theme ?: themeName
                packagingType = b.packagingType
                // Retiré si la date de sortie est atteinte.
                val lc = b.LEGOCom?.DE
                // Only the first 10 characters, the date part of a timestamp, are parsed. A value
                // that cannot be parsed gives null.
                val exit = (b.exitDate ?: lc?.dateLastAvailable)
                    ?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                val retired = when {
                    // An exit date equal to today already counts as retired.
                    exit != null -> !exit.isAfter(LocalDate.now()) // date de sortie atteinte
                    lc?.dateFirstAvailable != null -> false       // en vente, sans date de sortie
                    else -> null                                  // inconnu -> ne pas coller "en vente"
                }
                values += listOfNotNull(
                    fv(setNum, Field.NAME, Source.BRICKSET, b.name),
                    fv(setNum, Field.THEME, Source.BRICKSET, b.theme),
                    fv(setNum, Field.YEAR, Source.BRICKSET, b.year),
                    fv(setNum, Field.PIECES, Source.BRICKSET, b.pieces),
                    fv(setNum, Field.MINIFIGS, Source.BRICKSET, b.minifigs),
                    fv(setNum, Field.IMAGE, Source.BRICKSET, b.image?.imageURL),
                    fv(setNum, Field.DESCRIPTION, Source.BRICKSET, b.extendedData?.description?.let { stripHtml(it) }),
                    fv(setNum, Field.EAN, Source.BRICKSET, b.barcode?.EAN ?: b.barcode?.UPC),
                    fv(setNum, Field.RETIRED, Source.BRICKSET, retired),
                    fv(setNum, Field.EXIT_DATE, Source.BRICKSET, exit),
                    fv(setNum, Field.AVAILABILITY, Source.BRICKSET, bricksetAvailability(b.availability)),
                    fv(setNum, Field.RETAIL_PRICE, Source.BRICKSET,
                        b.LEGOCom?.DE?.retailPrice?.takeIf { it > 0 }?.let { "$it EUR" })
                )
            }
        } catch (e: Exception) {
            errors += "Brickset $setNum : ${e.shortMessage()}"
        }

        // LEGO.com : nom et description FR, prix, statut, pièces, image. Un échec est ignoré.
        if (s.useLegoCom) {
            // LEGO.com failures are dropped. They add nothing to errors or notFound.
            runCatching { legoCom.product(setNum) }.getOrNull()?.let { lc ->
                anyHit = true
                values += listOfNotNull(
                    fv(setNum, Field.NAME_FR, Source.LEGOCOM, lc.name),
                    fv(setNum, Field.DESCRIPTION_FR, Source.LEGOCOM, lc.description),
                    fv(setNum, Field.RETAIL_PRICE, Source.LEGOCOM,
                        lc.price?.takeIf { it > 0.0 }?.let { "$it ${lc.currency ?: "CHF"}" }),
                    fv(setNum, Field.RETIRED, Source.LEGOCOM, lc.retired),
                    fv(setNum, Field.PIECES, Source.LEGOCOM, lc.pieces?.takeIf { it > 0 }),
                    fv(setNum, Field.IMAGE, Source.LEGOCOM, lc.image),
                )
                lc.price?.takeIf { it > 0.0 }?.let {
                    saveSnapshots(listOf(PriceSnapshotEntity(0L, setNum, "RETAIL",
                        "LEGOCOM", it, lc.currency ?: "CHF",
                        System.currentTimeMillis())))
                }
            }
        }

        if (s.useTranslation) {
            // This is read before the upsert below, so translation sees the values stored before
            // this refresh.
            val before = dao.fieldValues(setNum)
            translateField(before, values, setNum, Field.NAME, Field.NAME_FR)
            translateField(before, values, setNum, Field.DESCRIPTION, Field.DESCRIPTION_FR)
        }

        val now = System.currentTimeMillis()
        // The values are written before the after-snapshot, so the comparison includes this
        // refresh.
        dao.upsertFieldValues(values)

        val existing = dao.getSet(setNum)
        // Le thème a priorité sur l'emballage.
        val packagingCollectible = packagingType?.lowercase()?.let { "blind" in it || "foil" in it } == true
        val kind = when {
            // A kind other than SET that is already stored is kept as is. Only SET, or a new
            // entry, is guessed again on each refresh.
            existing != null && existing.kind != "SET" -> existing.kind
            // Blind or foil packaging turns a SET guess into COLLECTIBLE. It never overrides a
            // kind guessed from the theme.
            guessKind(setNum, themeName) == ItemKind.SET && packagingCollectible -> "COLLECTIBLE"
            else -> guessKind(setNum, themeName).name
        }
        dao.upsertSet(
            (existing ?: CatalogSetEntity(setNum)).copy(
                kind = kind,
                bricksetId = bricksetId ?: existing?.bricksetId,
                lastCatalogFetch = if (errors.isEmpty()) now else existing?.lastCatalogFetch ?: 0,
                updatedAt = now,
                notFoundBy = if (errors.isEmpty()) notFound.joinToString(",") { it.name } else existing?.notFoundBy ?: ""
            )
        )

        // Comparatif avant/après de la dispo/prix magasin.
        val commercialAfter = commercialOf(setNum)
        alertCommercialChange(setNum, commercialBefore, commercialAfter)

        // The not-found hint needs all three: no error, no source hit, and at least one not-found
        // answer.
        return RefreshReport(ok = if (errors.isEmpty()) 1 else 0, errors = errors,
            unknownNumber = errors.isEmpty() && !anyHit && notFound.isNotEmpty())
    }

    /**
     * Traduit en français la valeur anglaise d'un champ (source la plus prioritaire), sauf si une
     * saisie légo.com ou manuelle existe déjà pour la version FR.
     */
    private suspend fun translateField(
        stored: List<FieldValueEntity>,
        values: ArrayList<FieldValueEntity>,
        setNum: String,
        en: Field,
        fr: Field,
    ) {
        // Une saisie légo.com ou manuelle valide la version FR : on s'arrête, jamais écrasée.
        val all = stored + values
        // Both saved and pending entries count, so a manual or lego.com French value in the same
        // batch also blocks translation.
        if (all.any { it.field == fr.name && (it.source == "LEGOCOM" || it.source == "MANUAL") }) return
        // Texte source : Brickset > Rebrickable.
        val src = values.filter { it.field == en.name }
            .maxByOrNull { if (it.source == "BRICKSET") 2 else if (it.source == "REBRICKABLE") 1 else 0 }
            ?: return
        // Idempotence : si une traduction existe et que le texte source n'a pas changé, on saute.
        val existingTrad = stored.find { it.field == fr.name && it.source == "TRANSLATION" }
        // Skips only when a translation is already stored and the stored English text from the
        // same source equals the chosen one, so edited source text is translated again.
        if (existingTrad != null && stored.any { it.field == en.name && it.source == src.source && it.value == src.value }) return
        // A null translation adds nothing, leaving the French field as it was.
        val t = translator.translate(src.value) ?: return
        values += FieldValueEntity(setNum, fr.name, "TRANSLATION", t)
    }

    /**
     * Order matters: "retail limited" must match "limited" before "retail". Blank, null or "not
     * specified" give null, and unknown text comes back lowercased and trimmed.
     */
    private fun bricksetAvailability(a: String?): String? {
        val n = a?.lowercase()?.trim().orEmpty()
        if (n.isEmpty() || n.contains("not specified")) return null
        if (n.contains("promotional")) return "promotional"
        if (n.contains("limited")) return "retaillimited"
        if (n.contains("exclusive")) return "exclusive"
        if (n.contains("retail")) return "retail"
        return n
    }

    /** État commercial actuel d'un set (status + date de sortie + nom), via le résolveur. */
    private suspend fun commercialOf(setNum: String): CommercialSnapshot {
        // The converter has no rates, and only status, exit date and name are read from the
        // result.
        val v = Resolver(FxConverter(emptyMap())).resolve(
            dao.getSet(setNum), setNum, dao.fieldValues(setNum), dao.choices(setNum),
        )
        return CommercialSnapshot(v.commercial, v.exitDate, v.name)
    }

    /**
     * Crée (et notifie) une alerte si le statut commercial a basculé en « en cours d'arrêt » ou
     * « retiré ». Aucune alerte si le statut n'a pas changé.
     */
    private suspend fun alertCommercialChange(setNum: String, before: CommercialSnapshot, after: CommercialSnapshot) {
        if (before.status == after.status) return
        // On n'alerte que sur une transition depuis « en vente » ou « en cours d'arrêt ».
        if (before.status != CommercialStatus.ON_SALE && before.status != CommercialStatus.RETIRING) return
        // For example, "10497-1" becomes "10497", while "10497-2" keeps its suffix.
        val number = setNum.removeSuffix("-1")
        val alert = when (after.status) {
            CommercialStatus.RETIRED -> AlertEntity(setNum = setNum, type = "RETIRED",
                message = notifier.str(R.string.alert_retired, after.name, number))
            CommercialStatus.RETIRING -> {
                // « Bientôt indispo » seulement depuis « en vente » et si aucune copie active
                // du set n'est en wishlist.
                if (before.status == CommercialStatus.ON_SALE &&
                    dao.copiesOfSet(setNum).none { it.wishlist && !it.deleted }
                ) AlertEntity(
                    setNum = setNum, type = "RETIRING",
                    message = notifier.str(R.string.alert_retiring, after.name, number, after.exit?.toString() ?: "?"),
                ) else null
            }
            else -> null // on n'alerte que sur l'arrêt/retrait, pas sur le retour en vente
        } ?: return
        // The alert is stored before the notification is sent.
        dao.insertAlert(alert)
        notifier.notifyAlert(alert)
    }
    /** Additional image URLs of a set from Brickset; empty when the set, its Brickset id or Brickset access is missing. */
    suspend fun additionalImages(setNum: String): List<String> {
        val cfg = settings.current()
        val entity = dao.getSet(setNum) ?: return emptyList()
        val bsId = entity.bricksetId ?: return emptyList()
        if (!cfg.hasBrickset) return emptyList()
        // Any Brickset failure yields an empty list, and images without a URL are dropped.
        return runCatching { brickset.additionalImages(bsId) }
            .getOrDefault(emptyList())
            .mapNotNull { it.imageURL }
    }

    // ----- Rebrickable -----

    // Prefers the parent theme's name; falls back to the theme's own name.
    private suspend fun themeName(id: Int): String? {
        themeCache[id]?.let { return it }
        // A failed lookup returns null without caching, so the next call retries.
        val t = runCatching { rebrickable.theme(id) }.getOrNull() ?: return null
        // A failed parent lookup also falls back to the theme's own name, and that fallback is
        // cached like a parent name.
        val name = t.parentId?.let { runCatching { rebrickable.theme(it).name }.getOrNull() } ?: t.name
        themeCache[id] = name
        return name
    }

    // Replaces HTML tags with spaces and collapses whitespace.
    private fun stripHtml(s: String) =
        s.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
    /** Refreshes prices for one set from BrickEconomy, BrickLink and the stored Brickset retail price. */
    suspend fun refreshPrices(setNum: String, useBrickEconomy: Boolean): RefreshReport {
        val cfg = settings.current()
        val errors = mutableListOf<String>()
        val values = mutableListOf<FieldValueEntity>()
        val snaps = mutableListOf<PriceSnapshotEntity>()
        val now = System.currentTimeMillis()
        // Read before any upsert, so that it holds the stored state from before this refresh.
        val before = commercialOf(setNum)

        // 1) BrickEconomy, only while the quota has calls left.
        if (useBrickEconomy && cfg.hasBrickEconomy && !beQuota.serverLeft().let { it == 0 }) {
            try {
                val be: BeSet? = brickEconomy.set(setNum, cfg.currency)
                // Every answer counts against the quota, even an empty one.
                beQuota.spent(); beQuota.markFetched(setNum, now)
                if (be != null) {
                    val cur = be.currency ?: cfg.currency
                    values += listOfNotNull(
                        fv(setNum, Field.NAME, Source.BRICKECONOMY, be.name),
                        fv(setNum, Field.THEME, Source.BRICKECONOMY, be.theme),
                        fv(setNum, Field.YEAR, Source.BRICKECONOMY, be.year),
                        fv(setNum, Field.PIECES, Source.BRICKECONOMY, be.pieces_count),
                        fv(setNum, Field.MINIFIGS, Source.BRICKECONOMY, be.minifigs_count),
                        fv(setNum, Field.RETIRED, Source.BRICKECONOMY, be.retired),
                        fv(setNum, Field.EXIT_DATE, Source.BRICKECONOMY, be.retired_date?.take(10)),
                        fv(setNum, Field.AVAILABILITY, Source.BRICKECONOMY, be.availability?.lowercase()),
                        fv(setNum, Field.EAN, Source.BRICKECONOMY, be.ean),
                        // Values are stored as "<amount> <CUR>".
                        fv(setNum, Field.VALUE_NEW, Source.BRICKECONOMY, be.current_value_new?.let { "$it $cur" }),
                        fv(setNum, Field.VALUE_USED, Source.BRICKECONOMY, be.current_value_used?.let { "$it $cur" }),
                        // Official retail price and the 2/5-year value forecasts.
                        fv(setNum, Field.RETAIL_PRICE, Source.BRICKECONOMY, be.retail_price_eu?.takeIf { it > 0 }?.let { "$it EUR" }),
                        fv(setNum, Field.FORECAST_2Y, Source.BRICKECONOMY, be.forecast_value_new_2_years?.takeIf { it > 0 }?.let { "$it $cur" }),
                        fv(setNum, Field.FORECAST_5Y, Source.BRICKECONOMY, be.forecast_value_new_5_years?.takeIf { it > 0 }?.let { "$it $cur" }),
                    )
                    // New and used snapshots in the answer's currency, retail in EUR.
                    be.current_value_new?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "NEW", source = "BRICKECONOMY", amount = it, currency = cur, date = now) }
                    be.current_value_used?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "USED", source = "BRICKECONOMY", amount = it, currency = cur, date = now) }
                    be.retail_price_eu?.takeIf { it > 0 }?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "RETAIL", source = "BRICKECONOMY", amount = it, currency = "EUR", date = now) }
                }
            } catch (e: Exception) {
                when {
                    // Rethrowing ends the whole refresh. Nothing gathered so far is saved, and the
                    // set is not marked as price-fetched.
                    e.isBeQuota() -> { beQuota.exhausted(); throw QuotaExceeded() }
                    // An unknown set still spends a call and is marked fetched, like an empty
                    // answer.
                    e.isBeUnknown() -> { beQuota.spent(); beQuota.markFetched(setNum, now) }
                    else -> errors += "BrickEconomy $setNum : ${e.shortMessage()}"
                }
            }
        }

        // 2) BrickLink sold price, new and used.
        if (cfg.hasBrickLink) for ((cond, field, kind) in listOf(
            Triple("N", Field.VALUE_NEW, PriceKind.NEW),
            Triple("U", Field.VALUE_USED, PriceKind.USED))) {
            // Each condition has its own try, so a failure on "N" still lets "U" be fetched.
            try {
                brickLink.soldPrice(setNum, cond, cfg.currency)?.let { pg ->
                    val avg = (pg.qty_avg_price ?: pg.avg_price)?.toDoubleOrNull()?.takeIf { it > 0 }
                    if (avg != null) {
                        val cur = pg.currency_code ?: cfg.currency
                        // Locale.ROOT keeps a dot as the decimal mark, so 12.5 in EUR is stored as
                        // "12.50 EUR".
                        fv(setNum, field, Source.BRICKLINK, "%.2f %s".format(Locale.ROOT, avg, cur))?.let { values += it }
                        snaps += PriceSnapshotEntity(setNum = setNum, kind = kind.name, source = "BRICKLINK", amount = avg, currency = cur, date = now)
                    }
                }
            } catch (e: Exception) { errors += "BrickLink $setNum : ${e.shortMessage()}" }
        }

        // 3) Official retail price already stored from Brickset, as a RETAIL snapshot.
        val setRow = dao.fieldValues(setNum).firstOrNull { it.field == "RETAIL_PRICE" && it.source == "BRICKSET" }
        // A stored price that Money.parse cannot read adds no RETAIL snapshot.
        setRow?.let { Money.parse(it.value) }?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "RETAIL", source = "BRICKSET", amount = it.amount, currency = it.currency, date = now) }

        dao.upsertFieldValues(values)
        // Runs before saveSnapshots, so stored history does not yet include this run's snapshots.
        checkAlerts(setNum, snaps, cfg.valueAlertPercent)
        // Read after the upsert, so comparing it with before shows what this refresh changed.
        val after = commercialOf(setNum)
        alertCommercialChange(setNum, before, after)
        saveSnapshots(snaps)
        // Reached even when errors were collected. Only a quota failure skips it.
        dao.markPriceFetched(setNum, now)
        // Reports on this one set: 1 only when no source produced an error.
        return RefreshReport(ok = if (errors.isEmpty()) 1 else 0, errors = errors)
    }

    /**
     * Applique la collection importée depuis BrickEconomy : valeurs [Field.VALUE_NEW]/[Field.VALUE_USED]
     * (moyenne des articles neufs / d'occasion), retraite/date de sortie, snapshots et alertes,
     * puis marque la collection dans le quota. Les sets inconnus sont ignorés ; on ne touche pas aux champs hors-BE.
     */
    suspend fun applyBeCollection(items: List<BeCollectionItem>, currency: String) {
        val cfg = settings.current()
        val now = System.currentTimeMillis()
        val changed = mutableListOf<FieldValueEntity>()
        val known = dao.allSets().map { it.setNum }.toSet()
        items.groupBy { it.set_number }.forEach { (setNum, group) ->
            if (setNum !in known) return@forEach
            // Read before the upsert so alertCommercialChange compares old against new.
            val before = commercialOf(setNum)
            val snaps = mutableListOf<PriceSnapshotEntity>()
            // Nulls and non-positive prices are dropped, so 40.0, 0.0 and 60.0 average to 50.0. An
            // empty list averages to NaN, which skips the field and its snapshot.
            group.filter { it.condition == "new" }.mapNotNull { it.current_value }.filter { it > 0.0 }.average()
                .takeIf { !it.isNaN() }?.let {
                    fv(setNum, Field.VALUE_NEW, Source.BRICKECONOMY, "${roundPrice(it)} $currency")?.let { f -> changed += f }
                    snaps += PriceSnapshotEntity(0L, setNum, "NEW", "BRICKECONOMY", roundPrice(it), currency, now)
                }
            // Any non-null condition other than "new" counts as used; items with a null condition
            // count in neither average.
            group.filter { it.condition != null && it.condition != "new" }.mapNotNull { it.current_value }.filter { it > 0.0 }.average()
                .takeIf { !it.isNaN() }?.let {
                    fv(setNum, Field.VALUE_USED, Source.BRICKECONOMY, "${roundPrice(it)} $currency")?.let { f -> changed += f }
                    snaps += PriceSnapshotEntity(0L, setNum, "USED", "BRICKECONOMY", roundPrice(it), currency, now)
                }
            group.firstNotNullOfOrNull { it.retired }?.let { fv(setNum, Field.RETIRED, Source.BRICKECONOMY, it)?.let { f -> changed += f } }
            group.firstNotNullOfOrNull { it.retired_date }?.let {
                // Keeps at most the first 10 characters.
                fv(setNum, Field.EXIT_DATE, Source.BRICKECONOMY, it.take(10))?.let { f -> changed += f }
            }
            // changed accumulates across every set in the loop, so filter to this set; otherwise
            // earlier sets' values would be upserted again.
            val setChanged = changed.filter { it.setNum == setNum }
            dao.upsertFieldValues(setChanged)
            checkAlerts(setNum, snaps, cfg.valueAlertPercent)
            val after = commercialOf(setNum)
            alertCommercialChange(setNum, before, after)
            saveSnapshots(snaps)
            beQuota.markCollection(setNum, now)
        }
    }
    private suspend fun saveSnapshots(snaps: List<PriceSnapshotEntity>) {
        // Skip a snapshot that repeats the last stored value of the same source within six days
        val toStore = snaps.filter { s ->
            val last = dao.lastSnapshot(s.setNum, s.kind, s.source)
            // A gap of exactly six days counts as stale, so the snapshot is stored.
            val recentEnough = last != null && (s.date - last.date) < 6 * UpdateReport.DAY
            // Amounts less than a cent apart count as equal, e.g. 12.345 and 12.35. A currency
            // change always forces a new row.
            val sameValue = last != null && Math.abs(last.amount - s.amount) <= 0.009 &&
                last.currency == s.currency
            // Only stored rows are compared, so identical snapshots within one batch all pass.
            !(recentEnough && sameValue)
        }
        if (toStore.isNotEmpty()) dao.insertSnapshots(toStore)
    }

    /** Creates value change alerts per set when a price moves by at least the threshold. */
    private suspend fun checkAlerts(
        setNum: String,
        snaps: List<PriceSnapshotEntity>,
        thresholdPercent: Int,
    ) {
        val name = dao.fieldValues(setNum).firstOrNull { it.field == "NAME" }?.value
            ?: setNum

        // Value change: compare the freshly collected price snapshots against the
        // previous known value (new and used separately)
        for (s in snaps) {
            if (s.kind != "NEW" && s.kind != "USED") continue
            val prev = dao.lastSnapshot(setNum, s.kind, s.source) ?: continue
            // A non-positive previous amount would divide by zero or flip the sign.
            if (prev.currency != s.currency || prev.amount <= 0.0) continue
            // For example, 80.00 to 92.00 gives +15%, and 92.00 to 80.00 gives about −13%.
            val pctChange = (s.amount - prev.amount) / prev.amount * 100.0
            // Rises and drops both count. A threshold of 0 alerts even on unchanged prices.
            if (Math.abs(pctChange) >= thresholdPercent) {
                val cond = notifier.str(if (s.kind == "NEW") R.string.condition_new
                    else R.string.condition_used).lowercase()
                val alert = AlertEntity(
                    setNum = setNum, type = "VALUE",
                    message = notifier.str(R.string.alert_value, name,
                        setNum.removeSuffix("-1"), cond,
                        String.format("%+.0f", pctChange),
                        String.format("%.2f", prev.amount),
                        String.format("%.2f", s.amount), s.currency, s.source),
                )
                dao.insertAlert(alert)
                notifier.notifyAlert(alert)
            }
        }
    }

    /** Imports the Rebrickable color list once, while the local color table is empty. */
    suspend fun ensureColors() {
        // A partly filled table is never topped up.
        if (dao.colors().isNotEmpty()) return
        val s = settings.current()
        if (!s.hasRebrickable) return
        val colors = rebrickable.colors().map {
            ColorEntity(it.id, it.name, it.rgb, it.isTrans, brickLinkId(it))
        }
        dao.insertColors(colors)
    }
    // ── Inventaire détaillé (pièces du set via Rebrickable) ──

    /**
     * Télécharge (ou retélécharge) la liste des pièces d'un set, avec les
     * identifiants BrickLink. Idempotent : remplace la composition précédente.
     */
    suspend fun refreshInventory(setNum: String) {
        // Throws IllegalStateException before any network call.
        check(settings.current().hasRebrickable) { "Clé Rebrickable manquante" }
        ensureColors()
        val lines = rebrickable.inventory(setNum)
        // Les minifigs passent par un appel dédié ; en cas d'échec, liste vide.
        val figs = runCatching { rebrickable.minifigs(setNum) }.getOrDefault(emptyList())
        // Un même design peut revenir en plusieurs lignes : on additionne par
        // pièce, couleur et statut de rechange (spare distingués).
        val merged = lines.groupBy { Triple(it.part.partNum, it.color.id, it.isSpare) }
            .map { (key, group) ->
                InventoryPartEntity(
                    setNum = setNum,
                    partNum = key.first,
                    colorId = key.second,
                    isSpare = key.third,
                    quantity = group.sumOf { it.quantity },
                    partName = group.first().part.name,
                    colorName = group.first().color.name,
                    rgb = group.first().color.rgb,
                    imgUrl = group.first().part.imgUrl,
                    blPartId = brickLinkId(group.first().part),
                    blColorId = brickLinkId(group.first().color),
                )
            }
        val figEntities = figs.map {
            InventoryMinifigEntity(
                setNum = setNum,
                figNum = it.figNum,
                name = it.name,
                quantity = it.quantity,
                imgUrl = it.imgUrl,
            )
        }
        // figEntities is empty whenever the minifig call failed.
        dao.replaceInventory(setNum, merged, figEntities)
        // Le total de minifigs devient une valeur source (champ MINIFIGS).
        if (figs.isNotEmpty()) {
            // Quantities 2 and 1 give "3". With no minifigs, any stored MINIFIGS value is left as
            // is.
            val total = figs.sumOf { it.quantity }.toString()
            dao.upsertFieldValues(listOf(
                FieldValueEntity(
                    setNum = setNum,
                    field = "MINIFIGS",
                    source = "REBRICKABLE",
                    value = total,
                )
            ))
        }
    }

    // ── Valeurs manuelles + sélection ──

    suspend fun setManualValue(setNum: String, field: Field, value: String?) {
        // A blank value deletes the manual entry rather than storing an empty string.
        if (value.isNullOrBlank()) {
            dao.deleteFieldValue(setNum, field.name, "MANUAL")
        } else {
            dao.upsertFieldValues(listOf(FieldValueEntity(setNum, field.name, "MANUAL", value.trim())))
        }
        // Dans les deux cas, le choix de source du champ est remis à null.
        dao.upsertChoice(FieldChoiceEntity(setNum, field.name, null))
    }

    suspend fun chooseSource(setNum: String, field: Field, source: Source?) {
        // A null source stores a null choice, the same state a manual edit leaves.
        dao.upsertChoice(FieldChoiceEntity(setNum, field.name, source?.name))
    }

    /** Statut commercial, date de sortie et nom d'un set. */
    private data class CommercialSnapshot(
        val status: CommercialStatus,
        val exit: LocalDate?,
        val name: String,
    )

    companion object {
        /**
         * Forme canonique du numéro de set : "8888" -> "8888-1" ; le préfixe des
         * numéros de MOC est écrit "MOC-". Les séries existantes (ex. "75192-1") sont conservées.
         */
        fun normalizeSetNum(raw: String): String {
            // This removes every space, including inner ones, so "75 192" becomes "75192".
            val trimmed = raw.trim().replace(" ", "")
            // Empty input stays empty instead of becoming "-1".
            if (trimmed.isEmpty()) return trimmed
            // Any case of the prefix is rewritten as "MOC-" and the rest is kept, so "moc-42"
            // becomes "MOC-42". MOC numbers never receive a "-1" suffix.
            if (trimmed.startsWith("MOC-", ignoreCase = true)) return "MOC-${trimmed.substring(4)}"
            // Un numéro formaté en flottant ("6148.0") perd son suffixe ".0".
            if (trimmed.endsWith(".0")) return normalizeSetNum(trimmed.removeSuffix(".0"))
            // Only a trailing hyphen followed by digits counts as a series, so "8888" becomes
            // "8888-1" and "75192-1" is unchanged. "6148.0" arrives here as "6148" and becomes
            // "6148-1".
            return if (Regex(""".*-\d+$""").matches(trimmed)) trimmed else "$trimmed-1"
        }

        /** Devine le type du nouvel item à partir du numéro et du thème. */
        fun guessKind(setNum: String, theme: String? = null): ItemKind {
            // A null theme becomes "", so every theme test is false.
            val normalized = theme?.lowercase().orEmpty()
            val base = setNum.substringBefore('-')
            // Order matters. MOC is checked first, then theme words, then number shapes. "30451-1"
            // is a POLYBAG with no theme at all, while "71001-1" with a null theme falls through
            // to SET.
            return when {
                setNum.startsWith("MOC-", ignoreCase = true) -> ItemKind.MOC
                normalized.contains("collectable minifig") ||
                    normalized.contains("collectible minifig") -> ItemKind.MINIFIG
                normalized.contains("promotional") -> ItemKind.PROMO
                base.length == 5 && base.startsWith("30") -> ItemKind.POLYBAG
                base.length == 5 && base.startsWith("71") && normalized.contains("minifig") -> ItemKind.MINIFIG
                else -> ItemKind.SET
            }
        }
    }
}
