/*
 * Draws the Brix character with Compose DrawScope calls. drawBrix fits a 200×200 art grid into the
 * host, then hands a Pen, a thin wrapper over the scope, either to one routine per pose or, for
 * any other pose, to face, which builds the figure from a BrixFace description. Every routine
 * paints back to front, so the order of calls decides what covers what: back headwear, studs,
 * body, limbs, eyes, mid-face costume, brows, cheeks, mouth, then front headwear. Shapes come from
 * primitives or from SVG-style path strings, which are parsed once and kept in a shared cache
 * keyed by the exact string. Animated values that end up inside path strings are snapped to fixed
 * steps first, which limits how many distinct keys reach the cache.
 */
package ch.eldalia.ui.brix

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

/**
 * Vector art for Brix, drawn from path strings and primitive shapes into a
 * 200×200 design space that is scaled to fit the host.
 */
object BrixArt {
    /**
     * Palette used by every pose, chosen by role. MOUTH also draws brows, lid edges and closed-eye
     * curves, and BODY is reused to paint lids and covers over the eyes.
     */
    private val BODY = Color(0xFFF57C1F)
    private val STUD = Color(0xFFFF9A45)
    private val SHADE = Color(0xFFE06A10)
    private val FEET = Color(0xFFB9520A)
    private val MOUTH = Color(0xFF7A3306)
    private val SHINE = Color(0xFFFF9F55)
    private val INK = Color(0xFF2B2118)
    private val CHEEK = Color(0xFFFF5E5E)
    private val TONGUE = Color(0xFFFF7A7A)
    private val TEAR = Color(0xFF9FE3FF)
    private val GOLD = Color(0xFFFFD23F)
    private val PINK = Color(0xFFFF7AB8)
    private val MINT = Color(0xFF5EE6C1)
    private val WHITE = Color.White

    /** parsePathString is not free per frame — parsed paths are cached. */
    private val cache = HashMap<String, Path>()

    /**
     * Returns the parsed Path for a path string and parses it only on the first request. Keys are
     * the exact text, so any change in how a number is written, even 44.0 versus 44, makes a new
     * entry.
     */
    private fun path(d: String): Path {
        // The size check runs before the lookup, so the map can hold 601 entries before it is
        // emptied. Clearing also drops Paths used earlier in the current frame, and those are
        // simply parsed again.
        if (cache.size > 600) cache.clear()
        // getOrPut parses only on a miss. The returned Path is shared by every caller that uses
        // the same string, so it must not be modified.
        return cache.getOrPut(d) { PathParser().parsePathString(d).toPath() }
    }

    /** Clamps to -1..1 and snaps to steps of 1/50. */
    private fun quantize(v: Float): Float = round(v.coerceIn(-1f, 1f) * 50f) / 50f

    /**
     * Draws [pose] (wearing [costume]) with [anim] motion centred in the host.
     */
    fun DrawScope.drawBrix(
        pose: BrixPose,
        costume: BrixCostume = BrixCostume.NONE,
        anim: BrixAnim = BrixAnim(),
    ) {
        // Scale that fits the 200-unit grid into the shorter side; for example, a 300×200 host
        // gives s = 1.
        val s = minOf(size.width, size.height) / 200f
        // The leftover width is split evenly to centre the art: for 300×200, dx = (300 − 200)/2 =
        // 50. shake is in grid units and is multiplied by s because this offset is applied outside
        // the scale.
        val dx = (size.width - 200f * s) / 2f + anim.shake * s
        // The same for the height, with bob as the vertical offset. In a 300×200 host the leftover
        // height is 0, so dy is just bob × s.
        val dy = (size.height - 200f * s) / 2f + anim.bob * s
        // Translating first and scaling inside means every call below is in art-grid units, with
        // the origin at the grid's top-left corner.
        translate(dx, dy) {
            withTransform({ scale(s, s, Offset.Zero) }) {
                // A new Pen is made per call and holds only the scope. Nothing carries over
                // between frames except the path cache.
                val d = Pen(this)
                // Seven poses have their own routines. MELT ignores both costume and anim, while
                // PARTY and PANIC ignore anim. Every other pose is looked up in BrixFaces, and a
                // null result falls back to a default BrixFace().
                when (pose) {
                    BrixPose.NEUTRAL -> d.neutral(costume, anim)
                    BrixPose.HELLO -> d.hello(costume, anim)
                    BrixPose.PARTY -> d.party(costume)
                    BrixPose.FIRE -> d.fire(costume, anim)
                    BrixPose.PANIC -> d.panic(costume)
                    BrixPose.MELT -> d.melt()
                    BrixPose.TIP -> d.tip(costume, anim)
                    else -> d.face(BrixFaces.of(pose) ?: BrixFace(), costume, anim)
                }
            }
        }
    }

    /** Inside the scaled design space: every coordinate below is art-grid. */
    private class Pen(val d: DrawScope) {
        /**
         * Rounded rectangle given by its top-left corner, with the same corner radius on both axes
         * and an optional alpha.
         */
        fun rect(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, a: Float = 1f) =
            d.drawRoundRect(c, Offset(x, y), Size(w, h), CornerRadius(r, r), alpha = a)

