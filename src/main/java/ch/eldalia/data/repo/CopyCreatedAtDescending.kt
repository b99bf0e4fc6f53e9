package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity
import kotlin.comparisons.compareValues

/** Exemplaires du plus récent au plus ancien. */
internal class CopyCreatedAtDescending : Comparator<CopyEntity> {
    /**
     * Passing b before a reverses the natural order, so the newest createdAt comes first.
     */
    override fun compare(a: CopyEntity, b: CopyEntity) = compareValues(b.createdAt, a.createdAt)
}
