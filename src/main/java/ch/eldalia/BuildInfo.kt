package ch.eldalia

/**
 * Identifiant "facile à lire" de la build en cours : numéro de lot et date de génération.
 */
object BuildInfo {
    /**
     * LOT is written into the startup log line. Both values are plain strings and are never
     * parsed.
     */
    const val LOT = "79"
    const val BUILT = "21.11.2026 16:25"
}
