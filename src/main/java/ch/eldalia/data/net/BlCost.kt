/*
 * Serializable cost figures kept as strings, each nullable and defaulting to null.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BlCost(
    val currency_code: String? = null,
    val grand_total: String? = null,
    val subtotal: String? = null,
)