        /**
         * Oval given by centre and radii, converted to the top-left corner and full size that
         * DrawScope takes. For example, oval(100, 186, 56, 6) covers x 44..156 and y 180..192.
         */
        fun oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Color, a: Float = 1f) =
            d.drawOval(c, Offset(cx - rx, cy - ry), Size(rx * 2, ry * 2), alpha = a)

        fun dot(cx: Float, cy: Float, r: Float, c: Color) =
            d.drawCircle(c, r, Offset(cx, cy))

        /**
         * Fills a path string, using the cache.
         */
        fun fill(p: String, c: Color, a: Float = 1f) = d.drawPath(path(p), c, alpha = a)

        /**
         * Strokes a path string at width w with round caps, so open curves such as mouths and arms
         * end in rounded tips.
         */
        fun line(p: String, c: Color, w: Float) =
            d.drawPath(path(p), c, style = Stroke(w, cap = StrokeCap.Round))

        /** Draws [block] rotated by [deg] about (px, py). */
        fun rot(deg: Float, px: Float, py: Float, block: () -> Unit) =
            d.withTransform({ rotate(deg, Offset(px, py)) }) { block() }

        /**
         * Draws two stud blocks, each a rounded rectangle topped by an oval centred on its upper
         * edge. With the default y of 54 the blocks reach 78, and the body drawn afterwards from
         * 72 covers their lowest 6 units.
         */
        fun studs(y: Float = 54f) {
            rect(55f, y, 34f, 24f, 5f, SHADE); oval(72f, y, 17f, 7f, STUD)
            rect(111f, y, 34f, 24f, 5f, SHADE); oval(128f, y, 17f, 7f, STUD)
        }

        /**
         * Draws the body block plus a faded highlight strip, inset 8 from the left and 10 from the
         * top. h changes only the body; the strip is always 58 tall.
         */
        fun body(top: Float = 72f, h: Float = 110f) {
            rect(40f, top, 120f, h, 16f, BODY)
            rect(48f, top + 10f, 9f, 58f, 4.5f, SHINE, 0.8f)
        }

        /**
         * Draws both eyes at height cy, 44 units apart. pupilDx and pupilDy move pupils and
         * highlights together, and each highlight sits 3 right of and 4 above its pupil's centre.
         */
        fun eyes(cy: Float, pupilDx: Float = 3f, pupilDy: Float = 3f, blink: Float = 0f) {
            // A blink above 0.5 replaces the open eyes with two downward-bowing arcs. The switch
            // is all or nothing, so any blink from 0 to 0.5 shows fully open eyes.
            if (blink > 0.5f) {
                // cy is written into the string, so each distinct eye height adds its own cache
                // entry.
                line("M64 $cy Q78 ${cy + 8f} 92 $cy", INK, 4f)
                line("M108 $cy Q122 ${cy + 8f} 136 $cy", INK, 4f)
            } else {
                oval(78f, cy, 15f, 18f, WHITE); oval(122f, cy, 15f, 18f, WHITE)
                dot(78f + pupilDx, cy + pupilDy, 7f, INK)
                dot(122f + pupilDx, cy + pupilDy, 7f, INK)
                dot(81f + pupilDx, cy + pupilDy - 4f, 2.5f, WHITE)
                dot(125f + pupilDx, cy + pupilDy - 4f, 2.5f, WHITE)
            }
        }

        /**
         * Cheek blush ovals mirrored about x = 100, at low alpha by default.
         */
        fun cheeks(cy: Float = 136f, a: Float = 0.35f) {
            oval(60f, cy, 7f, 4f, CHEEK, a); oval(140f, cy, 7f, 4f, CHEEK, a)
        }

