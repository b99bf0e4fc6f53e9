/*
 * Holds one set record decoded with kotlinx.serialization; every field has a default, so payloads
 * with missing keys still decode.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BeSet(
    val set_number: String = "",
    val name: String? = null,
    val theme: String? = null,
    val year: Int? = null,
    val pieces_count: Int? = null,
    val minifigs_count: Int? = null,
    val retired: Boolean? = null,
    val retired_date: String? = null,
    val availability: String? = null,
    val current_value_new: Double? = null,
    val current_value_used: Double? = null,
    val retail_price_eu: Double? = null,
    val currency: String? = null,
    val ean: String? = null,
    val forecast_value_new_2_years: Double? = null,
    val forecast_value_new_5_years: Double? = null,
)
