/*
 * Serializable record of one price: amount, currency, source, kind, date and set; id defaults to
 * 0.
 */
package ch.eldalia.data.db

import kotlinx.serialization.Serializable

@Serializable
data class PriceSnapshotEntity(
    val id: Long = 0,
    val setNum: String,
    val kind: String,
    val source: String,
    val amount: Double,
    val currency: String,
    val date: Long,
)