        /**
         * Draws the costume's headwear, shifted so it follows [top]. With
         * [before] set it draws the parts that go behind the body (ears,
         * pillow), otherwise the parts worn in front.
         */
        fun hat(costume: BrixCostume, top: Float, before: Boolean) =
            d.translate(top = top - 72f) {
                // Each costume draws in at most one of the two passes. BUNNY and PILLOW draw only
                // when before is set, the others only when it is not, and NONE, BAND and SHADES
                // draw in neither; midCostume handles BAND and SHADES.
                when (costume) {
                    BrixCostume.BUNNY -> if (before) {
                        // Each ear is a white oval with a smaller inner oval, rotated about a
                        // point low on the ear. The tilts are -12° for the left ear and 18° for
                        // the right, so the ears lean apart.
                        rot(-12f, 70f, 60f) { oval(70f, 34f, 12f, 34f, WHITE); oval(70f, 34f, 6f, 24f, Color(0xFFFFB3C7)) }
                        rot(18f, 130f, 60f) { oval(130f, 34f, 12f, 34f, WHITE); oval(130f, 34f, 6f, 24f, Color(0xFFFFB3C7)) }
                    }
                    BrixCostume.PUMPKIN -> if (!before) {
                        oval(100f, 58f, 54f, 30f, Color(0xFFFF6A00))
                        line("M76 32 Q70 58 76 86 M100 28 L100 88 M124 32 Q130 58 124 86", Color(0xFFD45200), 3f)
                        line("M96 30 Q94 18 104 12", Color(0xFF3E8E2E), 6f)
                        fill("M80 54 L88 46 L94 56 Z M106 56 L112 46 L120 54 Z", Color(0xFF2A1446))
                        fill("M82 66 L90 72 L96 66 L104 72 L110 66 L118 70 Q100 82 82 66 Z", Color(0xFF2A1446))
                    }
                    BrixCostume.SANTA -> if (!before) {
                        fill("M48 70 Q70 8 128 18 Q166 26 168 58 L152 62 Q140 40 118 38 Q140 52 150 70 Z", Color(0xFFD62828))
                        // The brim runs from 62 to 78, across the body's top edge at 72, so it
                        // covers the seam.
                        rect(40f, 62f, 120f, 16f, 8f, WHITE)
                        dot(164f, 62f, 11f, WHITE)
                    }
                    // the beanie covers the stud row
                    BrixCostume.BEANIE -> if (!before) {
                        fill("M50 74 C48 26 152 26 150 74 Z", Color(0xFF2E6FD8))
                        rect(44f, 66f, 112f, 16f, 8f, Color(0xFFDCE8FF))
                        dot(100f, 28f, 11f, WHITE)
                    }
                    BrixCostume.HELMET -> if (!before) {
                        // The dome reaches down to 76 and its rim to 80. Because they are drawn in
                        // the front pass, they cover the body's top.
                        fill("M48 76 C48 34 152 34 152 76 Z", Color(0xFFFFC21A))
                        rect(40f, 70f, 120f, 10f, 5f, Color(0xFFE8AA00))
                        rect(94f, 38f, 12f, 34f, 5f, Color(0xFFFFD84D))
                    }
                    // the pillow lies under Brix, drawn behind him
                    BrixCostume.PILLOW -> if (before) {
                        // Rotated -6° about a point near the pillow's centre.
                        rot(-6f, 100f, 178f) {
                            rect(18f, 158f, 164f, 36f, 16f, Color(0xFFE8EEFF))
                            line("M34 170 Q100 180 166 170", Color(0xFFC7D2FF), 3f)
                        }
                    }
                    BrixCostume.GIFT -> if (!before) {
                        // The box sits at x 136..182, overlapping the body's right edge at 160.
                        // Since it is drawn in the front pass and shifted by top − 72, it covers
                        // the body and moves up with the head in raised poses.
                        rect(136f, 128f, 46f, 40f, 6f, Color(0xFF2E6FD8))
                        rect(154f, 128f, 10f, 40f, 0f, Color(0xFFFFC21A))
                        rect(136f, 142f, 46f, 9f, 0f, Color(0xFFFFC21A))
                        fill("M159 128 Q143 108 152 106 Q163 106 159 128 Q163 106 174 108 Q183 112 159 128 Z", Color(0xFFFFC21A))
                    }
                    // The when lists every costume and has no else, so any new costume needs a
                    // branch here.
                    BrixCostume.NONE, BrixCostume.BAND, BrixCostume.SHADES -> {}
                }
            }

        /** Costume parts worn across the face (band, shades). */
        fun midCostume(costume: BrixCostume, top: Float = 72f) =
            d.translate(top = top - 72f) {
                // Shifted the same way as hat. Every caller shown uses the default top of 72.
                when (costume) {
                    BrixCostume.BAND -> {
                        // The band crosses the full body width from y 80 to 90, with a faint white
                        // strip along its top edge.
                        rect(40f, 80f, 120f, 10f, 0f, Color(0xFF2E6FD8))
                        rect(40f, 80f, 120f, 3f, 0f, WHITE, 0.35f)
                    }
                    BrixCostume.SHADES -> {
                        // The lenses span y 98..122, over the eyes that eyes() draws at cy 112. A
                        // bar joins the lenses, and a short white stroke puts a glint on the left
                        // lens.
                        rect(58f, 98f, 38f, 24f, 10f, INK); rect(104f, 98f, 38f, 24f, 10f, INK)
                        line("M96 106 L104 106", INK, 4f); line("M64 104 L76 104", WHITE, 4f)
                    }
                    else -> {}
                }
            }

        /** The top stud row, skipped where the costume hides it. */
        fun studsOr(costume: BrixCostume, y: Float = 54f) {
            if (!hidesStuds(costume)) studs(y)
        }

        /**
         * PUMPKIN, BEANIE and HELMET cover the top stud row. Poses check this before drawing that
         * row, either here or through studsOr.
         */
        private fun hidesStuds(c: BrixCostume) =
            c == BrixCostume.PUMPKIN || c == BrixCostume.BEANIE || c == BrixCostume.HELMET

        /**
         * Brows are drawn only for these five costumes; for any other, such as BUNNY or HELMET,
         * they are left out.
         */
        fun browsShown(c: BrixCostume) =
            c == BrixCostume.NONE || c == BrixCostume.BAND || c == BrixCostume.SHADES
                || c == BrixCostume.GIFT || c == BrixCostume.PILLOW

        /**
         * Standing pose. Each call covers the ones before it: shadow, feet, back headwear, studs,
         * body, arms, eyes, face costume, brows, cheeks, smile, then front headwear.
         */
        fun neutral(c: BrixCostume, a: BrixAnim) {
            // Ground shadow in black at 15% alpha, under the feet.
            oval(100f, 186f, 56f, 6f, Color.Black, 0.15f)
            // The feet come before the body, whose bottom edge at 172 overlaps their tops at 166.
            rect(62f, 166f, 26f, 16f, 8f, FEET); rect(112f, 166f, 26f, 16f, 8f, FEET)
            hat(c, 72f, true)
            studsOr(c)
            body(top = 72f, h = 100f)
            line("M42 128 Q26 136 30 152", SHADE, 9f); line("M158 128 Q174 136 170 152", SHADE, 9f)
            // Only blink is animated here; the pupils keep the default offset of 3, 3.
            eyes(112f, blink = a.blink)
            midCostume(c)
            if (browsShown(c)) {
                line("M64 90 Q76 84 88 90", MOUTH, 3.5f); line("M112 88 Q124 82 136 86", MOUTH, 3.5f)
            }
            cheeks()
            line("M86 140 Q102 156 116 138", MOUTH, 4f)
            hat(c, 72f, false)
        }

