package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/** Bloc meta d'une réponse : code, message, description */
@Serializable
data class BlMeta(val code: Int = 0, val message: String? = null, val description: String? = null)
