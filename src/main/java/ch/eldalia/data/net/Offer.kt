package ch.eldalia.data.net

/** Offre d'un marchand. */
data class Offer(
    val name: String?, val price: Double?, val currency: String?, val inStock: Boolean?,
    /** Prix habituel, null si inconnu. */
    val regularPrice: Double? = null,
)
