/*
 * Serializable instruction whose URL and description fall back to empty strings, not null, when
 * their keys are absent.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsInstruction(
    val URL: String = "",
    val description: String = "",
)
