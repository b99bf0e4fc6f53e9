/*
 * Counts items in three freshness groups, each defaulting to zero.
 */
package ch.eldalia.data.repo

data class Freshness(val fresh: Int = 0, val stale: Int = 0, val never: Int = 0) {
    val total get() = fresh + stale + never
}
