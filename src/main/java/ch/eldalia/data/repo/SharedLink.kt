package ch.eldalia.data.repo

import ch.eldalia.data.net.Offer

/** Article reconnu à partir d'un lien partagé. */
data class SharedLink(
    val url: String,
    val shop: String,
    val offer: Offer?,
    val candidates: List<String>,
    val error: String?,
)
