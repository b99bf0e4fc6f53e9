/*
 * Serializable response carrying a required status, an optional message and an image list that
 * decodes as empty when missing.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsImagesResponse(
    val status: String,
    val message: String? = null,
    val additionalImages: List<BsImage> = emptyList(),
)
