package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

/** Cached minifig list for a set, with its timestamp and source. */
@Serializable
data class FigCache(val time: Long, val source: String, val figs: List<SetFig>)
