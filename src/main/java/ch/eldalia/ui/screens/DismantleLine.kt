package ch.eldalia.ui.screens

import ch.eldalia.data.db.InventoryPartEntity

/**
 * Une ligne de la liste de sélection démantèlement : une pièce d'inventaire avec le nombre disponible.
 */
internal data class DismantleLine(val part: InventoryPartEntity, val available: Int) {
    /** Clé : pièce | couleur | rechange. */
    val key: String get() = "${part.partNum}|${part.colorId}|${part.isSpare}"
}
