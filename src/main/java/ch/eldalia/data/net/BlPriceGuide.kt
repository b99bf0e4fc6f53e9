/*
 * Holds decoded price guide figures, keeping prices as text and quantities as integers.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode as null.
 */
@Serializable
data class BlPriceGuide(
    val currency_code: String? = null,
    val avg_price: String? = null,
    val qty_avg_price: String? = null,
    val min_price: String? = null,
    val max_price: String? = null,
    val unit_quantity: Int? = null,
    val total_quantity: Int? = null,
)
