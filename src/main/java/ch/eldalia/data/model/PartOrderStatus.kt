package ch.eldalia.data.model

/**
 * Suivi des pièces manquantes d'un set incomplet.
 *  - [NONE]     : par défaut, aucune action démarrée ;
 *  - [WANTED]   : pièces à commander ;
 *  - [ORDERED]  : commande passée ;
 *  - [RECEIVED] : pièces reçues ;
 *  - [DONE]     : réparation terminée (le set est complet).
 */
enum class PartOrderStatus { NONE, WANTED, ORDERED, RECEIVED, DONE }
