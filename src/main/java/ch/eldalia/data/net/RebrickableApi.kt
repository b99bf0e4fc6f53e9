package ch.eldalia.data.net

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client Rebrickable v3. Deux niveaux d'appel :
 *  - **clé applicative** (Authorization: key <app-key>) : métadonnées LEGO (thèmes, sets,
 *    inventaires, couleurs) + validation de clé ;
 *  - **jeton utilisateur** (retour du login, param `token`) : les listes de **sets**
 *    (`…/users/{token}/setlists/`) et de **pièces** (`…/users/{token}/partlists/`).
 */
class RebrickableApi(private val http: Http, private val apiKey: suspend () -> String) {

    private val base = "https://rebrickable.com/api/v3"

    /**
     * apiKey() runs on every request, so a changed key applies from the next call on.
     */
    private suspend fun headers(): Map<String, String> = mapOf(
        "Authorization" to "key ${apiKey()}",
        "Accept" to "application/json",
    )

    /**
     * Escapes tokens, set and part numbers so a '/', '?' or '&' in them cannot change the path or
     * query.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Inline and reified so the type T is known when decoding the JSON.
     */
    private suspend inline fun <reified T> get(url: String): T = json.decodeFromString(http.get(url, headers()))

    /** GET paginé : suit `next` jusqu'à épuisement. */
    private suspend inline fun <reified T> getAll(firstUrl: String): List<T> {
        val out = ArrayList<T>()
        var url: String? = firstUrl
        // Follows the server's absolute `next` URL until it is null. A single empty page yields an
        // empty list.
        while (url != null) {
            val page: RbPage<T> = get(url)
            out += page.results
            url = page.next
        }
        return out
    }

    // --- Vérification des clés ---

    suspend fun ping() {
        // Only the call matters and the body is ignored. page_size=1 keeps the response to one
        // color.
        http.get("$base/lego/colors/?page_size=1", headers())
    }

    /** Vérifie le jeton utilisateur. */
    suspend fun profile(token: String) {
        // The profile body is not read. Only the call with this token matters.
        http.get("$base/users/${enc(token)}/profile/", headers())
    }

    // --- Catalogue LEGO (clé applicative) ---

    suspend fun set(setNum: String): RbSet = get("$base/lego/sets/${enc(setNum)}/")

    suspend fun theme(id: Int): RbTheme = get("$base/lego/themes/$id/")

    /** Recherche de sets par nom. */
    suspend fun searchSets(query: String): List<RbSet> =
        get<RbPage<RbSet>>("$base/lego/sets/?search=${enc(query)}&page_size=40&ordering=-year").results

    /** Inventaire du set : pièces + pièces internes des minifigs. */
    suspend fun inventory(setNum: String): List<RbInventoryPart> =
        getAll("$base/lego/sets/${enc(setNum)}/parts/?page_size=1000&inc_part_details=1&inc_minifig_parts=1")

    /** Minifigs du set. */
    suspend fun minifigs(setNum: String): List<RbInventoryMinifig> =
        getAll("$base/lego/sets/${enc(setNum)}/minifigs/?page_size=1000")

    /** Palette des couleurs Rebrickable. */
    suspend fun colors(): List<RbColor> = getAll("$base/lego/colors/?page_size=1000")

    // --- Catalogue pièces ---

    /**
     * Détail d'une pièce : d'abord par part_num Rebrickable ; en cas d'échec, recherche
     * par bricklink_id (id de catalogue BrickLink) et renvoie le premier résultat.
     */
    suspend fun findPart(number: String): RbPart? = runCatching {
        // Any failure of this lookup, not only an unknown number, falls through to the BrickLink
        // search.
        get<RbPart>("$base/lego/parts/${enc(number)}/?inc_part_details=1")
    }.getOrElse {
        // An exception here propagates. The result is null only when the search finds nothing.
        get<RbPage<RbPart>>("$base/lego/parts/?bricklink_id=${enc(number)}&inc_part_details=1").results.firstOrNull()
    }

