package ch.eldalia.data.repo

/** Résultat d'une synchro Rebrickable. */
data class WishlistImport(
    /** Toutes les clés de la wishlist Rebrickable existante. */
    val found: List<String>,
    /** Clés réintroduites dans la wishlist. */
    val added: List<String>,
    /** Clés enregistrées « retirées de Lego.com ». */
    val removedOnLego: List<String>,
)
