/*
 * Holds one part-list record decoded from JSON.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing num_parts key decodes as zero.
 */
@Serializable
data class RbPartList(
    val id: Int,
    val name: String,
    @SerialName("num_parts") val numParts: Int = 0,
)
