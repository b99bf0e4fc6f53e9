package ch.eldalia.data.repo

import ch.eldalia.data.model.Field
import ch.eldalia.data.model.Source

/** Un champ résolu (valeur courante) avec toutes ses candidates. */
data class ResolvedField(
    val field: Field,
    val value: String?,
    val source: Source?,
    val confidence: Double,
    val candidates: List<Candidate>,
    val userDecided: Boolean
)
