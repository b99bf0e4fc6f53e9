/*
 * Bundles five immutable options, each with a default, so callers can name only the ones they
 * change.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.model.WantedCondition

data class WantedOptions(
    val condition: WantedCondition = WantedCondition.ANY,
    val maxPrice: Double? = null,
    val useLooseStock: Boolean = true,
    val wantedListId: String = "",
    val notify: Boolean = false
)
