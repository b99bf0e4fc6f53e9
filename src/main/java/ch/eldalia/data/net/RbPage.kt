package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/** Page of a Rebrickable list ; next is the absolute URL of the following page, null at the end. */
@Serializable
data class RbPage<T>(
    val next: String? = null,
    val results: List<T> = emptyList(),
)
