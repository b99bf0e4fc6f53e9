/*
 * Optional description and notes text; absent fields decode as null.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BsExtended(val description: String? = null, val notes: String? = null)
