package ch.eldalia.ui.screens

import ch.eldalia.data.net.LegoProduct
import java.util.concurrent.ConcurrentHashMap

/** Cache partagé du fetch lego.com/fr-ch — toute la session, par numéro de boîte. La valeur est le
 * Result brut : un échec n'est PAS mis en cache (le prochain affichage de la boîte réessaie). */
internal object LegoPageCache {
    /**
     * A successful null means no product page; it is cached like a hit.
     */
    val pages = ConcurrentHashMap<String, Result<LegoProduct?>>()
}
