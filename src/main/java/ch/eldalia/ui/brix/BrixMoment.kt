package ch.eldalia.ui.brix

/**
 * Les moments où Brix RÉAGIT, chacun avec sa pose par défaut.
 */
enum class BrixMoment(val pose: BrixPose) {
    /**
     * This is the default reaction pose. Every constant also needs a gap in BrixLogic.minGap.
     */
    SYNC(BrixPose.PARTY),
    DEAL(BrixPose.LOVE),
    RETIRING(BrixPose.WORRY),
    MISSED(BrixPose.MELT),
    TIP(BrixPose.TIP),
    BOUGHT(BrixPose.PEEK),
    GIFT(BrixPose.PEEK),
}
