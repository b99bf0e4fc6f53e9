package ch.eldalia.data.repo

import ch.eldalia.data.model.Source

/** Une valeur candidate d'une source pour un champ. */
data class Candidate(
    val source: Source,
    val value: String,
    val fetchedAt: Long,
    val weight: Double,
    val agreesWithChosen: Boolean,
)
