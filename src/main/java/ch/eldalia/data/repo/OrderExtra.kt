package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

/**
 * Pièce supplémentaire d'une commande : référence, nom, couleur, quantité et image facultative.
 */
@Serializable
data class OrderExtra(
    val itemNo: String,
    val name: String = "",
    val colorName: String = "",
    val count: Int = 1,
    val imgUrl: String? = null
)
