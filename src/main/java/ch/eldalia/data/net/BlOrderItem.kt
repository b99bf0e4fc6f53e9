/*
 * Describes one order line as a kotlinx serializable record; absent keys decode to the declared
 * defaults.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/**
 * Property names double as serialized keys.
 */
@Serializable
data class BlOrderItem(
    val inventory_id: Long? = null,
    val item: BlItemRef = BlItemRef(),
    val color_id: Int = 0,
    val color_name: String? = null,
    val quantity: Int = 0,
    val new_or_used: String? = null,
    val unit_price_final: String? = null,
    val currency_code: String? = null,
)
