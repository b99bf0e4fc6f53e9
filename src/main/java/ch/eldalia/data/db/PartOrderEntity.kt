package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/** Suivi de commande / achat d'une pièce. */
@Serializable
data class PartOrderEntity(
    val copyId: String,
    val status: String = "NONE",
    val listName: String = "",
    val wantedListId: String = "",
    val orderRef: String = "",
    val items: String = "",
    val received: String = "",
    val statusAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false
)
