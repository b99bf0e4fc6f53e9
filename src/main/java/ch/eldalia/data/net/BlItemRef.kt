package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/** Référence Pièce/Set/… dans une réponse */
@Serializable
data class BlItemRef(val no: String = "", val name: String? = null, val type: String = "PART")
