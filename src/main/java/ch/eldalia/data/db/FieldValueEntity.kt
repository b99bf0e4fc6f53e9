package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/** Valeur d'un champ pour un set, issue d'une source donnée. */
@Serializable
data class FieldValueEntity(
    /** Identifiant du Set. */
    val setNum: String,
    /** Nom du champ. */
    val field: String,
    /** Source d'origine. */
    val source: String,
    /** Valeur textuelle fetchée. */
    val value: String,
    val fetchedAt: Long = System.currentTimeMillis()
)
