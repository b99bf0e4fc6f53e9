package ch.eldalia.ui

import ch.eldalia.data.db.FigCodeEntity
import ch.eldalia.data.db.SeriesVariantEntity

/** Somme des tailles des deux listes observées. */
internal suspend fun MainViewModel.combinedCount(
    figcodes: List<FigCodeEntity>,
    variants: List<SeriesVariantEntity>,
): Int = figcodes.size + variants.size
