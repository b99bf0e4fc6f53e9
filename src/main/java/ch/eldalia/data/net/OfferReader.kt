package ch.eldalia.data.net

import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Relève un prix/statut depuis l'URL d'un produit, à partir du balisage schema.org
 * `Product` (JSON-LD) de la page, avec repli sur ses balises `<meta>`.
 *
 * Pas de balisage propre à un site : ce sont les clés du standard schema.org qui sont lues.
 */
class OfferReader(private val http: Http) {

    private val headers = mapOf(
        "User-Agent" to "Mozilla/5.0 (Linux; Android 14; SM-F956B) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36",
        "Accept" to "text/html,application/xhtml+xml",
        "Accept-Language" to "fr-CH,fr;q=0.9,de-CH;q=0.8,en;q=0.6",
    )

    /** Dernier relevé (prévu) par hôte, en ms. */
    private val lastByHost = HashMap<String, Long>()
    private val paceLock = Mutex()

    /**
     * Lit l'offre d'une URL. [hint], si fourni, évite de prendre le mauvais produit d'une
     * page qui en publie plusieurs.
     */
    suspend fun read(url: String, hint: String? = null): Offer {
        pace(url)
        val html = http.get(url, headers)
        return parse(html, hint)
    }

    /**
     * Espace de 5 à 8 s au moins deux requêtes vers un même hôte.
     * Les hôtes lego.com échappent à l'attente.
     */
    suspend fun pace(url: String) {
        val host = runCatching { URI(url).host }.getOrNull()?.removePrefix("www.") ?: return
        // Any host whose name ends with this text skips the wait.
        if (host.endsWith("lego.com")) return
        // Only the bookkeeping is locked. The delay runs outside it, so waiting on one host never
        // holds up another.
        val wait = paceLock.withLock {
            val now = System.currentTimeMillis()
            // The stored value is the slot reserved for this call, not the time it ran. Concurrent
            // callers to one host therefore queue one behind another. For example, last=16_000,
            // now=12_000 and random=1_000 give due=22_000, so the call waits 10_000 and stores
            // 22_000.
            val due = (lastByHost[host] ?: 0L) + 5_000 + (0..3_000).random()
            val w = (due - now).coerceAtLeast(0)
            lastByHost[host] = now + w
            w
        }
        if (wait > 0) delay(wait)
    }

