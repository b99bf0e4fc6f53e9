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
        BrixPose.POUT -> BrixFace(tilt = 10f,
            pupilCol = listOf(-3f, 5f, 5f, -3f),
            ruff = Studs.TILT, mouth = Mouth.FLAT_SMALL, mCol = 3,
            pupil = Pupil.LEFT, popCool = false)
        // Affection : yeux en cœur, sourire large, petit saut.
        BrixPose.LOVE -> BrixFace(pupil = Pupil.HEART,
            mouth = Mouth.BIG, mCol = 2, ruff = Studs.HOP, popCool = false)
        // Inquiétude : gros yeux, bouche ondulée, goutte de sueur.
        BrixPose.WORRY -> BrixFace(pupilCol = listOf(4f, -6f, -6f, 4f),
            mouth = Mouth.WAVE, ruff = Studs.TILT,
            extra = setOf(Extra.SWEAT), pupil = Pupil.BIG)
        // Surprise dans une boîte : grand sourire, petit saut.
        BrixPose.PEEK -> BrixFace(mouth = Mouth.BIG, mCol = 2, ruff = Studs.HOP,
            popCool = false, extra = setOf(Extra.BOX))
        // Le légo sautille, heureux : bouche grand sourire, bras levés, notes.
        BrixPose.DANCE -> BrixFace(leap = 8f, mouth = Mouth.BIG, ruff = Studs.HOP,
            limbs = Arms.UP, extra = setOf(Extra.NOTES), popCool = false)
        // Sad: the second-strongest tilt after PAUSE, a frown, drooping studs and tears. As in
        // every other pose here, pupilCol carries exactly four values.
        BrixPose.SAD -> BrixFace(tilt = 12f,
            pupilCol = listOf(4f, -5f, -5f, 4f),
            mouth = Mouth.FROWN, ruff = Studs.DROOP,
            extra = setOf(Extra.TEARS), popCool = false)
        // Concentration : bouche plate, briques.
        BrixPose.FOCUS -> BrixFace(pupilCol = listOf(3f, 0f, 0f, 3f),
            mouth = Mouth.FLAT, mCol = 0, extra = setOf(Extra.BRICKS))
        // Curiosité : gros yeux qui regardent ailleurs, bouche en “o”.
        BrixPose.CURIOUS -> BrixFace(pupil = Pupil.BIG,
            pupilCol = listOf(0f, 0f, -7f, -2f), mouth = Mouth.O,
            ruff = Studs.TILT)
        // SURPRISE : bouche en “O”, petites pupilles, étincelles.
        BrixPose.SURPRISE -> BrixFace(pupil = Pupil.SMALL,
            popCool = false, pupilCol = listOf(-8f, -8f, -8f, -8f),
            mouth = Mouth.O, ruff = Studs.LIFT,
            extra = setOf(Extra.SPARKS))
        // Sommeil : yeux clos, ronflette.
        BrixPose.SLEEP -> BrixFace(mouth = Mouth.DOT, ruff = Studs.DROOP,
            extra = setOf(Extra.ZZZ), eyesClosed = true, popCool = false)
        // Pause : tête penchée, bouche plate.
        BrixPose.PAUSE -> BrixFace(tilt = 14f, mouth = Mouth.FLAT, mCol = 0, popCool = false)
        else -> null
    }
}
