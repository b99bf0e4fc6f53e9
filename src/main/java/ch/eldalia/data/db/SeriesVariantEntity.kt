package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/**
 * Variante d'une série.
 *
 * variantNum — identifiant de la variante.
 * seriesNum  — identifiant de la série à laquelle appartient la variante.
 * imgUrl     — image de la variante, absente par défaut.
 * manual     — false par défaut.
 * updatedAt  — horodatage en millisecondes, l'instant de création par défaut.
 */
@Serializable
data class SeriesVariantEntity(
    val variantNum: String,
    val seriesNum: String,
    val name: String,
    val imgUrl: String? = null,
    val position: Int = 0,
    val manual: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
)
