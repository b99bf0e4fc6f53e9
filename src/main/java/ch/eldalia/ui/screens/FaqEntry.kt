package ch.eldalia.ui.screens

/**
 * Only the three constructor fields count for equals and hashCode, and copy() recomputes haystack.
 */
private data class FaqEntry(
    val section: String,
    val question: String,
    val answer: List<String>,
) {
    // Texte replié (section, question et réponse), calculé une seule fois, servant à la recherche.
    val haystack: String = fold("$section $question ${answer.joinToString(" ")}")
}
