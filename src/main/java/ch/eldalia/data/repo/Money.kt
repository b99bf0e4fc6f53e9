package ch.eldalia.data.repo

import java.util.Locale

data class Money(val amount: Double, val currency: String) {
    override fun toString(): String = PriceMask.fmt("%.2f %s".format(amount, currency))

    companion object {
        /** Parses "<amount> <currency>"; a comma decimal separator is accepted and the currency defaults to EUR. */
        fun parse(s: String?): Money? {
            if (s.isNullOrBlank()) return null
            val p = s.trim().split(Regex("\\s+"))
            // "3,50 chf" parses as 3.50 CHF; an unparseable amount yields null rather than zero.
            val a = p.getOrNull(0)?.replace(',', '.')?.toDoubleOrNull() ?: return null
            return Money(a, p.getOrNull(1)?.uppercase() ?: "EUR")
        }
    }
}
