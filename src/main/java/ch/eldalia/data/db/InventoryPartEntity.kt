package ch.eldalia.data.db

/**
 * One inventory row: a part (with its color) needed for a set.
 */
data class InventoryPartEntity(
    val setNum: String,
    val partNum: String,
    val colorId: Int,
    val isSpare: Boolean,
    val quantity: Int,
    val partName: String,
    val colorName: String,
    val rgb: String,
    val imgUrl: String?,
    /** BrickLink equivalents (null when unknown / no mapping). */
    val blPartId: String?,
    val blColorId: Int?,
)
