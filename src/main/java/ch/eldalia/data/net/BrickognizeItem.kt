/*
 * Holds one Brickognize match; absent JSON fields fall back to these defaults.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A blank id makes BrickognizeApi drop the item.
 */
@Serializable
data class BrickognizeItem(val id: String = "", val name: String = "", @SerialName("img_url") val imgUrl: String? = null, val type: String = "", val score: Double = 0.0)
