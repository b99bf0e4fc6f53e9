/*
 * Holds a decoded sets reply; missing matches or sets default to zero and empty.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsSetsResponse(
    val status: String,
    val message: String? = null,
    val matches: Int = 0,
    val sets: List<BsSet> = emptyList(),
)
