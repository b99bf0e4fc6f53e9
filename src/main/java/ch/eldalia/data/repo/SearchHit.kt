package ch.eldalia.data.repo

import ch.eldalia.data.model.Source

/** A search result with its optional year and image URL, and the source it came from. */
data class SearchHit(
    val setNum: String,
    val name: String,
    val year: Int?,
    val imgUrl: String?,
    val source: Source,
)