        /**
         * Waving pose at the usual head height of 72, with the default body height of 110.
         */
        fun hello(c: BrixCostume, a: BrixAnim) {
            hat(c, 72f, true)
            // The studs are drawn by hand instead of with studs(), because the right block is
            // tilted 8° about (128, 62) and sits 4 units higher. The same hidesStuds rule still
            // applies.
            if (!hidesStuds(c)) {
                rect(55f, 54f, 34f, 24f, 5f, SHADE); oval(72f, 54f, 17f, 7f, STUD)
                rot(8f, 128f, 62f) { rect(111f, 50f, 34f, 24f, 5f, SHADE); oval(129f, 51f, 17f, 7f, STUD) }
            }
            body()
            line("M42 130 Q26 138 30 154", SHADE, 9f)
            // The raised arm, hand and motion marks swing together about the shoulder at (158,
            // 122). A pulse of 1 turns them 10°, and a negative pulse turns them the other way.
            rot(a.pulse * 10f, 158f, 122f) {
                line("M158 122 Q180 106 174 82", SHADE, 9f)              // the waving hand, held high
                dot(174f, 78f, 8f, BODY)
                line("M186 66 L194 60 M188 80 L198 80 M184 92 L192 98", WHITE, 3f)
            }
            // Pupils sit 1 unit higher than the default.
            eyes(112f, pupilDy = 2f, blink = a.blink)
            midCostume(c)
            if (browsShown(c)) line("M62 86 Q76 78 90 86", MOUTH, 3.5f)
            cheeks(a = 0.4f)
            fill("M84 138 Q100 162 116 138 Z", MOUTH)    // big happy mouth
            oval(100f, 150f, 7f, 4f, TONGUE)
            hat(c, 72f, false)
        }

        /**
         * Celebrating pose. It takes no anim, so every part of it is static.
         */
        fun party(c: BrixCostume) {
            rot(20f, 18f, 42f) { rect(14f, 40f, 8f, 5f, 1f, GOLD) }
            rot(-25f, 180f, 36f) { rect(176f, 34f, 8f, 5f, 1f, MINT) }
            dot(34f, 70f, 3.5f, PINK); dot(168f, 66f, 3.5f, GOLD)     // confetti: never moves
            rect(186f, 96f, 7f, 4f, 1f, PINK); rect(8f, 104f, 7f, 4f, 1f, MINT)
            hat(c, 72f, true)
            if (!hidesStuds(c)) {
                // The stud blocks tilt apart by -10° and 10° and sit 6 units higher than at rest.
                rot(-10f, 72f, 60f) { rect(55f, 48f, 34f, 24f, 5f, SHADE); oval(71f, 49f, 17f, 7f, STUD) }
                rot(10f, 128f, 60f) { rect(111f, 48f, 34f, 24f, 5f, SHADE); oval(129f, 49f, 17f, 7f, STUD) }
            }
            body()
            line("M42 122 Q22 104 28 82", SHADE, 9f); dot(28f, 78f, 8f, BODY)       // arms up, fists raised
            line("M158 122 Q178 104 172 82", SHADE, 9f); dot(172f, 78f, 8f, BODY)
            // The eyes here are arcs drawn directly rather than through eyes(), so blink has no
            // effect on this pose.
            line("M64 116 Q78 100 92 116", INK, 5f); line("M108 116 Q122 100 136 116", INK, 5f)  // happy ^ eyes
            oval(60f, 132f, 8f, 4.5f, CHEEK, 0.45f); oval(140f, 132f, 8f, 4.5f, CHEEK, 0.45f)
            fill("M80 132 Q100 170 120 132 Z", MOUTH); oval(100f, 150f, 9f, 5f, TONGUE)
            hat(c, 72f, false)
        }

