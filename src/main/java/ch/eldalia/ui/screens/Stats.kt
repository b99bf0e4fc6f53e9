/*
 * Holds one immutable snapshot of collection statistics: totals, money values, per-status and
 * per-completeness counts, and BarItem lists ready for charts.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.Completeness
import ch.eldalia.ui.components.BarItem

/**
 * Only gifts and giftValue default to zero; every other field must be passed, and data class
 * equality compares all fields.
 */
data class Stats(
    val copies: Int, val uniqueSets: Int, val byStatus: Map<BuildStatus, Int>,
    val pieces: Int, val minifigs: Int, val valueNew: Double, val valueEstimated: Double,
    val retail: Double,
    val paid: Double,
    val estimatedOfPaid: Double,
    val piecesWithPrice: Int,
    val gifts: Int = 0,
    val giftValue: Double = 0.0,
    val completeness: Map<Completeness, Int>,
    val byTheme: List<BarItem>, val byYear: List<BarItem>, val byKind: List<BarItem>,
    val valueByTheme: List<BarItem>, val top: List<BarItem>,
    val wishlist: Int, val missingParts: Int, val retired: Int, val retiring: Int, val onSale: Int,
)
