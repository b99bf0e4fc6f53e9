package ch.eldalia.ui.screens

/** Comparatif d'une boutique : écart actuel, écart historique et promotions. */
data class ShopCompare(
    val shop: String,
    val currentPct: Double,
    val sets: Int,
    val historyPct: Double,
    val readings: Int,
    val promoRate: Double,
    val promoDepth: Double?,   // null si aucune promo
)
