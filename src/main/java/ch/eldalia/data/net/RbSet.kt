package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Set as returned by Rebrickable. */
@Serializable
data class RbSet(
    @SerialName("set_num") val setNum: String,
    val name: String = "",
    val year: Int? = null,
    @SerialName("theme_id") val themeId: Int? = null,
    @SerialName("num_parts") val numParts: Int? = null,
    @SerialName("set_img_url") val imgUrl: String? = null
)
