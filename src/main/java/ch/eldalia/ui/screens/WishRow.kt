package ch.eldalia.ui.screens

/**
 * Une ligne Wishlist = UN set (setNum). [refPrice] = le plus bas des prix connus ; [legoBest] = le prix LEGO officiel
 * est au moins aussi bon que celui du shop (ou le shop n'a pas de prix).
 */
data class WishRow(
    val setNum: String,
    val number: String,
    val name: String,
    val theme: String?,
    val pieces: Int?,
    val image: String?,
    val legoPrice: Double?,
    val legoUrl: String,
    val shopName: String?,
    val shopPrice: Double?,
    val shopUrl: String?,
) {
    /**
     * Null when both prices are unknown; LEGO 49.9 and shop 44.9 give 44.9.
     */
    val refPrice: Double? get() = listOfNotNull(legoPrice, shopPrice).minOrNull()
    /**
     * A tie favours LEGO; false whenever the LEGO price is null.
     */
    val legoBest: Boolean get() = legoPrice != null && (shopPrice == null || legoPrice <= shopPrice)
}
