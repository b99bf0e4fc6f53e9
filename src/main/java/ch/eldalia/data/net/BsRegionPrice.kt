package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/** Prix d'un set par région. */
@Serializable
data class BsRegionPrice(
    val retailPrice: Double? = null,
    val dateFirstAvailable: String? = null,
    val dateLastAvailable: String? = null,
)
