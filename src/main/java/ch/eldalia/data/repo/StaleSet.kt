package ch.eldalia.data.repo

/** Set en retard de prix : sa plus vieille lecture (0 = jamais lu) et s'il n'est qu'en wishlist. */
data class StaleSet(val setNum: String, val oldest: Long, val wishlist: Boolean)
