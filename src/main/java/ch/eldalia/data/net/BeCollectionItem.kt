/*
 * Holds one collection entry decoded from JSON, with every field optional.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/**
 * Default values let decoding succeed when keys are missing: an absent set_number becomes an empty
 * string, and any other absent field becomes null.
 */
@Serializable
data class BeCollectionItem(
    val set_number: String = "",
    val name: String? = null,
    val condition: String? = null,
    val paid_price: Double? = null,
    val current_value: Double? = null,
    val retired: Boolean? = null,
    val retired_date: String? = null,
    val item_id: Long? = null,
    val quantity: Int? = null,
    val notes: String? = null
)
