/*
 * IOException carrying a Brickset error detail, prefixed in its message.
 */
package ch.eldalia.data.net

import java.io.IOException

/** Erreur fonctionnelle Brickset. */
class BsCollectionError(val detail: String) : IOException("Brickset : $detail") {
    /**
     * Case-insensitive: a detail containing hash or login counts as invalid.
     */
    val invalidHash: Boolean get() = detail.contains("hash", true) || detail.contains("login", true)
}
