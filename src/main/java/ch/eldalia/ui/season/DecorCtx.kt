package ch.eldalia.ui.season

import androidx.compose.ui.geometry.Rect

/** Contexte de décor : cartes, bas de barre et accumulateurs. [accCards] vaut [acc] par défaut. */
data class DecorCtx(
    val cards: List<Rect>,
    val barBottom: Float,
    val acc: Float,
    val countdown: String? = null,
    // Textes (clé → texte).
    val texts: Map<String, String> = emptyMap(),
    // Indicateurs booléens (clé → actif).
    val flags: Map<String, Boolean> = emptyMap(),
    val accCards: Float = acc,
    // Valeurs « depuis » par clé ; une clé absente donne Float.MAX_VALUE via since(key).
    val since: Map<String, Float> = emptyMap(),
) {
    /**
     * An absent key returns Float.MAX_VALUE instead of null, so callers can compare the result
     * directly.
     */
    fun since(key: String): Float = since[key] ?: Float.MAX_VALUE
}