        /**
         * Fired-up pose. The head is raised to top 66 with studs at 44, and the body is lengthened
         * to 116 so that its bottom stays at 182, the same as 72 + 110.
         */
        fun fire(c: BrixCostume, a: BrixAnim) {
            fill("M20 60 L24 70 L34 74 L24 78 L20 88 L16 78 L6 74 L16 70 Z", WHITE)       // sparks
            fill("M178 48 L181 55 L188 58 L181 61 L178 68 L175 61 L168 58 L175 55 Z", GOLD)
            // hat receives 66, so the headwear moves up 6 along with the head.
            hat(c, 66f, true)
            studsOr(c, 44f)
            body(66f, 116f)
            line("M42 126 Q24 128 26 146", SHADE, 9f); line("M158 126 Q176 128 174 146", SHADE, 9f)
            line("M18 138 L12 134 M18 148 L11 150 M182 138 L188 134 M182 148 L189 150", WHITE, 2.5f)
            oval(78f, 108f, 17f, 20f, WHITE); oval(122f, 108f, 17f, 20f, WHITE)     // big shocked eyes
            // A pulse of 1 gives a factor of 1.12 and a pulse of -1 gives 0.88.
            val flame = 1f + 0.12f * a.pulse                       // the flames pulse
            // Each flame is scaled about its own base point, so the base stays put and only the
            // tip stretches. The cached Paths stay in grid units and are scaled at draw time.
            d.withTransform({ scale(flame, flame, Offset(78f, 124f)) }) {
                fill("M78 124 C66 114 72 100 78 90 C80 100 90 104 86 116 C85 121 82 124 78 124 Z", Color(0xFFFF4D2E))
                fill("M78 121 C73 115 76 108 79 103 C80 109 84 112 82 117 Z", GOLD)
            }
            d.withTransform({ scale(flame, flame, Offset(122f, 124f)) }) {
                fill("M122 124 C110 114 116 100 122 90 C124 100 134 104 130 116 C129 121 126 124 122 124 Z", Color(0xFFFF4D2E))
                fill("M122 121 C117 115 120 108 123 103 C124 109 128 112 126 117 Z", GOLD)
            }
            oval(100f, 148f, 8f, 10f, MOUTH)                        // O-mouth: exclamation
            hat(c, 66f, false)
        }

        /**
         * Panicked pose, with the head 8 units above rest and the body 118 tall, so it still ends
         * at 182.
         */
        fun panic(c: BrixCostume) {
            fill("M28 88 Q24 96 28 100 Q32 96 28 88 Z", TEAR)
            fill("M172 80 Q168 88 172 92 Q176 88 172 80 Z", TEAR)
            hat(c, 64f, true)
            studsOr(c, 42f)
            body(64f, 118f)
            line("M42 160 Q38 142 54 138", SHADE, 9f); dot(58f, 136f, 9f, STUD)     // hands raised
            line("M158 160 Q162 142 146 138", SHADE, 9f); dot(142f, 136f, 9f, STUD) // to the face
            oval(78f, 104f, 17f, 21f, WHITE); oval(122f, 104f, 17f, 21f, WHITE)
            // Tiny pupils centred in the whites, with no highlights.
            dot(78f, 104f, 3.5f, INK); dot(122f, 104f, 3.5f, INK)
            if (browsShown(c)) {   // worried brows
                line("M62 76 Q72 70 86 78", MOUTH, 3.5f)
                line("M114 78 Q128 70 138 76", MOUTH, 3.5f)
            }
            oval(100f, 150f, 9f, 15f, MOUTH)
            hat(c, 64f, false)
        }

        /** The melted pose, shifted 40 down. */
        fun melt() = d.translate(top = 40f) {
            // Takes no costume or anim, and draws no shadow, headwear or brows.
            fill("M10 152 C10 132 30 124 44 124 C48 100 66 88 100 88 C134 88 152 100 156 124 C170 124 190 132 190 152 Z", BODY)
            fill("M60 152 C62 146 70 146 72 152 Z M132 152 C134 144 146 144 148 152 Z", SHADE)   // feet melted to nubs
            rot(-38f, 41f, 114f) { rect(26f, 104f, 30f, 20f, 5f, SHADE); oval(34f, 106f, 15f, 6f, STUD) }  // stud slid off, left
            rot(70f, 165f, 132f) { rect(150f, 122f, 30f, 20f, 5f, SHADE); oval(172f, 130f, 15f, 6f, STUD) } // and right
            oval(80f, 118f, 14f, 13f, WHITE); oval(120f, 118f, 14f, 13f, WHITE)     // half-lidded eyes
            // Body-coloured bands cover each white from its top, around 105, down to 116, forming
            // heavy lids. The stroke below draws their lower edges.
            fill("M66 116 L94 116 L94 104 L66 104 Z M106 116 L134 116 L134 104 L106 104 Z", BODY)
            line("M66 116 L94 116 M106 116 L134 116", MOUTH, 3f)
            dot(80f, 123f, 5f, INK); dot(120f, 123f, 5f, INK)
            fill("M76 130 Q72 140 76 144 Q80 140 76 130 Z", TEAR)   // a tear
            line("M90 142 Q100 134 110 142", MOUTH, 4f)             // small frown
        }

        /**
         * Idea pose. The bulb's glow has radius 14 + 1.5 × pulse, so a pulse of 1 gives 15.5.
         */
        fun tip(c: BrixCostume, a: BrixAnim) {
            line("M100 2 L100 10 M78 10 L83 16 M122 10 L117 16", WHITE, 3f)         // sparkle: still
            dot(100f, 28f, 14f + a.pulse * 1.5f, Color(0xFFFFF6B0))
            rect(94f, 40f, 12f, 9f, 2f, Color(0xFF9A9A9A))           // the bulb's base
            hat(c, 72f, true)
            studsOr(c)
            body()
            line("M42 130 Q26 138 30 154", SHADE, 9f)
            line("M158 126 Q178 116 174 96", SHADE, 9f); dot(174f, 92f, 7f, BODY)   // raised hand
            rect(171f, 76f, 6f, 14f, 3f, BODY)
            eyes(112f, pupilDx = 2f, pupilDy = -6f, blink = a.blink)               // looking up
            midCostume(c)
            // Only the right brow is drawn, raised.
            if (browsShown(c)) line("M112 86 Q124 78 136 84", MOUTH, 3.5f)
            line("M88 146 Q104 154 116 140", MOUTH, 4f)
            hat(c, 72f, false)
        }

