package ch.eldalia.data.net

class FxApi(private val http: Http) {

    /** Renvoie les taux EUR→devise pour CHF, USD, GBP, CAD (EUR = 1.0). */
    suspend fun ratesFromEur(): Map<String, Double> {
        val text = http.get("https://api.frankfurter.app/latest?from=EUR&to=CHF,USD,GBP,CAD")
        val r = json.decodeFromString<FxResponse>(text)
        // EUR maps to 1.0, replacing any EUR entry already in rates.
        return r.rates + ("EUR" to 1.0)
    }
}
