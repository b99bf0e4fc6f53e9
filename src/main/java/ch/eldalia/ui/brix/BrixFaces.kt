package ch.eldalia.ui.brix

import ch.eldalia.ui.brix.BrixFace.Arms
import ch.eldalia.ui.brix.BrixFace.Extra
import ch.eldalia.ui.brix.BrixFace.Mouth
import ch.eldalia.ui.brix.BrixFace.Pupil
import ch.eldalia.ui.brix.BrixFace.Studs

/**
 * VISAGE de Brix pour chaque pose (dp). Une pose sans visage propre renvoie null.
 */
object BrixFaces {

    /**
     * Poses without a branch here (NEUTRAL, HELLO, PARTY, FIRE, PANIC, MELT, TIP) fall to else and
     * get null. A new pose needs its own branch or it silently gets no face. Each omitted argument
     * takes BrixFace's default, so a face only lists what differs.
     */
    fun of(pose: BrixPose): BrixFace? = when (pose) {
        // Bouderie : tête penchée, regard à gauche, petite bouche plate.
        BrixPose.POUT -> BrixFace(lid = 10f,
            brows = listOf(-3f, 5f, 5f, -3f),
            studs = Studs.TILT, mouth = Mouth.FLAT_SMALL, cheeks = 3,
            pupil = Pupil.LEFT, wander = false)
        // Affection : yeux en cœur, sourire large, petit saut.
        BrixPose.LOVE -> BrixFace(pupil = Pupil.HEART,
            mouth = Mouth.BIG, cheeks = 2, studs = Studs.HOP, wander = false)
        // Inquiétude : gros yeux, bouche ondulée, goutte de sueur.
        BrixPose.WORRY -> BrixFace(brows = listOf(4f, -6f, -6f, 4f),
            mouth = Mouth.WAVE, studs = Studs.TILT,
            extras = setOf(Extra.SWEAT), pupil = Pupil.BIG)
        // Surprise dans une boîte : grand sourire, petit saut.
        BrixPose.PEEK -> BrixFace(mouth = Mouth.BIG, cheeks = 2, studs = Studs.HOP,
            wander = false, extras = setOf(Extra.BOX))
        // Le légo sautille, heureux : bouche grand sourire, bras levés, notes.
        BrixPose.DANCE -> BrixFace(low = 8f, mouth = Mouth.BIG, studs = Studs.HOP,
            arms = Arms.UP, extras = setOf(Extra.NOTES), wander = false)
        // Sad: the second-strongest tilt after PAUSE, a frown, drooping studs and tears. As in
        // every other pose here, brows carries exactly four values.
        BrixPose.SAD -> BrixFace(lid = 12f,
            brows = listOf(4f, -5f, -5f, 4f),
            mouth = Mouth.FROWN, studs = Studs.DROOP,
            extras = setOf(Extra.TEARS), wander = false)
        // Concentration : bouche plate, briques.
        BrixPose.FOCUS -> BrixFace(brows = listOf(3f, 0f, 0f, 3f),
            mouth = Mouth.FLAT, cheeks = 0, extras = setOf(Extra.BRICKS))
        // Curiosité : gros yeux qui regardent ailleurs, bouche en “o”.
        BrixPose.CURIOUS -> BrixFace(pupil = Pupil.BIG,
            brows = listOf(0f, 0f, -7f, -2f), mouth = Mouth.O,
            studs = Studs.TILT)
        // SURPRISE : bouche en “O”, petites pupilles, étincelles.
        BrixPose.SURPRISE -> BrixFace(pupil = Pupil.SMALL,
            wander = false, brows = listOf(-8f, -8f, -8f, -8f),
            mouth = Mouth.O, studs = Studs.LIFT,
            extras = setOf(Extra.SPARKS))
        // Sommeil : yeux clos, ronflette.
        BrixPose.SLEEP -> BrixFace(mouth = Mouth.DOT, studs = Studs.DROOP,
            extras = setOf(Extra.ZZZ), closed = true, wander = false)
        // Pause : tête penchée, bouche plate.
        BrixPose.PAUSE -> BrixFace(lid = 14f, mouth = Mouth.FLAT, cheeks = 0, wander = false)
        else -> null
    }
}
