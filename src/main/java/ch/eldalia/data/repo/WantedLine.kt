package ch.eldalia.data.repo

/**
 * Ligne de Wanted List BrickLink : pièce + couleur, quantité manquante et part couverte par les
 * pièces lâches. Exportable seulement avec les identifiants BrickLink de la pièce et de la couleur.
 */
data class WantedLine(
    val partNum: String,
    val colorId: Int,
    val blPartId: String?,
    val blColorId: Int?,
    val partName: String,
    val colorName: String,
    val needed: Int,
    val fromLoose: Int,
) {
    /** Reste à acheter. */
    val toBuy: Int get() = needed - fromLoose

    val exportable: Boolean get() = !blPartId.isNullOrBlank() && blColorId != null
}
