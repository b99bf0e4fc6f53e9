/*
 * Serializable record of one owned copy of a set, holding its build, display, loan, sale, gift and
 * wishlist flags, optional completeness checks, dates as epoch-millisecond Longs and a price whose
 * currency defaults to "CHF". createdAt and updatedAt take the current time only when not passed,
 * so copy() keeps the old values unless they are set. Tags are stored as one comma-separated
 * string and read back through tagList.
 */
package ch.eldalia.data.db

import kotlinx.serialization.Serializable

/** Exemplaire de boîte détenu. */
@Serializable
data class CopyEntity(
    val id: String,
    val setNum: String,
    val buildStatus: String = "SEALED",
    val displayed: Boolean = false,             // exposé
    val sold: Boolean = false,
    val lent: Boolean = false,
    val lentTo: String = "",
    val wishlist: Boolean = false,
    val partsChecked: Boolean = false,
    val minifigsComplete: Boolean? = null,
    val boxPresent: Boolean? = null,
    val instructionsPresent: Boolean? = null,
    val stickersPresent: Boolean? = null,
    val purchaseDate: Long? = null,
    val buildDate: Long? = null,
    val purchasePrice: Double? = null,
    val purchaseCurrency: String = "CHF",
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    val variant: String = "",
    val soldDate: Long? = null,
    val soldPrice: Double? = null,
    val lentSince: Long? = null,
    val tags: String = "",                // tags séparés par virgule
    val figCode: String = "",
    val gift: Boolean = false,            // reçu en cadeau
    val giftFrom: String = "",            // nom du donneur (optionnel)
    val dismantledAt: Long? = null        // détruit / démonté
) {
    /**
     * Splits on commas, trims each piece and drops blanks, so " star, ,ucs," gives [star, ucs] and
     * an empty tags string gives an empty list.
     */
    val tagList: List<String>
        get() = tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Plus dans la collection : vendu ou démonté. */
    val gone: Boolean get() = sold || dismantledAt != null
}
