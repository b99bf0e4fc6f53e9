package ch.eldalia.data.db

/** Alerte (retrait, valeur, stock, bon plan) ; l'id 0 laisse SQLite attribuer la clé. */
data class AlertEntity(
    val id: Long = 0,
    val setNum: String,
    val type: String,
    val message: String,
    val createdAt: Long = System.currentTimeMillis(),
    val read: Boolean = false,
)
