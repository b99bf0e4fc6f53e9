package ch.eldalia.data.net

/** Fiche d'un set lue sur une page produit lego.com (JSON-LD Product + Offers). */
data class LegoProduct(
    val productId: String,
    val name: String?,
    val description: String?,
    val price: Double?,
    val currency: String?,
    /** Disponibilité normalisée (« Discontinued » = arrêté / EOL). */
    val availability: String?,
    val pieces: Int?,
    val image: String?,
) {
    /**
     * Stays null when availability is unknown, so an unknown status is never reported as still on
     * sale.
     */
    val retired: Boolean?
        get() = availability?.contains("Discontinued", ignoreCase = true)
}