        /**
         * Builds a pose from a BrixFace: which studs, arms, pupils, lids, brows, cheeks, mouth and
         * extras to draw. Extra.BOX replaces the shadow, feet and arms with a box.
         */
        fun face(f: BrixFace, c: BrixCostume, a: BrixAnim) {
            val box = BrixFace.Extra.BOX in f.extras
            // the pillow is drawn first, behind everything else
            if (c == BrixCostume.PILLOW) hat(c, 72f, true)
            if (!box) oval(100f, 186f, 56f, 6f, Color.Black, 0.15f)
            if (box) {
                // the box hides his feet and arms
                rect(22f, 150f, 156f, 46f, 6f, Color(0xFFC98A4B))
                rect(22f, 150f, 156f, 10f, 0f, Color(0xFFA86F37))
            } else {
                rect(62f, 166f, 26f, 16f, 8f, FEET); rect(112f, 166f, 26f, 16f, 8f, FEET)
            }
            // Together with the PILLOW guard above, this makes the back headwear pass run exactly
            // once. For every costume other than PILLOW, it runs after the feet or the box.
            if (c != BrixCostume.PILLOW) hat(c, 72f, true)
            // hop is passed straight to faceStuds, where only Studs.HOP uses it.
            if (!hidesStuds(c)) faceStuds(f.studs, a.hop)
            body(top = 72f, h = 100f)
            // With the box, no arms are drawn at all.
            if (!box) faceArms(f.arms)
            // Only faces that wander move their pupils. look is clamped, snapped to steps of 0.02
            // and scaled to at most ±4 units; for example, 0.337 becomes 0.34 and then 1.36. The
            // snapping also bounds the number of distinct star and heart path strings.
            val look = if (f.wander) quantize(a.look) * 4f else 0f
            faceEye(78f, f, look, a.blink)
            faceEye(122f, f, look, a.blink)
            midCostume(c)
            if (browsShown(c)) {
                // brows needs at least four entries. They are offsets from y 88 for the left
                // brow's outer and inner ends, then the right brow's inner and outer ends.
                // Positive values move an end down.
                val b = f.brows
                line("M64 ${88f + b[0]} L88 ${88f + b[1]}", MOUTH, 3.5f)
                line("M112 ${88f + b[2]} L136 ${88f + b[3]}", MOUTH, 3.5f)
            }
            // Level 1 is the default blush, while 2 and 3 are larger and stronger. Any other
            // value, including 0, draws no cheeks.
            when (f.cheeks) {
                1 -> cheeks()
                2 -> { oval(58f, 136f, 10f, 6f, CHEEK, 0.45f); oval(142f, 136f, 10f, 6f, CHEEK, 0.45f) }
                3 -> { oval(56f, 136f, 13f, 8f, CHEEK, 0.6f); oval(144f, 136f, 13f, 8f, CHEEK, 0.6f) }
            }
            faceMouth(f.mouth)
            hat(c, 72f, false)
            // Extras come last, so they sit over everything, including the front headwear.
            faceExtras(f.extras, a)
        }

        // The top stud row, posed per face: resting, hopping, tilted, lifted or drooping.
        private fun leftStuds() {
            rect(55f, 54f, 34f, 24f, 5f, SHADE); oval(72f, 54f, 17f, 7f, STUD)
        }

        private fun rightStuds() {
            rect(111f, 54f, 34f, 24f, 5f, SHADE); oval(128f, 54f, 17f, 7f, STUD)
        }

        /**
         * Studs.HOP moves the blocks in alternation: the left rises 7 × hop and the right 7 × (1 −
         * hop). So hop 0 lifts only the right, hop 1 only the left, and 0.5 lifts both by 3.5.
         */
        private fun faceStuds(st: BrixFace.Studs, hop: Float) = when (st) {
            BrixFace.Studs.REST -> { leftStuds(); rightStuds(); Unit }
            BrixFace.Studs.HOP -> {
                d.translate(top = -7f * hop) { leftStuds() }
                d.translate(top = -7f * (1f - hop)) { rightStuds() }
            }
            BrixFace.Studs.TILT -> {
                leftStuds()
                // Only the right block tips, by 12° about (128, 72).
                rot(12f, 128f, 72f) { rightStuds() }
            }
            BrixFace.Studs.LIFT -> d.translate(top = -6f) {
                leftStuds(); rightStuds()
            }
            BrixFace.Studs.DROOP -> {
                // The two blocks tilt in opposite directions, 10° each, each about its own point
                // on y 72.
                rot(-10f, 72f, 72f) { leftStuds() }
                rot(10f, 128f, 72f) { rightStuds() }
            }
        }

        // The arms for a face pose.
        private fun faceArms(arms: BrixFace.Arms) = when (arms) {
            BrixFace.Arms.DOWN -> {
                line("M42 128 Q26 136 30 152", SHADE, 9f)
                line("M158 128 Q174 136 170 152", SHADE, 9f)
            }
            // Raised arms, without the fists that party draws.
            BrixFace.Arms.UP -> {
                line("M42 122 Q24 104 30 84", SHADE, 9f)
                line("M158 122 Q176 104 170 84", SHADE, 9f)
            }
            BrixFace.Arms.POINT -> {  // right reaching up with its hand, left down
                line("M42 128 Q26 136 30 152", SHADE, 9f)
                line("M158 120 Q178 104 176 82", SHADE, 9f)
                dot(176f, 78f, 7f, BODY)
            }
        }

