package ch.eldalia.data.net

import kotlinx.serialization.decodeFromString

// Recherche de produit par code-barres (UPC/EAN) via UPCitemdb (offre d'essai, sans clé).
class UpcItemDbApi(private val http: Http) {

    // Ne garde que les chiffres du code ; liste vide si la réponse n'est pas "OK".
    suspend fun lookup(code: String): List<UpcItem> {
        // Spaces or dashes in a scanned code are dropped before the query.
        val digits = code.filter { it.isDigit() }
        val body = http.get("https://api.upcitemdb.com/prod/trial/lookup?upc=$digits", mapOf("Accept" to "application/json"))
        // A body that fails to decode throws instead of returning an empty list.
        val r = json.decodeFromString<UpcResponse>(body)
        return if (r.code.equals("OK", ignoreCase = true)) r.items else emptyList()
    }
}
