package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/**
 * Métadonnées catalogue d’un set, identifié par [setNum].
 *  - [lastCatalogFetch] : dernier rafraîchissement des méta
 *  - [lastPriceFetch]   : dernier relevé du prix
 */
@Serializable
data class CatalogSetEntity(
    val setNum: String,
    val kind: String = "SET",
    val bricksetId: Int? = null,
    val lastCatalogFetch: Long = 0L,
    val lastPriceFetch: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
    /**
     * Sites n'ayant pas trouvé cet article ; vide par défaut.
     */
    val notFoundBy: String = ""
)
