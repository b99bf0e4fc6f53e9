/*
 * Pairs a set number with a quantity; unlike the price record, it is not marked serializable.
 */
package ch.eldalia.data.db

data class RbSetSnapshotEntity(
    val setNum: String,
    val quantity: Int
)
