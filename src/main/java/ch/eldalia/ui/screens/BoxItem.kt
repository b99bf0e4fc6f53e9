/*
 * Groups one scanned box with its matched variant, ownership and duplicate state, plus optional
 * lsName, lsImg and lsKey values, from which take and unknown follow.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.SeriesRepository

/**
 * take defaults to true only for a non-duplicate, non-OWNED scan with no otherSeries, and callers
 * may override it.
 */
data class BoxItem(
    val id: Long,
    val scan: FigScan,
    val variant: SeriesVariantEntity?,
    val ownership: SeriesRepository.BoxOwnership,
    val duplicate: Boolean,
    val otherSeries: String? = null,
    val take: Boolean = !duplicate && ownership != SeriesRepository.BoxOwnership.OWNED && otherSeries == null,
    val lsName: String? = null,
    val lsImg: String? = null,
    val lsKey: String? = null
) {
    /**
     * True only with no variant, lsKey or otherSeries, and NEW ownership.
     */
    val unknown: Boolean
        get() = variant == null && lsKey == null && otherSeries == null && ownership == SeriesRepository.BoxOwnership.NEW
    /** Identité de figurine : variante, sinon clé lsKey, sinon code scanné. */
    val figKey: String get() = variant?.let { "v:${it.variantNum}" } ?: lsKey?.let { "ls:$it" } ?: "c:${scan.code}"
}
