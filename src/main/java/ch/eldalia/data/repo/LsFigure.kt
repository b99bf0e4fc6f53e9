/*
 * Serializable figure record holding a list of identifiers; every property has a default, so
 * decoding succeeds when fields are missing.
 */
package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

@Serializable
data class LsFigure(
    val slug: String = "",
    val name: String = "",
    val imagePath: String? = null,
    val identifiers: List<LsIdentifier> = emptyList(),
    val series: String = "",
    val displayName: String = "",
    val releaseYear: Int? = null,
)
