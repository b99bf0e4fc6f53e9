package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/**
 * A tracked shop link for a set, with its last checked price and stock state.
 */
@Serializable
data class TrackedLinkEntity(
    val id: String,
    val setNum: String,
    val url: String,
    val shop: String,
    val price: Double? = null,
    val currency: String = "CHF",
    val inStock: Boolean? = null,
    val lastCheck: Long = 0L,
    val lastError: String = "",
    val auto: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
) {
    /** True when a price is present and greater than zero. */
    val hasPrice: Boolean get() = (price ?: 0.0) > 0.0
}
