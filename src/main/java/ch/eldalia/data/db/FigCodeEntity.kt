package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/**
 * Associe un code de fig à une série et une variante.
 */
@Serializable
data class FigCodeEntity(
    val code: String,
    val seriesNum: String,
    val variantNum: String,
    val variantName: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false
)
