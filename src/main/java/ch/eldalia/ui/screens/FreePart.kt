package ch.eldalia.ui.screens

/**
 * Une pièce libre de la collection, avec ses ids BrickLink éventuels
 * (blPartId / blColorId, peuvent manquer).
 */
data class FreePart(
    val partNum: String,
    val colorId: Int,
    val quantity: Int,
    val blPartId: String?,
    val blColorId: Int?,
    val partName: String,
    val colorName: String,
    val imgUrl: String?,
)
