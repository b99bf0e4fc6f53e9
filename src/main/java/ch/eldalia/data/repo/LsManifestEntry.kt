/*
 * Serializable manifest entry that pairs an endpoint with a hash string.
 */
package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

@Serializable
internal data class LsManifestEntry(
    val endpoint: String = "",
    val hash: String = "",
)
