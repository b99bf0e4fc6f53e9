package ch.eldalia.data.net

import kotlinx.serialization.Serializable

/** Réponse dont on ne lit que meta. */
@Serializable
data class BlMetaOnly(val meta: BlMeta = BlMeta())
