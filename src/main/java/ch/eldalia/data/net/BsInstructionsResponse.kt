/*
 * Response model with a required status; an absent message decodes to null, and absent
 * instructions decode to an empty list.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsInstructionsResponse(
    val status: String,
    val message: String? = null,
    val instructions: List<BsInstruction> = emptyList(),
)
