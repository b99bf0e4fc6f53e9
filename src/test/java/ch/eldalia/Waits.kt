package ch.eldalia

/**
 * Délai maximal des attentes des tests : large, pour une machine lente et chargée (CI) ; une attente
 * s'arrête dès que sa condition tient.
 */
const val WAIT_MS = 180_000L
