package ch.eldalia.data.net

import kotlinx.serialization.Serializable

// Article de la réponse UPCitemdb.
@Serializable
data class UpcItem(
    val title: String = "",
    val brand: String? = null,
    val model: String? = null,
)
