package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity

/** Orders copies by creation time. */
class PlaceBoxesComparator : Comparator<CopyEntity> {
    /**
     * compareValues returns 0 for equal creation times, so a stable sort keeps their order.
     */
    override fun compare(a: CopyEntity, b: CopyEntity): Int = compareValues(a.createdAt, b.createdAt)
}
