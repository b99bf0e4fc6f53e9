package ch.eldalia.data.repo

import android.content.Context

import ch.eldalia.R
import ch.eldalia.data.db.AlertEntity
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.db.TrackedLinkEntity
import ch.eldalia.data.model.Field
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.Offer
import ch.eldalia.data.net.OfferReader
import ch.eldalia.data.net.WebOfferReader

import java.net.URI
import java.net.URLEncoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

/**
 * Suivi des prix des offres surveillées : lecture des boutiques, historique des prix
 * et alertes (bon plan, retour en stock).
 */
class PriceWatchRepository(
    private val context: Context,
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val reader: OfferReader,
    private val notifier: Notifier,
    private val web: WebOfferReader
) {
    // Translations
    private fun resString(id: Int, vararg a: Any) = context.getString(id, *a)

    /**
     * Holds "attempt_<set>", "fail_<link id>" and "deal_<set>" entries.
     */
    private val prefs get() = context.getSharedPreferences("pricewatch", Context.MODE_PRIVATE)

    fun observeLinks(): Flow<List<TrackedLinkEntity>> = dao.observeLinks()

    /** Ajoute une offre surveillée. */
    suspend fun addLink(setNum: String, url: String, auto: Boolean = false): TrackedLinkEntity {
        val clean = url.trim()
        // Idempotent : pas de doublon si déjà surveillé.
        dao.activeLinks().firstOrNull { it.setNum == setNum && it.url == clean }?.let { return it }
        val link = TrackedLinkEntity(
            id = UUID.randomUUID().toString(),
            setNum = setNum, url = clean, shop = shopOf(clean), auto = auto
        )
        dao.upsertLinks(listOf(link))
        return link
    }

    /** Suppression logique (la suppression doit se synchroniser). */
    suspend fun removeLink(link: TrackedLinkEntity) {
        // updatedAt is bumped so the deletion is the newer version when synced.
        dao.upsertLinks(listOf(link.copy(updatedAt = System.currentTimeMillis(), deleted = true)))
    }

    /** Offre LEGO.com ajoutée automatiquement, seulement pour le set nu ou un numéro en "-1",
     *  et jamais recréée si elle a existé (même supprimée). */
    private suspend fun ensureLegoLink(setNum: String) {
        if (!settings.current().useLegoCom) return
        // Accepts "10305" or "10305-1", but not other variants such as "10305-2".
        if (setNum.contains('-') && !setNum.endsWith("-1")) return
        val hasLego = dao.allLinksIncludingDeleted()
            .any { it.setNum == setNum && it.shop == "LEGO.com" }
        if (!hasLego) addLink(setNum, legoUrl(setNum), auto = true)
    }

    /**
     * Mémorise un prix observé directement : upsert par boutique (ou par URL sans libellé de boutique).
     */
    suspend fun saveObserved(setNum: String, url: String, offer: Offer, shopLabel: String? = null): TrackedLinkEntity {
        val now = System.currentTimeMillis()
        val clean = url.trim()
        val shop = shopLabel ?: shopOf(clean)
        val existing = dao.activeLinks().firstOrNull {
            // With a shop label, the match is by shop alone and the existing link's URL is
            // replaced. Without one, the derived shop or the exact URL matches.
            it.setNum == setNum && (it.shop == shop || (shopLabel == null && it.url == clean))
        }
        val base = existing ?: TrackedLinkEntity(
            id = UUID.randomUUID().toString(), setNum = setNum, url = clean, shop = shop
        )
        val link = base.copy(
            url = clean,
            price = offer.price,
            currency = offer.currency?.uppercase() ?: base.currency,
            inStock = offer.inStock,
            lastCheck = now, lastError = "", updatedAt = now
        )
        dao.upsertLinks(listOf(link))
        return link
    }

    /**
     * Lit une URL partagée. Ne persiste rien.
     * Si la lecture échoue, renvoie quand même les numéros de set devinés dans l'URL.
     */
    suspend fun inspect(url: String, extractNumbers: (String) -> List<String>): SharedLink {
        val shop = shopOf(url)
        return try {
            val offer = reader.read(url)
            // Dashes become spaces so slug words like "set-10305-name" split into separate
            // numbers.
            val guessed = extractNumbers(listOfNotNull(offer.name, url.replace('-', ' ')).joinToString(" "))
            SharedLink(url, shop, offer, guessed, null)
        } catch (e: Exception) {
            val guessed = extractNumbers(url.replace('-', ' ').replace('/', ' '))
            SharedLink(url, shop, null, guessed, e.shortMessage())
        }
    }

    /** Sets surveillés : wishlist + sets ayant des offres suivies. */
    suspend fun watchedSets(): List<String> {
        val wished = dao.activeCopies().filter { it.wishlist }.map { it.setNum }
        val tracked = dao.activeLinks().map { it.setNum }
        return (wished + tracked).distinct()
    }

    /** Contrôle tous les sets surveillés avec progression ; renvoie le nombre d'alertes. */
    suspend fun checkAll(onProgress: suspend (done: Int, total: Int) -> Unit = { _, _ -> }): Int =
        checkDue(maxAgeMs = 0L, shouldStop = { false }, onProgress = onProgress).alerts

    data class WatchRun(val alerts: Int, val remaining: Int)

    /** Surveillés pas consultés depuis [maxAgeMs] (jamais consultés d'abord). */
    suspend fun dueSets(maxAgeMs: Long): List<String> {
        val now = System.currentTimeMillis()
        return watchedSets()
            .map { it to prefs.getLong("attempt_$it", 0L) }
            .filter { now - it.second >= maxAgeMs }
            .sortedBy { it.second }
            .map { it.first }
    }

    /**
     * Contrôle les sets consultés il y a plus de [maxAgeMs] (0 = tous). Ne s'arrête qu'entre deux sets
     * ([shouldStop]). Les sets dont un lien a eu un échec passager sont réessayés une fois après 45 s.
     */
    suspend fun checkDue(
        maxAgeMs: Long,
        shouldStop: () -> Boolean,
        onProgress: suspend (done: Int, total: Int) -> Unit = { _, _ -> }
    ): WatchRun {
        val sets = dueSets(maxAgeMs)
        var alerts = 0
        var done = 0
        val retry = ArrayList<String>()
        for (set in sets) {
            if (shouldStop()) break
            onProgress(done, sets.size)
            // checkSet adds link ids here on transient failures. Clearing it before each set lets
            // a non-empty set after the call mark that set for the retry pass.
            transientIds.clear()
            // A failing set counts as 0 alerts and does not stop the loop.
            alerts += checkSetOrZero(set)
            if (transientIds.isNotEmpty()) retry += set
            // The attempt time is stored whether or not the check succeeded, so failing sets move
            // to the back of the queue in dueSets.
            prefs.edit().putLong("attempt_$set", System.currentTimeMillis()).apply()
            done++
        }
        // Seconde chance après un bref recul pour les échecs passagers.
        if (retry.isNotEmpty() && !shouldStop()) {
            delay(45_000)
            for (set in retry) {
                if (shouldStop()) break
                alerts += checkSetOrZero(set)
            }
        }
        // remaining counts due sets skipped because shouldStop ended the first loop. The retry
        // pass does not change it.
        return WatchRun(alerts, sets.size - done)
    }

    private val transientIds = Collections.synchronizedSet(HashSet<String>())

    /** [checkSet], with a failure counted as 0 alerts; a cancellation is passed on. */
    private suspend fun checkSetOrZero(set: String): Int = runCatching { checkSet(set) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(0)

    /**
     * Lecture d'offre selon le site : sites webFirst → WebView d'abord ; sinon HTTP d'abord puis
     * WebView si la lecture ne donne pas de prix. Un 404/410 n'est pas retenté en WebView.
     */
    private suspend fun readOffer(url: String, hint: String?): Offer {
        val webFirst = WebOfferReader.webFirst(url)
        if (webFirst) runCatching { web.read(url, hint) }.getOrNull()?.let { return it }
        val simple = runCatching { reader.read(url, hint) }
        // An HTTP result counts only with a positive price. A missing or zero price falls through
        // to the WebView.
        simple.getOrNull()?.takeIf { (it.price ?: 0.0) > 0.0 }?.let { return it }
        val simpleFailure = simple.exceptionOrNull()
        if (simpleFailure is CancellationException) throw simpleFailure
        // 404/410 : le lien est mort, aucune WebView ne le ressuscitera.
        if (simpleFailure is HttpException && (simpleFailure.code == 404 || simpleFailure.code == 410)) throw simpleFailure
        if (!webFirst) {
            runCatching { web.read(url, hint) }.getOrNull()?.let { return it }
        }
        if (simpleFailure != null) throw simpleFailure
        // Reached when HTTP returned an offer without price and the WebView gave nothing. checkSet
        // then rejects the offer with NoPriceException.
        return simple.getOrThrow()
    }

    /** Contrôle les offres d'un set, enregistre l'historique et émet les alertes ; renvoie le nombre d'alertes. */
    suspend fun checkSet(setNum: String, fetch: Boolean = true, regular: Map<String, Double> = emptyMap()): Int {
        val cfg = settings.current()
        val fx = FxConverter.parse(cfg.fxRates)
        fun chf(amount: Double, currency: String): Double? =
            fx.convert(Money(amount, currency.uppercase()), "CHF")?.amount
        // LEGO.com garanti pour les sets de la wishlist.
        if (dao.activeCopies().any { it.setNum == setNum && it.wishlist }) ensureLegoLink(setNum)
        var links = dao.activeLinks().filter { it.setNum == setNum }
        if (links.isEmpty()) return 0
        // History is loaded before this run's snapshots are inserted, so the 30-day and all-time
        // minimums exclude today's prices. Entries whose currency can't be converted to CHF are
        // dropped.
        val history = dao.snapshotsOf(setNum, "OFFER")
            .mapNotNull { s -> chf(s.amount, s.currency)?.let { s.date to it } }
        val now = System.currentTimeMillis()
        val restockedShops = ArrayList<String>()
        val proRegular = HashMap(regular)

        if (fetch) {
            links = links.map { link ->
                // Boutiques BrickLink : jamais lues automatiquement.
                if (manualOnly(link.url)) return@map link
                try {
                    val offer = readOffer(link.url, setNum.substringBefore('-'))
                    if ((offer.price ?: 0.0) <= 0.0) throw NoPriceException(resString(R.string.err_offer_no_price))
                    // Restock needs a stored inStock of false. An unknown (null) previous state
                    // never triggers it.
                    if (link.inStock == false && offer.inStock == true) restockedShops += link.shop
                    // A regular price read from the shop overrides any entry passed in [regular]
                    // for the same link id.
                    offer.regularPrice?.let { proRegular[link.id] = it }
                    // Succès : le compteur d'échecs repart de zéro.
                    prefs.edit().remove("fail_${link.id}").apply()
                    link.copy(
                        price = offer.price,
                        currency = offer.currency?.uppercase() ?: link.currency,
                        inStock = offer.inStock, lastCheck = now, lastError = "", updatedAt = now
                    )
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Page partie (404/410) = définitif : le lien est marqué comme disparu.
                    if (e is HttpException && (e.code == 404 || e.code == 410))
                        // Gone links are not added to transientIds and their fail counter is
                        // untouched. Their lastError keeps them out of snapshots and deal
                        // selection.
                        return@map link.copy(lastCheck = now, lastError = resString(R.string.err_offer_gone), updatedAt = now)
                    transientIds.add(link.id)
                    val fails = prefs.getInt("fail_${link.id}", 0) + 1
                    prefs.edit().putInt("fail_${link.id}", fails).apply()
                    // Erreur passagère : on garde le dernier prix sans erreur visible tant que l'échec
                    // n'a pas persisté (3 échecs et ≥ 3 j depuis le dernier contrôle réussi).
                    if (link.hasPrice && (fails < 3 || now - link.lastCheck < 3 * 24 * 3600 * 1000L))
                        link.copy(lastError = "")
                    else
                        link.copy(lastError = e.shortMessage(), updatedAt = now)
                }
            }
        }
        dao.upsertLinks(links)

        // Historique : une mesure par source toutes les 20 h au plus, sauf si le prix a changé.
        // + prix régulier annoncé en source distincte quand il dépasse le prix courant.
        val fresh = links
            .filter { it.hasPrice && it.lastError.isEmpty() && now - it.lastCheck < 2 * 60_000L }
        // fresh keeps only links whose lastCheck is within 2 minutes, so in practice those read
        // successfully in this call. With fetch = false, only links checked moments earlier
        // qualify.
        val toInsert = mutableListOf<PriceSnapshotEntity>()
        fresh.forEach {
            toInsert += PriceSnapshotEntity(0L, setNum, "OFFER", it.shop, it.price!!, it.currency, now)
        }
        fresh.forEach { link ->
            val regularChf = proRegular[link.id] ?: return@forEach
            // The regular price is only stored when it exceeds the current price by more than
            // 0.009.
            if (regularChf > link.price!! + 0.009) toInsert += PriceSnapshotEntity(
                0L, setNum, "OFFER_REGULAR", link.shop, regularChf, link.currency, now
            )
        }
        // A snapshot is kept when no earlier one exists for this kind and source, when 20 h
        // (72,000,000 ms) have passed, or when the amount moved by more than 0.009.
        val insertable = toInsert.filter { snap ->
            val last = dao.lastSnapshot(setNum, snap.kind, snap.source)
            last == null || snap.date - last.date >= 20 * 3_600_000L ||
                abs(last.amount - snap.amount) > 0.009
        }
        if (insertable.isNotEmpty()) dao.insertSnapshots(insertable)

        // Unknown stock (null) still competes. Only explicit out-of-stock links and prices that
        // can't be converted to CHF are excluded.
        val withPrice = links
            .filter { it.hasPrice && it.lastError.isEmpty() && it.inStock != false }
            .mapNotNull { link -> chf(link.price!!, link.currency)?.let { link to it } }
        val best = withPrice.minByOrNull { it.second }

        // 1) Passage en stock = toujours signalé
        var emitted = 0
        val name = setName(setNum)
        val shortNum = setNum.removeSuffix("-1")
        if (restockedShops.isNotEmpty()) {
            emit(
                AlertEntity(
                    setNum = setNum, type = "RESTOCK",
                    message = resString(R.string.alert_restock, name, shortNum, restockedShops.joinToString())
                )
            )
            emitted++
        }

        // Without an in-stock priced offer, only the restock alert can be sent.
        if (best == null) return emitted
        val (bestLink, bestChf) = best

        // 2) Bon plan : au moins une raison parmi les suivantes
        val pct = cfg.priceDropPercent.coerceIn(1, 90) / 100.0
        val reasons = mutableListOf<String>()
        // a) nettement sous LEGO.com (jamais comparé à soi-même)
        val lego = links.firstOrNull { it.shop == "LEGO.com" && it.hasPrice }
            ?.let { chf(it.price!!, it.currency) }
        if (lego != null && bestLink.shop != "LEGO.com" && bestChf <= lego * (1 - pct))
            // The percentage is truncated: 84 against 100 reports 16.
            reasons += resString(R.string.deal_vs_lego, ((1 - bestChf / lego) * 100).toInt(), "%.2f".format(lego))
        // b) nettement sous le plus bas des 30 derniers jours
        val old = 30 * 24 * 3600 * 1000L
        val min30 = history.filter { now - it.first <= old }.minOfOrNull { it.second }
        if (min30 != null && bestChf <= min30 * (1 - pct))
            reasons += resString(R.string.deal_vs_30d, ((1 - bestChf / min30) * 100).toInt(), "%.2f".format(min30))
        // c) sous le prix visé par l'utilisateur, & d) nouveau plus bas historique (≥ 3 relevés)
        dao.fieldValues(setNum).firstOrNull { it.field == "TARGET_PRICE" && it.source == "MANUAL" }
            ?.let { Money.parse(it.value) }
            ?.let { chf(it.amount, it.currency) }
            ?.let { if (bestChf <= it) reasons += resString(R.string.deal_target, "%.2f".format(it)) }
        val allTimeMin = history.minOfOrNull { it.second }
        // A new low needs at least 3 recorded prices and must undercut the minimum by more than
        // half a cent.
        if (allTimeMin != null && history.size >= 3 && bestChf < allTimeMin - 0.005)
            reasons += resString(R.string.deal_new_low)

        // Anti-bruit : la référence se réarme si le prix remonte de plus de 5 % ;
        // sinon une nouvelle alerte exige une baisse d'au moins 0.50.
        val dealKey = "deal_$setNum"
        // Example: the last deal alerted at 80.00. A best price above 84.00 clears the key, so the
        // next qualifying deal alerts at any amount. Otherwise a new alert needs a price under
        // 79.50. -1 means no previous alert.
        val historical = prefs.getFloat(dealKey, -1f).toDouble()
        if (historical > 0 && bestChf > historical * 1.05) prefs.edit().remove(dealKey).apply()
        val lastAmount = prefs.getFloat(dealKey, -1f).toDouble()
        val worthIt = reasons.isNotEmpty() && (lastAmount <= 0 || bestChf < lastAmount - 0.5)
        if (!worthIt) return emitted
        emit(
            AlertEntity(
                setNum = setNum, type = "DEAL",
                message = resString(R.string.alert_deal, name, shortNum, "%.2f".format(bestChf), bestLink.shop) +
                    " — " + reasons.joinToString(" · ")
            )
        )
        // Stored as a Float, so the reference can differ from bestChf by a small rounding amount.
        prefs.edit().putFloat(dealKey, bestChf.toFloat()).apply()
        return emitted + 1
    }

    private class NoPriceException(msg: String) : Exception(msg)

    private suspend fun emit(alert: AlertEntity) {
        dao.insertAlert(alert)
        notifier.notifyAlert(alert)
    }

    private suspend fun setName(setNum: String): String {
        val values = dao.fieldValues(setNum)
        fun pick(f: Field) =
            values.filter { it.field == f.name }
                .sortedBy { listOf("MANUAL", "LEGOCOM", "BRICKSET", "REBRICKABLE").indexOf(it.source).let { i -> if (i < 0) 9 else i } }
                .firstOrNull()?.value
        return pick(Field.NAME_FR) ?: pick(Field.NAME) ?: setNum
    }

    companion object {
        /**
         * Recherche rapide d'un set dans une boutique : gabarit d'URL de recherche quand le site
         * l'expose, page d'accueil sinon.
         */
        data class ShopSearch(
            val name: String, val template: String?, val home: String = "",
            /** Le gabarit attend le numéro de set nu à la place de "%25n". */
            val numberOnly: Boolean = false
        )

        val searchShops = listOf(
            ShopSearch("Galaxus", "https://www.galaxus.ch/fr/search?q=%s"),
            ShopSearch("Brack", "https://www.brack.ch/fr/search?query=%s"),
            ShopSearch("Toppreise", "https://www.toppreise.ch/produktsuche?q=%s"),
            ShopSearch("Manor", null, "https://www.manor.ch/fr"),
            ShopSearch("Smyths", "https://www.smythstoys.com/ch/de-ch/search/?text=%s"),
            ShopSearch("King Jouet", null, "https://www.king-jouet.ch/"),
            ShopSearch("Coop", "https://www.coop.ch/fr/search/?text=%s"),
            ShopSearch("Migros", "https://www.migros.ch/fr/search?query=%s"),
            ShopSearch("Interdiscount", "https://www.interdiscount.ch/fr/search?search=%s")
        )

        private val shopNames = mapOf(
            "galaxus" to "Galaxus", "digitec" to "Digitec",
            "brack" to "Brack", "lego" to "LEGO.com", "manor" to "Manor",
            "interdiscount" to "Interdiscount", "fnac" to "Fnac", "melectronics" to "melectronics",
            "microspot" to "Microspot", "migros" to "Migros", "coop" to "Coop",
            "franz-carl-weber" to "Franz Carl Weber", "toppreise" to "Toppreise",
            "jumbo" to "Jumbo", "alternate" to "Alternate", "amazon" to "Amazon",
            "smythstoys" to "Smyths", "conrad" to "Conrad", "bricklink" to "BrickLink",
            "king-jouet" to "King Jouet"
        )

        /**
         * Identifiant de boutique BrickLink tiré d'une saisie : lien store.bricklink.com/<id>,
         * lien store.asp?p=<id>, ou identifiant nu. Null sinon.
         */
        fun blStoreOf(input: String): String? {
            val t = input.trim()
            if (t.isEmpty()) return null
            Regex("store\\.bricklink\\.com/([^/?&#\\s]+)", RegexOption.IGNORE_CASE).find(t)
                ?.let { return it.groupValues[1] }
            Regex("bricklink\\.com/store\\.asp\\?(?:.*&)?p=([^&#\\s]+)", RegexOption.IGNORE_CASE).find(t)
                ?.let { return it.groupValues[1] }
            if (!t.contains("://") && !t.contains('/')) {
                // A bare id is accepted only without a scheme or slash, at 2 to 40 characters from
                // [A-Za-z0-9._-].
                return if (Regex("[A-Za-z0-9._-]{2,40}").matches(t)) t else null
            }
            return null
        }

        /** Libellé d'une boutique BrickLink ; [used] null = sans précision neuf/occasion. */
        fun blLabel(store: String, used: Boolean? = null): String {
            val suffix = when (used) {
                true -> " · occasion"
                false -> " · neuf"
                null -> ""
            }
            return "BL $store$suffix"
        }

        /** Recherche par numéro de set dans une boutique BrickLink. */
        fun blShop(store: String): ShopSearch {
            // URLEncoder encode l'espace en '+', il doit rester %20 dans le fragment.
            val query = URLEncoder.encode("{\"q\":\"%n\",\"sort\":0,\"pgSize\":100,\"showHomeItems\":0}", "UTF-8")
            // URLEncoder turns the "%n" placeholder into "%25n", which is why searchUrl replaces
            // "%25n" and not "%n". Spaces come out as '+' and are switched to %20. The store id is
            // appended as given.
            val template = "https://store.bricklink.com/" + store + "#/shop?o=" + query.replace("+", "%20")
            return ShopSearch(blLabel(store), template, numberOnly = true)
        }

        /** Liens de boutique BrickLink : jamais lus automatiquement. */
        fun manualOnly(url: String): Boolean =
            Regex("store\\.bricklink\\.com/", RegexOption.IGNORE_CASE).containsMatchIn(url)

        /**
         * "10305-1" gives "LEGO 10305".
         */
        fun searchQuery(setNum: String): String = "LEGO " + setNum.substringBefore('-')

        fun searchUrl(shop: ShopSearch, setNum: String): String =
            if (shop.numberOnly) {
                // numberOnly is only set by blShop, which always supplies a template.
                shop.template!!.replace("%25n", setNum.substringBefore('-'))
            } else {
                // Shops without a template fall back to their home page.
                shop.template?.replace("%s", URLEncoder.encode(searchQuery(setNum), "UTF-8")) ?: shop.home
            }

        fun isSearchPage(url: String): Boolean =
            Regex("(/search|/suche|/recherche|produktsuche|resultats)|[?&](q|query|text|search)=", RegexOption.IGNORE_CASE)
                .containsMatchIn(url)

        /** Nom de boutique lisible déduit de l'URL ("?" si l'hôte est illisible). */
        fun shopOf(url: String): String {
            if (manualOnly(url)) {
                blStoreOf(url)?.let { return blLabel(it) }
            }
            // An unparsable URL or one without a host yields "?".
            val host = runCatching { URI(url.trim()).host }.getOrNull()
                ?.removePrefix("www.")
                ?.lowercase()
                ?: return "?"
            // Takes the label just before the top-level domain: "shop.galaxus.ch" gives "galaxus".
            // A dotless host is kept whole.
            val base = host.substringBeforeLast('.').substringAfterLast('.')
            return shopNames[base] ?: base.replaceFirstChar { it.uppercase() }
        }

        /** Première URL http(s) d'un texte partagé, sans ponctuation finale. */
        fun extractUrl(text: String): String? =
            Regex("https?://\\S+").find(text)?.value?.trimEnd(')', '.', ',', '"', '\'')

        /**
         * The variant suffix is dropped: "10305-1" gives ".../product/10305".
         */
        fun legoUrl(setNum: String): String =
            "https://www.lego.com/fr-ch/product/" + setNum.substringBefore('-')
    }

}
