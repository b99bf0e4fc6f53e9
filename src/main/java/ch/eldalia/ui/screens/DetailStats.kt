package ch.eldalia.ui.screens

import ch.eldalia.ui.components.BarItem

/**
 * Only delayBySize, fastest and slowest have defaults (empty map, null). Required fields such as
 * retiring follow them, so a caller that skips those defaults must pass the later fields by name.
 */
data class DetailStats(
    val deals: List<Deal>,
    /** Gains par thème (thème, gains). */
    val gainByTheme: List<Pair<String, Deal>>,
    /** Nombre de sets à construire / pièces / valeur. */
    val backlog: Int,
    val backlogPieces: Int,
    val backlogValue: Double,
    /** Âge (jours) des sets non construits. */
    val backlogAgeDays: Int?,
    /** Sets construits par mois. */
    val buildsByMonth: List<BarItem>,
    /** Délai d'achat → construction (jours). */
    val buildDelayDays: Int?,
    /** Délai de construction (jours) par tranche de pièces. */
    val delayBySize: Map<Int, Int> = emptyMap(),
    /** Plus rapide / plus lent à construire (nom, jours). */
    val fastest: Pair<String, Int>? = null,
    val slowest: Pair<String, Int>? = null,
    /** Rapprochement retraits-LEGO ↔ collection. */
    val retiring: List<Retiring>,
    /** Séries avec avancement de collection. */
    val series: List<SeriesProgress>,
    /** Records (label, valeur). */
    val records: List<Pair<String, String>>,
    /** Prix de la wishlist. */
    val wish: List<WishPrice>,
)
