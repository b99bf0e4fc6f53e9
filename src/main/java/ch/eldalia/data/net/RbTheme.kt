/*
 * Serializable theme record; the parent_id key may be absent, and parentId then defaults to null.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RbTheme(
    val id: Int,
    @SerialName("parent_id") val parentId: Int? = null,
    val name: String,
)
