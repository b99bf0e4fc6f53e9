package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

/**
 * Lot BrickLink : article, couleur, état, quantité attendue et quantité comptée.
 */
@Serializable
data class OrderLot(
    val key: String,
    val itemNo: String,
    val itemType: String = "PART",
    val name: String = "",
    val colorId: Int = 0,
    val colorName: String = "",
    val condition: String = "N",
    val expected: Int = 0,
    val counted: Int = 0,
) {
    /** Miniature BrickLink publique selon le type d'article (PN avec la couleur pour les pièces). */
    val imgUrl: String
        get() = when (itemType.uppercase()) {
            "MINIFIG" -> "https://img.bricklink.com/ItemImage/MN/0/$itemNo.png"
            "SET" -> "https://img.bricklink.com/ItemImage/SN/0/$itemNo.png"
            else -> "https://img.bricklink.com/ItemImage/PN/$colorId/$itemNo.png"
        }

    /**
     * Never negative: with expected 5 and counted 7, missing is 0 and extra is 2, so at most one
     * of the two is non-zero.
     */
    val missing: Int get() = (expected - counted).coerceAtLeast(0)
    val extra: Int get() = (counted - expected).coerceAtLeast(0)
}
