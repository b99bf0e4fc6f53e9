package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/** Source choisie pour un champ d'un set ; null = choix automatique. */
@Serializable
data class FieldChoiceEntity(
    val setNum: String,
    val field: String,
    val source: String?,
    val updatedAt: Long = System.currentTimeMillis(),
)
