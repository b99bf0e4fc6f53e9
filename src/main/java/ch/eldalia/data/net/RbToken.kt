/*
 * Internal serializable wrapper for one string stored under the user_token key.
 */
package ch.eldalia.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RbToken(
    @SerialName("user_token") val userToken: String,
)
