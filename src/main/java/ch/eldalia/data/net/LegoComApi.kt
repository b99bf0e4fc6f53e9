package ch.eldalia.data.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fiches produit LEGO depuis lego.com.
 *
 * La page produit expose un bloc JSON-LD « Product + Offers » : c'est la
 * source qu'on lit ici. On n'écrit RIEN en base depuis ce client.
 */
class LegoComApi(private val http: Http) {

    private val headers = mapOf(
        "User-Agent" to "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36",
        "Accept" to "text/html,application/xhtml+xml",
    )

    /**
     * Récupère la fiche (nom, pièces, prix, EOL) du set [setNum] via la page
     * produit lego.com. Null si la page est introuvable, retirée, ou si la
     * réponse ne correspond pas au set (anti-contresens). [locale] choisit le
     * site régional (`fr-ch`, `de-de`…) et la langue demandée.
     */
    suspend fun product(setNum: String, locale: String = "fr-ch"): LegoProduct? {
        val base = setNum.substringBefore('-')
        // Une variante (…-2) n'a pas de page : on ne sonde que la version -1.
        if (setNum.contains('-') && !setNum.endsWith("-1")) return null
        // Only digits reach the URL path, so "10497-1" probes /product/10497 and anything else is
        // refused before any request.
        if (!base.all { it.isDigit() }) return null
        val url = "https://www.lego.com/$locale/product/$base"
        // Builds an Accept-Language like "fr-CH,fr;q=0.9" from "fr-ch". A locale without '-' is
        // reused whole, so "fr" gives "fr-FR,fr;q=0.9".
        val lang = "${locale.substringBefore('-')}-${locale.substringAfter('-').uppercase()}"
        val acceptLang = "$lang,${locale.substringBefore('-')};q=0.9"
        val html = try {
            http.get(url, headers + ("Accept-Language" to acceptLang))
        } catch (e: HttpException) {
            // Page inexistante / retirée : on remonte « pas de fiche », pas
            // une erreur.
            if (e.code == 404 || e.code == 410) return null else throw e
        }
        // The page is checked against the digits-only base, not the full set number.
        return parse(html, base)
    }

    /** Sonde : requête réelle vers une page produit lego.com. */
    suspend fun ping() {
        http.get("https://www.lego.com/fr-ch/product/10497", headers)
    }

    /**
     * Extrait le nœud Product depuis le bloc JSON-LD « Product + Offers ».
     */
    internal fun parse(html: String, base: String): LegoProduct? {
        val blocks = Regex(
            "<script[^>]*type=\"application/ld\\+json\"[^>]*>(.*?)</script>",
            RegexOption.DOT_MATCHES_ALL,
        ).findAll(html)
        // Blocks that are not valid JSON are skipped, arrays are flattened, and the first node
        // typed Product wins.
        val product = blocks
            .mapNotNull { runCatching { json.parseToJsonElement(it.groupValues[1]) }.getOrNull() }
            .flatMap { if (it is kotlinx.serialization.json.JsonArray) it.asSequence() else sequenceOf(it) }
            .mapNotNull { it as? JsonObject }
            .firstOrNull { str(it, "@type") == "Product" }
            ?: return null

        // Anti-contresens : la page doit correspondre au set demandé.
        val productId = str(product, "productId") ?: str(product, "sku")
        // A missing id is accepted. Only an id that is present and differs rejects the page.
        if (productId != null && productId != base) return null

        // The offers field may hold a single object or an array. In an array only the first offer
        // is read.
        val offers = (product["offers"] as? kotlinx.serialization.json.JsonArray)
            ?.firstOrNull() as? JsonObject
            ?: product["offers"] as? JsonObject
        // « Ce qui est inclus » : texte riche extrait par regex car il n'est
        // pas dans le JSON-LD ; les échappements sont résolus via un décodage
        // JSON propre.
        val featuresRaw = Regex("\"featuresText\":\"((?:[^\"\\\\]|\\\\.)*)\"").find(html)
            ?.groupValues?.get(1)
            ?.let { runCatching { json.decodeFromString<String>("\"$it\"") }.getOrNull() }
        val includedText = featuresRaw?.let { htmlToText(it) }?.takeIf { it.isNotBlank() }
        return LegoProduct(
            productId = base,
            name = str(product, "name")?.let { htmlToText(it) },
            // Préfère « ce qui est inclus » au meta-description.
            description = includedText ?: str(product, "description")?.let { htmlToText(it) },
            price = offers?.get("price")?.jsonPrimitive?.let {
                // The price may come as a number or as a string with a decimal comma, so "12,99"
                // gives 12.99.
                it.doubleOrNull ?: it.contentOrNull?.replace(',', '.')?.toDoubleOrNull()
            },
            currency = offers?.let { str(it, "priceCurrency") },
            availability = offers?.let { str(it, "availability") }?.substringAfterLast('/'),
            pieces = (product["pieceCount"] as? JsonObject)
                ?.get("value")?.jsonPrimitive?.intOrNull,
            image = str(product, "image"),
        )
    }

    /**
     * Objects and arrays give null here instead of throwing, so a field of the wrong shape reads
     * as absent.
     */
    private fun str(obj: JsonObject, key: String): String? {
        return (obj[key] ?: return null).let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
    }

    /** Balises HTML réduites à un texte lisible (paragraphes et listes conservés). */
    private fun htmlToText(s: String): String = s
        .replace(Regex("(?i)<br\\s*/?>"), "\n")
        .replace(Regex("(?i)</p>\\s*"), "\n\n")
        .replace(Regex("(?i)<li[^>]*>"), "• ")
        .replace(Regex("(?i)</li>"), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ").replace("&amp;", "&").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
        .replace(Regex("[ \\t]+"), " ")
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}
