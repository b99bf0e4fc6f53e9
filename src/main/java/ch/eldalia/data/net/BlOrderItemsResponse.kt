/*
 * Serializable response holding metadata and order items as nested lists; missing fields fall back
 * to empty defaults.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BlOrderItemsResponse(
    val meta: BlMeta = BlMeta(),
    val data: List<List<BlOrderItem>> = emptyList(),
)
