/*
 * Serializable part-and-color entry with a quantity and no spare flag.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RbListPart(
    val part: RbPart,
    val color: RbColor,
    val quantity: Int,
)
