package ch.eldalia.data.repo

import kotlin.comparisons.compareValues

/** Tri croissant sur la seconde valeur de la paire. */
internal class DueSetsComparator : Comparator<Pair<*, Long>> {
    /**
     * Smallest second value comes first. The first element of each pair is ignored.
     */
    override fun compare(a: Pair<*, Long>, b: Pair<*, Long>) =
        compareValues(a.second, b.second)
}
