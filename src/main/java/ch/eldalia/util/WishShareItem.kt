package ch.eldalia.util

/**
 * Un set della wishlist pronto da condividere, miniatura compresa.
 */
data class WishShareItem(
    val number: String,
    val name: String,
    val theme: String?,
    val pieces: Int?,
    val imageUrl: String?,
    val legoPrice: Double?,
    val legoUrl: String,
    val shopName: String?,
    val shopPrice: Double?,
    val shopUrl: String?,
    /** Se il prezzo LEGO è il migliore. */
    val legoBest: Boolean = false
)
