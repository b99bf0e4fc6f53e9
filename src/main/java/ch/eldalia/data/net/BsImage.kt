/*
 * Serializable image entry whose thumbnail and full-size URLs are both optional and decode as null
 * when absent.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsImage(
    val thumbnailURL: String? = null,
    val imageURL: String? = null,
)
