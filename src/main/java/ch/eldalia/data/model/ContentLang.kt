package ch.eldalia.data.model

/**
 * Langue d'affichage des champs de contenu : système (défaut), français, anglais.
 */
enum class ContentLang { SYSTEM, FR, EN }
