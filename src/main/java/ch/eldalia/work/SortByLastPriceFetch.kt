package ch.eldalia.work

import ch.eldalia.data.db.CatalogSetEntity

/**
 * Orders sets by their last **price** fetch, oldest first.
 */
internal class SortByLastPriceFetch : Comparator<CatalogSetEntity> {
    /**
     * Null price-fetch times sort first, so never-priced sets come first.
     */
    override fun compare(a: CatalogSetEntity, b: CatalogSetEntity): Int =
        compareValues(a.lastPriceFetch, b.lastPriceFetch)
}
