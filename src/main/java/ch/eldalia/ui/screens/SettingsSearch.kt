package ch.eldalia.ui.screens

import java.text.Normalizer
import kotlin.text.Regex

/**
 * Logique pure de la recherche dans les réglages (testable sans UI Compose).
 *
 * Le filtrage est TOLÉRANT À LA CASSE et aux ACCENTS (NFD→suppression des marques).
 */
object SettingsSearch {
    /** Minuscules + sans accents (NFD) + espaces normalisés + trim. « Éclipse Noël » → « eclipse noel ». */
    fun normalize(s: String): String = s.lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "") }
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Vrai si TOUS les mots-clés (séparés par espaces) se trouvent dans la concaténation *normalisée*
     * des [texts]. Une requête vide ne correspond à rien (vaut « pas de recherche »).
     */
    fun matches(query: String, texts: List<String>): Boolean {
        // An empty query splits to [""], and the filter drops that empty token.
        val tokens = normalize(query).split(' ').filter { it.isNotEmpty() }
        // An empty query matches nothing rather than every entry.
        if (tokens.isEmpty()) return false
        // Tokens contain no spaces, so no token can match across two texts.
        val hay = texts.joinToString(" ") { normalize(it) }
        // Substring match in any order: "noel ecl" matches "Éclipse Noël".
        return tokens.all { hay.contains(it) }
    }
}
