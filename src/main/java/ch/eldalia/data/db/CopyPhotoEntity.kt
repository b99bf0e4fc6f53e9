package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/** Photo d'un exemplaire ; le fichier porte le nom [id]. Soft-delete via `deleted`. */
@Serializable
data class CopyPhotoEntity(
    val id: String,
    val copyId: String,
    val setNum: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    val cover: Boolean = false,           // photo de couverture du set
)
