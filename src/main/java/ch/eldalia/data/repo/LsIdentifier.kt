/*
 * Entry in a figure's identifiers list; factory and year may be null.
 */
package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

@Serializable
data class LsIdentifier(
    val code: String = "",
    val factory: String? = null,
    val year: String? = null,
)
