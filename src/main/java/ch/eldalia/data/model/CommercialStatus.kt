package ch.eldalia.data.model

/** État commercial / RRP. */
enum class CommercialStatus {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    ON_SALE,     // en vente / actif
    RETIRING,    // en voie d'être retiré
    RETIRED,     // non produit / retiré
    NOT_RETAIL,  // non vendu au détail (promo, collectible, exclusif)
    UNKNOWN,
}
