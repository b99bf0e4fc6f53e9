package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/** Minifig possédée hors sets. Soft-delete via `deleted`. */
@Serializable
data class LooseFigEntity(
    val id: String,
    val figId: String,
    val name: String,
    val imgUrl: String? = null,
    val quantity: Int = 1,
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
)
