/*
 * Converts Money between currencies using rates expressed per euro, and reads and writes those
 * rates as text.
 */
package ch.eldalia.data.repo

class FxConverter(private val ratesFromEur: Map<String, Double>) {
    companion object {
        fun parse(s: String): FxConverter {
            val rates = s.split(*charArrayOf()).mapNotNull { entry ->
                val p = entry.split(*charArrayOf())
                val r = p.getOrNull(1)?.toDoubleOrNull()
                // Entries that do not split into exactly two parts, or whose rate is not a number,
                // are dropped.
                if (p.size == 2 && r != null) p[0] to r else null
            }.toMap() + ("" to 1.0)
            return FxConverter(rates)
        }
        fun serialize(rates: Map<String, Double>): String =
            rates.entries.joinToString(";") { "${it.key}:${it.value}" }
    }

    /**
     * The amount is divided by the source rate to get euros, then multiplied by the target rate;
     * for example, 10 CHF at 0.95 and USD at 1.08 gives 10 / 0.95 × 1.08 ≈ 11.37 USD.
     */
    fun convert(m: Money, to: String): Money? {
        // A same-currency request returns m as is, even when that currency has no rate.
        if (m.currency == to) return m
        // A missing rate on either side gives null instead of a guess.
        val from = ratesFromEur[m.currency] ?: return null
        val target = ratesFromEur[to] ?: return null
        return Money(m.amount / from * target, to)
    }
}
