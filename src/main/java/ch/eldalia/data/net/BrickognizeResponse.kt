/*
 * Holds recognition items; an absent items field decodes to an empty list.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BrickognizeResponse(
    val items: List<BrickognizeItem> = emptyList(),
)
