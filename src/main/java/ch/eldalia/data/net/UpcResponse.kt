package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/**
 * Réponse d'une recherche UPC : le code demandé et les articles trouvés.
 */
@Serializable
data class UpcResponse(
    val code: String = "",
    val items: List<UpcItem> = emptyList(),
)
