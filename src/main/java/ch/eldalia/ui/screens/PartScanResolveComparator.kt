/*
 * Sorts part colors by numSets, highest first.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.net.RbPartColor

class PartScanResolveComparator : Comparator<RbPartColor> {
    /**
     * Passing b before a gives descending order.
     */
    override fun compare(a: RbPartColor, b: RbPartColor) = compareValues(b.numSets, a.numSets)
}
