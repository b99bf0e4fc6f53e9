package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/**
 * Une commande de pièces.
 * Tolérant aux champs manquants/null : chaque champ a une valeur par défaut.
 */
@Serializable
data class BlOrder(
    val order_id: Long = 0,
    val date_ordered: String? = null,
    val seller_name: String? = null,
    val store_name: String? = null,
    val status: String? = null,
    val total_count: Int? = null,
    val unique_count: Int? = null,
    val cost: BlCost? = null,
)
