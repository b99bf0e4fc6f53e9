package ch.eldalia.data.model

/** Type d'article de la collection — conditionne le flux de valorisation. */
enum class ItemKind {
    SET,         // édition courante
    POLYBAG,     // polybag
    MINIFIG,     // minifigurine
    PROMO,       // cadeau / promo / exclusif
    MOC,         // modèle MOC
    OTHER,       // autre / véhicule...
    /**
     * Declared after OTHER, so adding it kept the earlier ordinals unchanged.
     */
    COLLECTIBLE, // collector
}
