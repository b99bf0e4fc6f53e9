package ch.eldalia.ui.screens

import kotlinx.serialization.Serializable

// Prix d'un set tels qu'ils sont lus ; chaque champ est facultatif.
@Serializable
internal data class DomPrice(
    val name: String? = null,
    val price: String? = null,
    val regular: String? = null,
    val second: String? = null,
    val currency: String? = null,
)
