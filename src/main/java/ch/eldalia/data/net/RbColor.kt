/*
 * Decodes a color record from JSON via kotlinx.serialization, mapping snake_case keys onto Kotlin
 * properties.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id and name are required; externalIds stays an untyped JsonObject.
 */
@Serializable
data class RbColor(
    val id: Int,
    val name: String,
    val rgb: String = "",
    @SerialName("is_trans") val isTrans: Boolean = false,
    @SerialName("external_ids") val externalIds: JsonObject? = null,
)
