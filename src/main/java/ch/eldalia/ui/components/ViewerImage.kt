package ch.eldalia.ui.components

import ch.eldalia.data.db.CopyPhotoEntity

/**
 * Une image proposée au viewer. [model] est la source de l'image ; [photo] est la
 * `CopyPhotoEntity` correspondante, ou null si l'image ne provient pas d'une photo enregistrée.
 */
data class ViewerImage(
    val model: Any,
    val photo: CopyPhotoEntity? = null,
)
