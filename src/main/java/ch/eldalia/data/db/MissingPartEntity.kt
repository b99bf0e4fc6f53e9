package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/**
 * MissingPartEntity - Pieces missing from a copy
 */
@Serializable
data class MissingPartEntity(
    val id: String,
    val copyId: String,
    val partNum: String,
    val colorId: Int,
    val quantity: Int,
    val blPartId: String? = null,
    val blColorId: Int? = null,
    val partName: String = "",
    val colorName: String = "",
    val imgUrl: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false
)
