package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/**
 * Entrée du journal des copies.
 */
@Serializable
data class JournalEntity(
    val id: String,
    val at: Long,
    val device: String,
    val type: String,
    val setNum: String = "",
    val copyId: String = "",
    val text: String,
    val snapshot: String = "",
    val restoredAt: Long? = null,
)
