package ch.eldalia.data.repo

import kotlinx.serialization.Serializable

/** Une correspondance code-barres -> boîte. */
@Serializable
data class BarcodeEntry(
    val code: String,
    val setNum: String,
    val name: String = "",
    val year: Int? = null,
    val img: String? = null,
)
