package ch.eldalia.data.net

/** Collection BrickEconomy. */
data class BeCollection(
    val items: List<BeCollectionItem>,
    /** Devise de la collection (ex. « USD »). */
    val currency: String,
)
