package ch.eldalia.work

import ch.eldalia.data.db.CatalogSetEntity

/**
 * Orders sets by their last catalog fetch, oldest first.
 */
internal class SortByLastCatalogFetch : Comparator<CatalogSetEntity> {
    /**
     * Null fetch times sort before any real time, so never-fetched sets come first.
     */
    override fun compare(a: CatalogSetEntity, b: CatalogSetEntity): Int =
        compareValues(a.lastCatalogFetch, b.lastCatalogFetch)
}
