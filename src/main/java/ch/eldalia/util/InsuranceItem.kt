package ch.eldalia.util

import java.io.File

/** Lot tel qu'il figure dans l'inventaire d'assurance. */
data class InsuranceItem(
    val number: String,
    val name: String,
    val theme: String?,
    val year: Int?,
    val pieces: Int?,
    val status: String,
    val purchaseDate: String?,
    val purchasePrice: Double?,
    /** Vrai si le lot est un cadeau. */
    val gift: Boolean,
    /** De qui vient le cadeau. */
    val giftFrom: String,
    /** Valeur retenue pour l'estimation. */
    val value: Double?,
    /** Vrai si [value] est un prix de vente public. */
    val valueEstimated: Boolean,
    val imageUrl: String?,
    /** Photos du lot. */
    val photos: List<File>
)
