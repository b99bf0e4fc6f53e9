package ch.eldalia.data.repo

/** Saisie d'une pièce manquante : [quantity] s'ajoute (négative : se retire) à celle de la copie. */
data class MissingPartInput(
    val copyId: String,
    val partNum: String,
    val partName: String,
    val colorId: Int,
    val colorName: String,
    val note: String?,
    val quantity: Int,
    val imageUrl: String?,
    val blPartId: String? = null,
    val blColorId: Int? = null,
)
