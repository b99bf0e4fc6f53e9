package ch.eldalia.data.model

/**
 * Nature d'une entrée de l'historique des prix.
 *  - RETAIL / NEW / USED : prix de référence (magasin, neuf, occasion) ;
 *  - OFFER : offre de vente ;
 *  - OFFER_REGULAR : offre au prix régulier.
 */
enum class PriceKind { RETAIL, NEW, USED, OFFER, OFFER_REGULAR }