        // One eye, clipped to its white: `look` shifts the pupil sideways,
        // `blink` and the face's lid cover it from above.
        private fun faceEye(cx: Float, f: BrixFace, look: Float, blink: Float) {
            // The clip matches the white, an oval 30 wide spanning y 94 to 130. Pupils, stars,
            // hearts, lids and the lower lid therefore never spill past the eye.
            val clip = Path().apply { addOval(Rect(cx - 15f, 94f, cx + 15f, 130f)) }
            d.withTransform({ clipPath(clip) }) {
                oval(cx, 112f, 15f, 18f, WHITE)
                when (f.pupil) {
                    // Star and heart pupils are built as path strings at the shifted centre, so
                    // each snapped look value becomes its own cache entry.
                    BrixFace.Pupil.STAR -> fill(star(cx + look, 113f, 11f, 4.6f), Color(0xFFFFC21A))
                    BrixFace.Pupil.HEART -> fill(heart(cx + look, 114f), Color(0xFFE5396B))
                    else -> {
                        // Pupil.LEFT sits 5 left of centre and every other plain pupil sits 3
                        // right; look is then added to either.
                        val px = (if (f.pupil == BrixFace.Pupil.LEFT) cx - 5f else cx + 3f) + look
                        // The radius is 10 for BIG, 4 for SMALL and 7 otherwise. The highlight
                        // below shrinks to 1.5 for radii of 5 or less, which only SMALL reaches.
                        val pr = when (f.pupil) { BrixFace.Pupil.BIG -> 10f; BrixFace.Pupil.SMALL -> 4f; else -> 7f }
                        dot(px, 115f, pr, INK)
                        // highlight
                        dot(px + 3f, 111f, if (pr > 5f) 2.5f else 1.5f, WHITE)
                    }
                }
                // blink is scaled to 38, just more than the eye's height of 36, so a full blink
                // covers the eye. For example, lid 10 with blink 0.5 gives max(10, 19) = 19.
                val lid = maxOf(f.lid, 38f * blink)    // the face's lid or the blink, whichever covers more
                when {
                    // closed takes priority over any lid; its rect spans 93..133 and so covers
                    // past the clip on every side.
                    f.closed -> rect(cx - 16f, 93f, 32f, 40f, 0f, BODY)  // closed: the whole eye is covered
                    lid > 0f -> {
                        rect(cx - 16f, 93f, 32f, lid, 0f, BODY)
                        // The edge line is drawn at the face's own lid height, and only while
                        // blink is below 0.5.
                        if (f.lid > 0f && blink < 0.5f) line("M${cx - 15f} ${93f + f.lid} L${cx + 15f} ${93f + f.lid}", MOUTH, 2.5f)
                    }
                }
                // Lower lid: a body-coloured curve rising from the eye's bottom. A low of 10 lifts
                // the curve's control point to 131 − 16 = 115.
                if (f.low > 0f) fill("M${cx - 16f} 131 Q$cx ${131f - f.low * 1.6f} ${cx + 16f} 131 L${cx + 16f} 132 L${cx - 16f} 132 Z", BODY)
            }
            // Drawn outside the clip, over the fully covered eye.
            if (f.closed) line("M${cx - 12f} 114 Q$cx 124 ${cx + 12f} 114", MOUTH, 3.5f)
        }

        /**
         * One shape per mouth. The when is an expression with no else, so a new Mouth value needs
         * a branch here; SMILE and BIG match the mouths of neutral and hello.
         */
        private fun faceMouth(m: BrixFace.Mouth) = when (m) {
            BrixFace.Mouth.SMILE -> line("M86 140 Q102 156 116 138", MOUTH, 4f)
            BrixFace.Mouth.BIG -> { fill("M84 138 Q100 162 116 138 Z", MOUTH); oval(100f, 150f, 7f, 4f, TONGUE) }
            BrixFace.Mouth.FLAT -> line("M90 144 L112 144", MOUTH, 4f)
            BrixFace.Mouth.FLAT_SMALL -> line("M94 146 L108 146", MOUTH, 4f)
            BrixFace.Mouth.FROWN -> line("M88 150 Q100 140 112 150", MOUTH, 4f)
            // The wave is one quadratic followed by two T segments, each of which mirrors the
            // previous control point.
            BrixFace.Mouth.WAVE -> line("M84 145 Q89 139 94 145 T104 145 T114 145", MOUTH, 4f)
            BrixFace.Mouth.O -> oval(100f, 146f, 6f, 7f, MOUTH)
            BrixFace.Mouth.DOT -> dot(100f, 146f, 3.5f, MOUTH)
        }

