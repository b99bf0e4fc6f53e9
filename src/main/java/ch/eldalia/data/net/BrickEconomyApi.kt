package ch.eldalia.data.net

import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client BrickEconomy.
 *
 * La clé d'accès (`x-apikey`) est FOURNIE PAR L'APPELANT via un lambda suspend.
 *
 * Client SOUPLE : chaque élément est parsé indépendamment, un échec ne perd que
 * cet élément, sauf pour la collection où un élément indécodable est une erreur.
 */
class BrickEconomyApi(
    private val http: Http,
    private val apiKey: suspend () -> String,
) {
    private val base = "https://www.brickeconomy.com/api/v1"

    /**
     * The headers are rebuilt on every request, so the key lambda runs each time.
     */
    private suspend fun headers() = mapOf(
        "x-apikey" to apiKey(),
        "Accept" to "application/json",
        "User-Agent" to "Eldalia/1.0 (Android)",
    )

    /** Enveloppe : si la réponse est un objet avec `data`, on déballe ; sinon on la garde telle quelle. */
    private fun data(text: String): JsonElement = json
        .parseToJsonElement(text)
        .let { (it as? JsonObject)?.get("data") ?: it }

    suspend fun usage(): String = http.get("$base/usage", headers())

    /**
     * Any failure, including a network error, a non-object payload or a non-numeric count, yields
     * null instead of throwing.
     */
    suspend fun remaining(): Int? = runCatching {
        ((data(usage()) as JsonObject)["remaining"] as? JsonPrimitive)?.content?.toIntOrNull()
    }.getOrNull()

    /**
     * Fiche d'un set connu de BrickEconomy. null si le set lui est inconnu (payload
     * « vide ») ou si l'objet est indécodable.
     */
    suspend fun set(setNum: String, currency: String): BeSet? {
        val e = data(
            http.get("$base/set/$setNum?currency=$currency", headers()),
        ) as? JsonObject ?: return null
        val decoded = runCatching { json.decodeFromJsonElement(BeSet.serializer(), e) }
            .getOrNull() ?: return null
        // An unknown set comes back as an empty payload that still decodes, so a result with a
        // blank set number and no name is treated as unknown and returned as null.
        return decoded.takeIf { it.set_number.isNotBlank() || it.name != null }
    }

    /**
     * Barcode → liste de sets. Seuls les chiffres du code sont envoyés ; les sets
     * indécodables ou sans numéro sont ignorés.
     */
    @Throws(IOException::class)
    suspend fun searchBarcode(code: String): List<BeSearchSet> {
        // For example, "5702-0174 12" is sent as "5702017412".
        val digits = code.filter(Char::isDigit)
        val root = data(
            http.get(
                "$base/search/sets?barcode=$digits",
                headers(),
                false,
            ),
        ) as? JsonObject ?: return emptyList()
        val sets = root["sets"] as? JsonArray ?: return emptyList()
        return sets.mapNotNull { el ->
            runCatching { json.decodeFromJsonElement(BeSearchSet.serializer(), el) }.getOrNull()
        }.filter { it.set_number.isNotBlank() }
    }

    /** Collection de l'utilisateur. */
    suspend fun collectionSets(currency: String): BeCollection {
        val text = http.get("$base/collection/sets?currency=$currency", headers())
        val el = data(text)
        val obj = el as? JsonObject
        val sets = when {
            // A null `data` means an empty collection, and a bare array is taken as the list of
            // sets itself.
            el is JsonNull -> JsonArray(emptyList())
            el is JsonArray -> el
            // Any other non-object payload is an error; only the first 120 characters of the body
            // are kept.
            obj == null -> throw BeBadResponse(text.take(120))
            else -> when (val found = obj["sets"] ?: obj["items"]) {
                null, is JsonNull -> JsonArray(emptyList())
                is JsonArray -> found
                else -> throw BeBadResponse(text.take(120))
            }
        }
        // Unlike search, a single entry that fails to decode fails the whole collection with
        // BeBadResponse instead of being skipped.
        val items = sets.map { entry ->
            runCatching { json.decodeFromJsonElement(BeCollectionItem.serializer(), entry) }
                .getOrNull() ?: throw BeBadResponse(entry.toString().take(120))
        }
        // Monnaie renvoyée par le serveur si c'est un code de 3 lettres, sinon celle demandée.
        val serverCurrency =
            (obj?.get("currency") as? JsonPrimitive)?.content?.takeIf { it.length == 3 }
        return BeCollection(items, serverCurrency ?: currency)
    }

    /** Écriture. 403 = écriture API désactivée sur le compte. */
    suspend fun addToCollection(
        setNum: String,
        condition: String,
        paid: Double?,
        currency: String?,
        acquired: String?,
        notes: String?,
    ): List<Long> {
        val body = buildJsonObject {
            put("set_number", setNum)
            put("quantity", 1)
            put("condition", condition)
            // The price and its currency are sent together or not at all; a price without a
            // currency is dropped.
            if (paid != null && currency != null) {
                put("paid_price", paid)
                put("currency", currency)
            }
            if (acquired != null) put("acquired_date", acquired)
            // Blank notes are omitted; otherwise angle brackets are removed and the text is cut to
            // 250 characters.
            if (!notes.isNullOrBlank()) put("notes", notes.replace(Regex("[<>]"), "").take(250))
        }
        val text = write("$base/collection/sets/add", body)
        // A missing `item_ids` gives an empty list, and non-numeric ids are dropped.
        val ids = (data(text) as? JsonObject)?.get("item_ids") as? JsonArray ?: return emptyList()
        return ids.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }
    }

    suspend fun removeFromCollection(setNum: String, itemId: Long) {
        write("$base/collection/sets/remove", buildJsonObject {
            put("set_number", setNum)
            put("item_id", itemId)
        })
    }

    /** Wanted List : numéros des sets. */
    suspend fun wantedSets(): List<String> {
        val root = data(
            http.get("$base/wanted/sets", headers()),
        ) as? JsonObject ?: throw BeBadResponse()
        // A missing `sets` array is an error, but entries without a set number are skipped.
        return (root["sets"] as? JsonArray ?: throw BeBadResponse())
            .mapNotNull { ((it as? JsonObject)?.get("set_number") as? JsonPrimitive)?.content }
            .filter(String::isNotBlank)
    }

    suspend fun wantedAdd(setNum: String): String = write(
        "$base/wanted/sets/add",
        buildJsonObject { put("set_number", setNum) },
    )

    suspend fun wantedRemove(setNum: String): String = write(
        "$base/wanted/sets/remove",
        buildJsonObject { put("set_number", setNum) },
    )

    private suspend fun write(url: String, body: JsonObject): String = try {
        http.postJson(url, body.toString(), headers())
    } catch (e: HttpException) {
        // Only 403 becomes BeWriteDisabled; every other HTTP error is rethrown unchanged.
        if (e.code == 403) throw BeWriteDisabled() else throw e
    }
}

/** True si **BrickEconomy** répond une erreur 400–404 signalant un objet inconnu (`UnknownObject` ou 404). */
fun Throwable.isBeUnknown(): Boolean =
    this is HttpException && code in 400..404 && (message.orEmpty().contains("UnknownObject") || code == 404)

/** True si **BrickEconomy** refuse pour quota dépassé (HTTP 429 `QuotaExceeded`). */
fun Throwable.isBeQuota(): Boolean =
    this is HttpException && code == 429 && message.orEmpty().contains("QuotaExceeded")
