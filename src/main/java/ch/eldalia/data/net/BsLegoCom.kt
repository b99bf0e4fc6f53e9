/*
 * Holds optional prices keyed by region code; any region missing from the input decodes as null.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsLegoCom(
    val US: BsRegionPrice? = null,
    val UK: BsRegionPrice? = null,
    val CA: BsRegionPrice? = null,
    val DE: BsRegionPrice? = null,
)
