package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/**
 * Compte (quantité possédée) d'une pièce (part + color) posée hors sets.
 *
 * - `blPartId` / `blColorId` sont nullables.
 * - Soft-delete via `deleted`.
 */
@Serializable
data class LoosePartEntity(
    val id: String,
    val partNum: String,
    val colorId: Int,
    val quantity: Int,
    val blPartId: String? = null,
    val blColorId: Int? = null,
    val partName: String = "",
    val colorName: String = "",
    val imgUrl: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    val tags: String = ""
) {
    /** Tags exposés en liste (séparés par des virgules). */
    val tagList: List<String>
        get() = tags.split(',').map(String::trim).filter(String::isNotEmpty)
}
