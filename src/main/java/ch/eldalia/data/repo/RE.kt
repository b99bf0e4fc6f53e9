package ch.eldalia.data.repo

/** Réglages de l'envoi des retours à l'Atelier. */
object RE {
    /** Le plafond [cap] s'il est positif, sinon [fallback]. */
    fun capOr(cap: Int, fallback: Int): Int = if (cap > 0) cap else fallback
}
