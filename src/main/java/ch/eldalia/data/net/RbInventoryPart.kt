/*
 * Serializable entry pairing part, color and quantity; an absent is_spare decodes as false.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RbInventoryPart(
    val part: RbPart,
    val color: RbColor,
    val quantity: Int,
    @SerialName("is_spare") val isSpare: Boolean = false,
)
