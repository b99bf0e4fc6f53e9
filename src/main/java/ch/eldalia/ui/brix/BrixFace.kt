/*
 * Holds one face of Brix as an immutable value of floats, a brow list and enums; defaults give a
 * smile, studs at rest, arms down.
 */
package ch.eldalia.ui.brix

data class BrixFace(
    val lid: Float = 0f,
    val low: Float = 0f,
    val pupil: Pupil = Pupil.NORMAL,
    val brows: List<Float> = listOf(0f, 0f, 0f, 0f),
    val mouth: Mouth = Mouth.SMILE,
    val cheeks: Int = 1,
    val studs: Studs = Studs.REST,
    val arms: Arms = Arms.DOWN,
    val extras: Set<Extra> = emptySet(),
    val closed: Boolean = false,
    val wander: Boolean = true,
) {
    enum class Mouth { SMILE, BIG, FLAT, FLAT_SMALL, FROWN, WAVE, O, DOT }

    enum class Pupil { NORMAL, BIG, SMALL, STAR, HEART, LEFT }

    enum class Studs { REST, HOP, TILT, LIFT, DROOP }
    enum class Arms { DOWN, UP, POINT }
    /**
     * A face keeps these in a Set, so each extra appears at most once.
     */
    enum class Extra { ZZZ, CONFETTI, SWEAT, TEARS, BULB, SPARKS, NOTES, BRICKS, BOX }
}
