/*
 * Pairs a part number and color id with a quantity.
 */
package ch.eldalia.data.db

data class RbPartSnapshotEntity(
    val partNum: String,
    val colorId: Int,
    val quantity: Int
)
