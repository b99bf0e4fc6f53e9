/*
 * Serializable pairing of an RbSet with an optional list_id and a quantity that defaults to one.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RbUserSet(
    @SerialName("list_id") val listId: Int? = null,
    val quantity: Int = 1,
    val set: RbSet,
)
