/*
 * Serializable holder for a base key and per-key rates; missing fields fall back to defaults.
 */
package ch.eldalia.data.net

import kotlinx.serialization.Serializable

@Serializable
data class FxResponse(
    val base: String = "EUR",
    val rates: Map<String, Double> = emptyMap(),
)
