/*
 * Holds one part-color record decoded from snake_case JSON.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only color_id is required; other missing keys default to empty, zero or null.
 */
@Serializable
data class RbPartColor(
    @SerialName("color_id") val colorId: Int,
    @SerialName("color_name") val colorName: String = "",
    @SerialName("num_sets") val numSets: Int = 0,
    @SerialName("part_img_url") val imgUrl: String? = null,
)
