/*
 * Serializable set search result; defaults let decoded input omit any field.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BeSearchSet(
    val set_number: String = "",
    val name: String? = null,
    val year: Int? = null,
)