    fun parse(html: String, hint: String? = null): Offer {
        // Les blocs <script type="application/ld+json"> qui se lisent comme du JSON.
        val blocks = Regex("""<script[^>]*type=["']application/ld\+json["'][^>]*>(.*?)</script>""",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .findAll(html)
            .mapNotNull { runCatching { json.parseToJsonElement(it.groupValues[1].trim()) }.getOrNull() }

        // Tous les `Product` présents (tableaux et @graph compris).
        val products = blocks.flatMap { flatten(it) }.filter { o ->
            type(o).any { t -> t.equals("Product", true) || t.equals("ProductGroup", true) }
        }.toList()

        // S'il y a un indice, plusieurs produits, et qu'aucun ne le porte, on les jette plutôt
        // que de prendre par erreur le mauvais prix. Sinon ceux qui le portent passent en premier.
        val candidate = when {
            hint.isNullOrBlank() -> products
            // A lone product is kept even if it does not carry the hint, because only a choice
            // among several is risky.
            products.size > 1 && products.none { matchesHint(it, hint) } -> emptyList()
            else -> products.sortedBy { !matchesHint(it, hint) }
        }

        // Products are tried in order, so a hinted product with no usable offer gives way to the
        // next one.
        for (p in candidate) {
            // The lowest positive price among all offers wins. "lowPrice" stands in when "price"
            // is absent or unusable.
            val offer = p["offers"]?.let { flatten(it).toList() }.orEmpty()
                .mapNotNull { o -> (num(o, "price") ?: num(o, "lowPrice"))?.let { o to it } }
                .minByOrNull { it.second } ?: continue
            val (o, price) = offer
            val regular = o["priceSpecification"]?.let { flatten(it) }
                ?.firstOrNull {
                    val tag = str(it, "priceType")
                    tag != null && Regex("strikethrough|listprice|srp|msrp", RegexOption.IGNORE_CASE).containsMatchIn(tag)
                }?.let { num(it, "price") }?.takeIf { it > price + 0.009 } // surplus dérisoire = même prix, écrit différemment, pas une vraie réduction
            return Offer(str(p, "name"), price, str(o, "priceCurrency"), availability(str(o, "availability")), regular)
        }

        // Rien d'exploitable n'a été compris, mais la page porte parfois son prix dans les
        // balises `<meta>`.
        fun meta(p: String) = Regex("""<meta[^>]+(?:property|name|itemprop)=["']$p["'][^>]+content=["']([^"']+)["']""",
            RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
            ?: Regex("""<meta[^>]+content=["']([^"']+)["'][^>]+(?:property|name|itemprop)=["']$p["']""",
                RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)
        val price = meta("product:price:amount") ?: meta("og:price:amount") ?: meta("price")
        val metaPrice = price?.let(::toPriceOrNull)
        if (metaPrice != null) {
            val regular = (meta("product:original_price:amount") ?: meta("og:price:standard_amount"))
                ?.let(::toPriceOrNull)?.takeIf { it > metaPrice + 0.009 }
            return Offer(meta("og:title"), metaPrice,
                meta("product:price:currency") ?: meta("og:price:currency") ?: meta("priceCurrency"),
                availability(meta("product:availability") ?: meta("og:availability")), regular)
        }
        // With no price found, only the page title is returned.
        return Offer(meta("og:title"), null, null, null)
    }

    private fun matchesHint(p: JsonObject, hint: String) =
        listOf("name", "sku", "mpn", "productID", "model").any { str(p, it)?.contains(hint) == true }

    /** schema.org livre la dispo comme URI (`https://schema.org/InStock`) : on la réduit au mot. */
    private fun availability(a: String?): Boolean? {
        // This covers both the full URI and a bare word such as "InStock".
        val s = a?.substringAfterLast('/')?.lowercase() ?: return null
        return when {
            "instock" in s || "in stock" == s || "limitedavailability" in s || "onlineonly" in s -> true
            "outofstock" in s || "soldout" in s || "discontinued" in s ||
                "out of stock" == s || "preorder" in s || "backorder" in s -> false
            else -> null
        }
    }

    /** Déplie un élément en tous les éléments-objets qu'il contient (@graph, tableaux, imbriqués). */
    private fun flatten(e: JsonElement): Sequence<JsonObject> = when (e) {
        is JsonArray -> e.asSequence().flatMap { flatten(it) }
        is JsonObject -> {
            val g = e["@graph"]
            // Children of @graph come before the object that holds them.
            if (g != null) flatten(g) + sequenceOf(e) else sequenceOf(e)
        }
        else -> emptySequence()
    }

    private fun type(o: JsonObject): List<String> = when (val t = o["@type"]) {
        is JsonArray -> t.mapNotNull { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
        null -> emptyList()
        else -> listOfNotNull(runCatching { t.jsonPrimitive.contentOrNull }.getOrNull())
    }

    private fun str(o: JsonObject, k: String): String? =
        runCatching { o[k]?.jsonPrimitive?.contentOrNull }.getOrNull()

    /** The price may be a number (6.95) or a number in text; both are handled. */
    private fun num(o: JsonObject, k: String): Double? {
        val v = runCatching { o[k]?.jsonPrimitive }.getOrNull() ?: return null
        // A zero or negative value counts as no price, so such an offer is skipped.
        return (v.doubleOrNull ?: v.contentOrNull?.let(::toPriceOrNull)).takeIf { it != null && it > 0 }
    }

    /** Extrait un prix d'un texte, tirets retirés. */
    fun priceOf(text: String?): Double? = text?.replace("[–-]".toRegex(), "")?.let(::toPriceOrNull)

    private fun toPriceOrNull(raw: String): Double? {
        // For example, "1'299,90" becomes "1299.90", and "1,299.90" becomes "1.299.90" before the
        // dot rule below yields 1299.9.
        val cleaned = raw.replace("'", "").replace("’", "").replace(" ", "").replace(",", ".")
        val num = Regex("[^0-9.]").replace(cleaned, "")
        // Plusieurs points = séparateur de milliers privé de celui des décimales (`1.304.69` → `1304.69`).
        val tidy = if (num.count { it == '.' } > 1) num.substringBeforeLast('.').replace(".", "") + "." + num.substringAfterLast('.') else num
        // Zero is rejected like unreadable text.
        return tidy.toDoubleOrNull()?.takeIf { it > 0 }
    }
}
