/*
 * Pairs a response's meta block with an optional price guide, and absent keys fall back to their
 * defaults.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
internal data class BlPriceResponse(
    val meta: BlMeta = BlMeta(),
    val data: BlPriceGuide? = null,
)
