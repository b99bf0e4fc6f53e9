/*
 * A labelled price record whose best, shop, retail and target fields are nullable.
 */
package ch.eldalia.ui.screens

data class WishPrice(val label: String, val best: Double?, val shop: String?, val retail: Double?, val target: Double?)
