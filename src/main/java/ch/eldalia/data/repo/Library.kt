package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.db.SeriesVariantEntity

/**
 * An immutable snapshot of the user's library.
 * Lookups and derived values (tags, owned copies, completeness) are computed here so the UI stays dumb.
 */
data class Library(
    val sets: Map<String, SetView>,
    val copies: List<CopyEntity>,
    val missing: List<MissingPartEntity>,
    val settings: Settings,
    val fx: FxConverter,
    /** All known series variants, across every series. */
    val variants: List<SeriesVariantEntity> = emptyList(),
) {
    /**
     * These maps are built once at construction.
     */
    val variantsBySeries: Map<String, List<SeriesVariantEntity>> =
        variants.groupBy { it.seriesNum }
    val variantByNum: Map<String, SeriesVariantEntity> = variants.associateBy { it.variantNum }
    val copiesBySet: Map<String, List<CopyEntity>> = copies.groupBy { it.setNum }
    val missingByCopy: Map<String, List<MissingPartEntity>> = missing.groupBy { it.copyId }

    /**
     * distinct is case-sensitive, so "Star" and "star" both stay; only the sort ignores case.
     */
    val allTags: List<String>
        get() = copies.flatMap { it.tagList }.distinct().sortedBy { it.lowercase() }

    val owned: List<CopyEntity> get() = copies.filter { !it.wishlist && !it.gone }

    /** Convert a price to the display currency, keeping the original if conversion fails; null stays null. */
    fun display(m: Money?): Money? =
        m?.let { fx.convert(it, settings.currency) ?: it }

    /**
     * Inventory completeness: any missing part or any criterion known to be absent makes it incomplete;
     * it is complete only when parts were checked and every criterion is known to be present.
     */
    fun completeness(c: CopyEntity): Completeness {
        // Quantities are summed, so rows of 2 and 1 give 3; a copy with no rows gives 0.
        val missingCount = (missingByCopy[c.id] ?: emptyList()).sumOf { it.quantity }
        val all = listOf(c.minifigsComplete, c.boxPresent, c.instructionsPresent, c.stickersPresent)
        // Criteria are compared to false, so a null (not yet recorded) criterion never counts as
        // absent.
        val any = missingCount > 0 || all.any { it == false }
        if (any) return Completeness.INCOMPLETE
        // Any null criterion or unchecked parts yields UNKNOWN rather than COMPLETE.
        return if (c.partsChecked && all.all { it == true }) Completeness.COMPLETE else Completeness.UNKNOWN
    }
}
