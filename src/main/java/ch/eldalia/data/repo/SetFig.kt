package ch.eldalia.data.repo

import java.net.URLEncoder

import kotlinx.serialization.Serializable

/**
 * Minifig contained in a set. `blId` = BrickLink ID when it exists, `rbNum` = Rebrickable number.
 */
@Serializable
data class SetFig(
    val name: String,
    val quantity: Int = 1,
    val imgUrl: String? = null,
    val blId: String? = null,
    val rbNum: String? = null,
) {
    /** Link to the fig on BrickLink: exact page when we have the BL id,
     *  otherwise a minifig catalogue search by name. */
    val brickLinkUrl: String get() =
        if (blId != null) "https://www.bricklink.com/v2/catalog/catalogitem.page?M=$blId"
        else "https://www.bricklink.com/v2/search.page?q=" +
            URLEncoder.encode(name, "UTF-8") + "#T=M"

    /** Detail page of the fig: Brickset when the BL id is known, otherwise Rebrickable;
     *  null without either. */
    val detailUrl: String? get() = when {
        // The BrickLink id wins when both ids are set, because Brickset minifig pages use that id.
        blId != null -> "https://brickset.com/minifigs/$blId"
        // Used only without a BrickLink id; the Rebrickable number goes in the path as given,
        // without encoding.
        rbNum != null -> "https://rebrickable.com/minifigs/$rbNum/"
        else -> null
    }
}