        // Animated extras around the face.
        private fun faceExtras(ex: Set<BrixFace.Extra>, a: BrixAnim) {
            // Maps pulse onto a shared phase t: -1 gives 0, 0 gives 0.5 and 1 gives 1. For pulses
            // in that range, t is snapped to 0.02, so each path string below takes at most 51
            // forms.
            val t = quantize((a.pulse + 1f) / 2f)     // 0..1
            if (BrixFace.Extra.ZZZ in ex) {
                val zc = Color(0xFF7A8CC9)
                // Two Z strokes drift up as t grows, the larger by 6 units and the smaller by 4.
                line("M150 ${44f - 6f * t} L162 ${44f - 6f * t} L150 ${56f - 6f * t} L162 ${56f - 6f * t}", zc, 3f)
                line("M166 ${26f - 4f * t} L174 ${26f - 4f * t} L166 ${34f - 4f * t} L174 ${34f - 4f * t}", zc, 2.5f)
            }
            if (BrixFace.Extra.CONFETTI in ex) {   // static: never moves
                rot(20f, 18f, 42f) { rect(14f, 40f, 8f, 5f, 1f, GOLD) }
                rot(-25f, 180f, 36f) { rect(176f, 34f, 8f, 5f, 1f, MINT) }
                dot(34f, 70f, 3.5f, PINK); dot(168f, 66f, 3.5f, GOLD)
            }
            // The sweat drop slides down 10 units as t goes from 0 to 1.
            if (BrixFace.Extra.SWEAT in ex) fill("M164 ${76f + 10f * t} Q172 ${89f + 10f * t} 164 ${95f + 10f * t} Q156 ${89f + 10f * t} 164 ${76f + 10f * t} Z", Color(0xFF8EC5FF))
            if (BrixFace.Extra.TEARS in ex) {
                // The tears move in opposite phase: the left falls with t while the right falls
                // with 1 − t.
                oval(72f, 134f + t * 8f, 4f, 6f, Color(0xFF8EC5FF))
                oval(128f, 136f + (1f - t) * 8f, 4f, 6f, Color(0xFF8EC5FF))
            }
            // a glowing bulb above the head
            if (BrixFace.Extra.BULB in ex) {
                // The outer glow grows by 2 as t goes from 0 to 1, while the inner bulb stays at
                // 13.
                dot(168f, 24f, 20f + 2f * t, Color(0xFFFFE36B))
                dot(168f, 24f, 13f, Color(0xFFFFD23F))
                rect(162f, 36f, 12f, 9f, 2f, Color(0xFF9AA3B5))
            }
            // sparkles twinkle in place
            if (BrixFace.Extra.SPARKS in ex) {
                // The stars pulse in opposite phase. The left grows from 0.6 to 1 times 9, and the
                // right shrinks from 1 to 0.6 times 8.
                fill(star(36f, 52f, 9f * (0.6f + 0.4f * t), 3f), GOLD)
                fill(star(168f, 44f, 8f * (1f - 0.4f * t), 3f), GOLD)
            }
            // music notes bob up and down
            if (BrixFace.Extra.NOTES in ex) {
                val nc = Color(0xFF2E6FD8)
                // Each note is a dot with a stem. The two notes move up to 8 units in opposite
                // phase.
                dot(162f, 66f - 8f * t, 6f, nc); line("M167 ${66f - 8f * t} L167 ${44f - 8f * t}", nc, 3f)
                dot(28f, 60f - 8f * (1f - t), 5f, nc); line("M32 ${60f - 8f * (1f - t)} L32 ${40f - 8f * (1f - t)}", nc, 3f)
            }
            // bricks float up and down on either side
            if (BrixFace.Extra.BRICKS in ex) {
                // The two bricks also move in opposite phase, over 10 units.
                rect(160f, 96f - 10f * t, 14f, 10f, 2f, Color(0xFF2E6FD8))
                rect(18f, 100f - 10f * (1f - t), 14f, 10f, 2f, Color(0xFFFFC21A))
            }
        }

        // Path strings for the star and heart shapes.
        private fun star(cx: Float, cy: Float, r1: Float, r2: Float): String {
            // Builds a closed ten-point path that alternates outer radius r1 and inner radius r2,
            // 36° apart. It starts at -90°, which points straight up because y grows downward.
            val sb = StringBuilder()
            for (i in 0 until 10) {
                val ang = PI * i / 5 - PI / 2
                val r = if (i % 2 == 1) r2 else r1
                // Coordinates are written with one decimal under Locale.ROOT, so the decimal
                // separator is always a dot regardless of the device locale, as the path syntax
                // requires.
                sb.append(if (i == 0) "M" else "L")
                    .append("%.1f %.1f ".format(Locale.ROOT, cx + cos(ang) * r, cy + sin(ang) * r))
            }
            // Z closes the outline back to the top point.
            return sb.append("Z").toString()
        }

        /**
         * Heart made of two mirrored cubic curves running from the bottom tip at cy + 6.6 to the
         * top notch at cy − 4.4, each bulging 12 units to one side.
         */
        private fun heart(cx: Float, cy: Float): String {
            // Uses the same one-decimal Locale.ROOT formatting as star.
            fun f(v: Float) = "%.1f".format(Locale.ROOT, v)
            return "M${f(cx)} ${f(cy + 6.6f)} C${f(cx - 12f)} ${f(cy - 1f)} ${f(cx - 7.7f)} ${f(cy - 11f)} ${f(cx)} ${f(cy - 4.4f)} " +
                "C${f(cx + 7.7f)} ${f(cy - 11f)} ${f(cx + 12f)} ${f(cy - 1f)} ${f(cx)} ${f(cy + 6.6f)} Z"
        }
    }
}
