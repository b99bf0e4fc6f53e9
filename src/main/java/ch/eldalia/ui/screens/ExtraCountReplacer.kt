package ch.eldalia.ui.screens

import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.data.repo.OrderExtra

internal class ExtraCountReplacer(
	private val extra: OrderExtra,
	private val count: Int
) : (OrderCheck) -> OrderCheck {

	// Sets the count of the matching extra; drops it when the new count is not positive
	override operator fun invoke(o: OrderCheck) = o.copy(
		extras = o.extras.mapNotNull {
			// Matches by identity, or else by equal item number and color name.
			if (it === extra || it.itemNo == extra.itemNo && it.colorName == extra.colorName)
				// A count of zero or less gives null, which mapNotNull drops.
				it.copy(count = count).takeIf { count > 0 }
			else
				it
		}
	)
}
