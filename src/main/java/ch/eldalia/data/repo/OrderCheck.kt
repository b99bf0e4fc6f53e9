package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

/**
 * Vérification d'une commande : quantités attendues vs comptées par lot,
 * plus les articles reçus en trop (extras).
 */
@Serializable
data class OrderCheck(
    val orderId: Long,
    val seller: String = "",
    val date: String = "",
    val lots: List<OrderLot> = emptyList(),
    val extras: List<OrderExtra> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis(),
    /** Vrai après l'absorption au stock loose (étape terminée). */
    val addedToLoose: Boolean = false
) {
    val expected: Int get() = lots.sumOf { it.expected }
    /**
     * Each lot counts at most its expected quantity, so counted never exceeds expected. With
     * expected 5 and counted 7, the lot adds 5.
     */
    val counted: Int get() = lots.sumOf { minOf(it.counted, it.expected) }
    /** Pièces commandées non reçues. */
    val missing: Int get() = lots.sumOf { it.missing }
    /** Surplus : reçu en trop (lignes + extras). */
    val extra: Int get() = lots.sumOf { it.extra } + extras.sumOf { it.count }
    /**
     * A check counts as started once any lot has a count or any extra is recorded, even if nothing
     * was expected.
     */
    val started: Boolean get() = lots.any { it.counted > 0 } || extras.isNotEmpty()
    /** Tout juste : aucun manque, aucun surplus. */
    val allOk: Boolean get() = missing == 0 && extra == 0
}
