package ch.eldalia.data.repo

/** Une pièce commandée (référence partNum + couleur + quantité). */
data class OrderItem(
    val partNum: String,
    val colorId: Int,
    val quantity: Int
) {
    /**
     * Quantity is excluded, so "3001" in colour 5 always keys as "3001|5".
     */
    val key: String get() = "$partNum|$colorId"
}
