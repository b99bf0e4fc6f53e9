package ch.eldalia.ui.screens

import ch.eldalia.data.repo.SetView

import kotlin.comparisons.compareValues

/**
 * Every element must be a SetView, or the cast throws ClassCastException; ordering follows setNum.
 */
internal class SetNumComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SetView).setNum, (b as SetView).setNum)
}
