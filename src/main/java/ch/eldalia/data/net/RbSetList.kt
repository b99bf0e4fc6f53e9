package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Set list as returned by Rebrickable. */
@Serializable
data class RbSetList(
    val id: Int,
    val name: String,
    @SerialName("num_sets") val numSets: Int = 0
)
