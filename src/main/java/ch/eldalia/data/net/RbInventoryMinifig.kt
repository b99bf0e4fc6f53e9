/*
 * Decodes a minifig inventory entry from JSON, reading its set_* keys into the minifig properties.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only set_num is required; a missing quantity decodes as 1.
 */
@Serializable
data class RbInventoryMinifig(
    @SerialName("set_num") val figNum: String,
    @SerialName("set_name") val name: String = "",
    val quantity: Int = 1,
    @SerialName("set_img_url") val imgUrl: String? = null,
)
