/*
 * Wraps the Brickset web service: each call builds a URL or form, fetches the key fresh from the
 * suspending apiKey provider, sends the request through Http and decodes the JSON reply. Set
 * queries go through getSets, which reports a failed status to StatusCenter and throws. Image and
 * instruction lookups return an empty list instead. Account calls use POST, and the hash returned
 * by login is what checkUserHash and setCollection take.
 */
package ch.eldalia.data.net

import ch.eldalia.data.status.Service
import ch.eldalia.data.status.StatusCenter
import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Client Brickset. La clé n'est accessible que via [apiKey].
 */
class BricksetApi(
    private val http: Http,
    private val status: StatusCenter,
    private val apiKey: suspend () -> String,
) {
    /**
     * Every endpoint path is appended to this base.
     */
    private val base = "https://brickset.com/api/v3.asmx"

    /**
     * UTF-8 URL-encoding keeps the key and the JSON params intact inside the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun getSets(params: String): List<BsSet> {
        // userHash is sent empty, so these queries run without a user account.
        val url = "$base/getSets?apiKey=${enc(apiKey())}&userHash=&params=${enc(params)}"
        val r = json.decodeFromString<BsSetsResponse>(http.get(url))
        // The error is recorded under the BRICKSET service before it is thrown, so the status
        // center sees it even if the caller catches it.
        if (r.status != "success") {
            val e = IOException("Brickset : ${r.message}")
            status.error(Service.BRICKSET, e)
            throw e
        }
        return r.sets
    }

    /** Recherche d'un set par son numéro (userHash vide). */
    suspend fun set(setNum: String): BsSet? =
        getSets("""{"setNumber":${JsonPrimitive(setNum)},"extendedData":1}""").firstOrNull()

    /** Page de sets des années demandées, triés par numéro. */
    suspend fun setsWithBarcodes(years: String, page: Int): List<BsSet> =
        getSets("""{"year":${JsonPrimitive(years)},"pageSize":$PAGE_SIZE,"pageNumber":$page,"orderBy":"Number"}""")

    /** Recherche libre. */
    suspend fun search(query: String): List<BsSet> =
        getSets("""{"query":${JsonPrimitive(query)},"pageSize":40}""")

    /**
     * A non-success status gives an empty list and, unlike getSets, nothing is reported.
     */
    suspend fun additionalImages(setId: Int): List<BsImage> {
        val url = "$base/getAdditionalImages?apiKey=${enc(apiKey())}&setID=$setId"
        val r = json.decodeFromString<BsImagesResponse>(http.get(url))
        return if (r.status == "success") r.additionalImages else emptyList()
    }

    /** Manuels de montage, via getInstructions2. */
    suspend fun instructions(setNum: String): List<BsInstruction> {
        val url = "$base/getInstructions2?apiKey=${enc(apiKey())}&setNumber=${enc(setNum)}"
        val r = json.decodeFromString<BsInstructionsResponse>(http.get(url))
        // Only instructions with a non-blank URL are kept.
        return if (r.status == "success") r.instructions.filter { it.URL.isNotBlank() } else emptyList()
    }

    /** Connexion compte Brickset : POST, on récolte le hash. */
    suspend fun login(username: String, password: String): String {
        val raw = http.post(
            "$base/login",
            mapOf("apiKey" to apiKey(), "username" to username, "password" to password),
        )
        val r = json.decodeFromString<BsStatus>(raw)
        // A success reply without a hash still throws, and a missing message falls back to the
        // default text.
        if (r.status == "success" && !r.hash.isNullOrBlank()) return r.hash
        throw IOException("Brickset : ${r.message ?: "connexion refusée"}")
    }

    /** Vérifie qu'un hash mis en cache est encore valide. */
    suspend fun checkUserHash(userHash: String): Boolean {
        // Any non-success status counts as an invalid hash rather than an error.
        val raw = http.post("$base/checkUserHash", mapOf("apiKey" to apiKey(), "userHash" to userHash))
        return json.decodeFromString<BsStatus>(raw).status == "success"
    }

    /** Écriture de collection via setCollection (POST apiKey, userHash, SetID, params). */
    suspend fun setCollection(userHash: String, setId: Int, qtyOwned: Int, want: Boolean) {
        // own follows the quantity, which is clamped to 0..999: qtyOwned 3 gives own 1 and qty 3,
        // -2 gives own 0 and qty 0, and 1500 gives own 1 and qty 999.
        val params = """{"own":${if (qtyOwned > 0) 1 else 0},"qtyOwned":${qtyOwned.coerceIn(0, 999)},"want":${if (want) 1 else 0}}"""
        val raw = http.post(
            "$base/setCollection",
            mapOf("apiKey" to apiKey(), "userHash" to userHash, "SetID" to setId.toString(), "params" to params),
        )
        val r = json.decodeFromString<BsStatus>(raw)
        // A null message becomes an empty one.
        if (r.status != "success") throw BsCollectionError(r.message ?: "")
    }

    /**
     * The raw body is only searched for "success" and is not decoded.
     */
    suspend fun checkKey(): Boolean = http.get("$base/checkKey?apiKey=${enc(apiKey())}")
        .contains("success")

    /**
     * The defaults let replies that omit fields still decode.
     */
    @Serializable private data class BsStatus(val status: String = "", val message: String? = null, val hash: String? = null)

    companion object { const val PAGE_SIZE = 500 }
}
