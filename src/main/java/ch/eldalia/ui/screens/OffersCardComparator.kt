package ch.eldalia.ui.screens

import ch.eldalia.data.db.TrackedLinkEntity
import ch.eldalia.data.repo.Library

// Cheapest first, comparing via the display conversion; offers without a
// positive price sort last.
private class OffersCardComparator(private val library: Library) :
    Comparator<TrackedLinkEntity> {
    /**
     * Null, zero or negative prices, and prices offersCardDisp returns null for, become
     * Double.MAX_VALUE, so they tie with each other and sort after every priced offer.
     */
    override fun compare(a: TrackedLinkEntity, b: TrackedLinkEntity): Int =
        compareValues(
            offersCardDisp(library, a.price.takeIf { it != null && it > 0.0 }, a.currency)?.amount
                ?: Double.MAX_VALUE,
            offersCardDisp(library, b.price.takeIf { it != null && it > 0.0 }, b.currency)?.amount
                ?: Double.MAX_VALUE,
        )
}