    /** Couleurs où la pièce existe. */
    suspend fun partColors(partNum: String): List<RbPartColor> =
        getAll("$base/lego/parts/${enc(partNum)}/colors/?page_size=1000")

    // --- Jeton utilisateur (login) ---

    /** Échange nom d'utilisateur + mot de passe contre un `user_token`. */
    suspend fun userToken(username: String, password: String): String =
        json.decodeFromString<RbToken>(
            http.post("$base/users/_token/", mapOf("username" to username, "password" to password), headers())
        ).userToken

    // --- Listes de sets ---

    suspend fun setLists(token: String): List<RbSetList> =
        getAll("$base/users/${enc(token)}/setlists/?page_size=1000")

    /**
     * The response is decoded as the newly created list.
     */
    suspend fun createSetList(token: String, name: String): RbSetList =
        json.decodeFromString(http.post("$base/users/${enc(token)}/setlists/", mapOf("name" to name), headers()))

    suspend fun setListSets(token: String, listId: Int): List<RbUserSet> =
        getAll("$base/users/${enc(token)}/setlists/$listId/sets/?page_size=1000")

    suspend fun addSetToList(token: String, listId: Int, setNum: String, quantity: Int) {
        // Body values are strings, so numbers are sent as text.
        http.post("$base/users/${enc(token)}/setlists/$listId/sets/",
            mapOf("set_num" to setNum, "quantity" to quantity.toString()), headers())
    }

    suspend fun updateSetInList(token: String, listId: Int, setNum: String, quantity: Int) {
        http.put("$base/users/${enc(token)}/setlists/$listId/sets/${enc(setNum)}/",
            mapOf("quantity" to quantity.toString()), headers())
    }

    suspend fun deleteSetFromList(token: String, listId: Int, setNum: String) {
        http.delete("$base/users/${enc(token)}/setlists/$listId/sets/${enc(setNum)}/", headers())
    }

    // --- Listes de pièces ---

    suspend fun partLists(token: String): List<RbPartList> =
        getAll("$base/users/${enc(token)}/partlists/?page_size=1000")

    suspend fun createPartList(token: String, name: String): RbPartList =
        json.decodeFromString(http.post("$base/users/${enc(token)}/partlists/", mapOf("name" to name), headers()))

    /** Pièces d'une liste, avec détails de pièce. */
    suspend fun partListParts(token: String, listId: Int): List<RbListPart> =
        getAll("$base/users/${enc(token)}/partlists/$listId/parts/?page_size=1000&inc_part_details=1")

    suspend fun addPartToList(token: String, listId: Int, partNum: String, colorId: Int, quantity: Int) {
        http.post(
            "$base/users/${enc(token)}/partlists/$listId/parts/",
            mapOf("part_num" to partNum, "color_id" to colorId.toString(), "quantity" to quantity.toString()),
            headers(),
        )
    }

    suspend fun updatePartInList(token: String, listId: Int, partNum: String, colorId: Int, quantity: Int) {
        // A list entry is keyed by part number plus color, so the same part in two colors forms
        // two entries.
        http.put(
            "$base/users/${enc(token)}/partlists/$listId/parts/${enc(partNum)}/$colorId/",
            mapOf("quantity" to quantity.toString()),
            headers(),
        )
    }

    suspend fun deletePartFromList(token: String, listId: Int, partNum: String, colorId: Int) {
        http.delete("$base/users/${enc(token)}/partlists/$listId/parts/${enc(partNum)}/$colorId/", headers())
    }
}

/**
 * The BrickLink entry for a part is an array of IDs; only the first is used, and null is returned
 * if it is missing or not an array.
 */
fun brickLinkId(part: RbPart): String? =
    (part.externalIds?.get("BrickLink") as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull

fun brickLinkId(color: RbColor): Int? {
    // For colours, the BrickLink entry is an object whose "ext_ids" array holds integer IDs.
    val bl = color.externalIds?.get("BrickLink") as? JsonObject ?: return null
    return (bl["ext_ids"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.intOrNull
}
