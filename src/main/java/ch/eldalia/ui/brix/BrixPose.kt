package ch.eldalia.ui.brix

/** Les POSES de Brix. */
enum class BrixPose {
    /**
     * These seven have no BrixFaces branch, so BrixFaces.of returns null for them.
     */
    NEUTRAL, HELLO, PARTY, FIRE, PANIC, MELT, TIP,

    // --- Poses avec visage propre, cf. BrixFaces ---
    FOCUS,
    /** L'heure des zzz : yeux clos. */
    SLEEP,
    PAUSE,
    CURIOUS,
    SURPRISE,
    LOVE,
    WORRY,
    PEEK,
    DANCE,
    SAD,
    /** Brix boude : 4 tapes en 3 s. */
    POUT,
}
