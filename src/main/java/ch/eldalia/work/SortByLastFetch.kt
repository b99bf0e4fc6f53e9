package ch.eldalia.work

import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.repo.BeQuota

/**
 * Orders sets by the last fetch the quota has recorded for them, oldest first.
 */
internal class SortByLastFetch(private val beq: BeQuota) : Comparator<CatalogSetEntity> {
    override fun compare(a: CatalogSetEntity, b: CatalogSetEntity): Int {

        // Quota is queried on every comparison; a null last fetch sorts first.
        return compareValues(beq.lastFetch(a.setNum), beq.lastFetch(b.setNum))
    }
}
