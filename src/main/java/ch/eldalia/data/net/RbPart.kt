package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Part as returned by Rebrickable ; external_ids holds the BrickLink ids. */
@Serializable
data class RbPart(
    @SerialName("part_num") val partNum: String,
    val name: String = "",
    @SerialName("part_img_url") val imgUrl: String? = null,
    @SerialName("external_ids") val externalIds: JsonObject? = null,
)
