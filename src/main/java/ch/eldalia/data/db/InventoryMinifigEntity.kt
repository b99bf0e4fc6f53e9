package ch.eldalia.data.db

/** Minifig appearing in a set's inventory. */
data class InventoryMinifigEntity(
    val setNum: String,
    val figNum: String,
    val name: String,
    val quantity: Int,
    val imgUrl: String?,
)
