/*
 * Serializable response holding metadata and a flat list of orders; missing fields fall back to
 * empty defaults.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BlOrdersResponse(
    val meta: BlMeta = BlMeta(),
    val data: List<BlOrder> = emptyList(),
)
