/*
 * Sorts SetView items ascending by setNum, using that value's own natural ordering.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.repo.SetView

import kotlin.comparisons.compareValues

/**
 * Ordering follows setNum.
 */
internal class SetNumComparator : Comparator<SetView> {
    override fun compare(a: SetView, b: SetView): Int = compareValues(a.setNum, b.setNum)
}
