/*
 * Fetches sold-price guides, placed orders and order items from the BrickLink store API, and
 * checks the connection. Every request is a GET signed with a fresh OAuth 1.0 HMAC-SHA1 header,
 * using credentials fetched again on each call. The signature is computed over the bare URL plus
 * the query parameters, while the request URL carries the same parameters, encoded the same way.
 * Each JSON response passes through checkMeta before its data is returned, so failures are
 * reported to StatusCenter and then thrown.
 */
package ch.eldalia.data.net

import android.util.Base64

import ch.eldalia.data.status.Health
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.StatusCenter

import java.io.IOException
import java.net.URLEncoder
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Client BrickLink Store API (v1), authentification OAuth 1.0 HMAC-SHA1.
 */
class BrickLinkApi(
    private val http: Http,
    private val status: StatusCenter,
    private val credentials: suspend () -> BlCredentials,
) {
    private val base = "https://api.bricklink.com/api/store/v1"
    /**
     * Source of the per-request nonce bytes.
     */
    private val random = SecureRandom()

    /** Percent-encoding OAuth1 (RFC 3986). */
    private fun pct(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    private suspend fun authHeader(method: String, url: String, query: Map<String, String>): String {
        val c = credentials()
        // 16 random bytes become 32 lowercase hex characters, e.g. byte 0x0a gives "0a".
        val nonce = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // Sorted, so the header lists the OAuth parameters in key order.
        val oauth = sortedMapOf(
            "oauth_consumer_key" to c.consumerKey,
            "oauth_token" to c.token,
            "oauth_signature_method" to "HMAC-SHA1",
            "oauth_timestamp" to (System.currentTimeMillis() / 1000L).toString(),
            "oauth_nonce" to nonce,
            "oauth_version" to "1.0",
        )
        // OAuth and query parameters are merged and sorted by key for the signature base; a query
        // key equal to an OAuth key would replace it.
        val all = (oauth + query).toSortedMap()
        val paramString = all.entries.joinToString("&") { "${pct(it.key)}=${pct(it.value)}" }
        // The parameter string is encoded a second time here, so a space becomes %20 and then
        // %2520.
        val baseString = "${method.uppercase()}&${pct(url)}&${pct(paramString)}"
        // Signing key is both secrets, each encoded and joined by "&".
        val key = "${pct(c.consumerSecret)}&${pct(c.tokenSecret)}"
        val mac = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        }
        // NO_WRAP keeps the Base64 signature on one line, as a header value must be.
        val signature = Base64.encodeToString(mac.doFinal(baseString.toByteArray()), Base64.NO_WRAP)
        // Only the OAuth parameters and the signature go into the header; query parameters travel
        // in the URL.
        val header = (oauth + ("oauth_signature" to signature))
            .entries.joinToString(", ") { "${it.key}=\"${pct(it.value)}\"" }
        return "OAuth realm=\"\", $header"
    }

    private fun checkMeta(meta: BlMeta) {
        if (meta.code == 200) return
        // Missing message or description become empty; if both are missing, the report falls back
        // to "code N".
        val detail = "${meta.message ?: ""} ${meta.description ?: ""}".trim()
        val err = IOException("BrickLink : $detail")
        // Signalé au centre d'état, puis levé.
        if (detail.contains("TOKEN_IP", true) || detail.contains("IP address", true)) {
            status.problem(Service.BRICKLINK, Health.ERROR, status.ipMessage())
        } else if (meta.code == 404) {
            return // 404 : ni signalé ni levé
        } else {
            status.problem(Service.BRICKLINK, Health.ERROR, detail.ifBlank { "code ${meta.code}" })
        }
        throw err
    }

    /**
     * Prix des ventes (guide « sold ») en région Europe.
     */
    suspend fun soldPrice(setNum: String, newOrUsed: String, currency: String): BlPriceGuide? {
        // The same URL without the query is used for the signature base, so the two must match
        // exactly.
        val url = "$base/items/SET/$setNum/price"
        val query = mapOf(
            "guide_type" to "sold", "new_or_used" to newOrUsed,
            "region" to "europe", "currency_code" to currency,
        )
        // Query built with the same pct encoding as the signature, so the server can rebuild the
        // same base string.
        val full = url + "?" + query.entries.joinToString("&") { "${pct(it.key)}=${pct(it.value)}" }
        val body = http.get(full, mapOf("Authorization" to authHeader("GET", url, query)))
        val r = json.decodeFromString(BlPriceResponse.serializer(), body)
        checkMeta(r.meta)
        return r.data
    }

    /** Commandes placées (achats). */
    suspend fun ordersPlaced(): List<BlOrder> {
        val url = "$base/orders"
        val query = mapOf("direction" to "out")
        val full = url + "?" + query.entries.joinToString("&") { "${pct(it.key)}=${pct(it.value)}" }
        val body = http.get(full, mapOf("Authorization" to authHeader("GET", url, query)))
        val r = json.decodeFromString(BlOrdersResponse.serializer(), body)
        checkMeta(r.meta)
        return r.data
    }

    /**
     * Lists the items of one order.
     */
    suspend fun orderItems(orderId: Long): List<BlOrderItem> {
        val url = "$base/orders/$orderId/items"
        val body = http.get(url, mapOf("Authorization" to authHeader("GET", url, emptyMap())))
        val r = json.decodeFromString(BlOrderItemsResponse.serializer(), body)
        checkMeta(r.meta)
        // Data arrives as a list of lists and is flattened into one list.
        return r.data.flatten()
    }

    /** Test de connexion. */
    suspend fun ping() {
        // A fixed catalogue item gives a small authenticated request; only meta is decoded, so
        // returning without an exception means success.
        val url = "$base/items/SET/10179-1"
        val body = http.get(url, mapOf("Authorization" to authHeader("GET", url, emptyMap())))
        checkMeta(json.decodeFromString(BlMetaOnly.serializer(), body).meta)
    }
}
