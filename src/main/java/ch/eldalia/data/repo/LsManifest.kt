/*
 * Serializable manifest that maps string keys to entries, with an update stamp.
 */
package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

@Serializable
internal data class LsManifest(
    val updatedAt: String = "",
    val seriesManifest: Map<String, LsManifestEntry> = emptyMap(),
)
