/*
 * Draws decorative seasonal animations and one-shot effects onto a Compose DrawScope, each driven
 * by a time value and scaled by the screen density so every length is in dp. Recurring scenes fold
 * t into a fixed period plus a phase offset, return early outside their active window, and use the
 * cycle count idx to pick variants and to key rnd. Where other code may need the same geometry, it
 * is computed by plain functions without a DrawScope (giantBrickRect, leafPilePositions,
 * squirrelPos), and the drawing functions rebuild their shapes from them. drawExtraEvent
 * dispatches one-shot FxEvent values by kind, using the elapsed value el and the fade alpha the
 * caller supplies.
 */
package ch.eldalia.ui.season

import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shared palette. Every index into it except BRICK_BURST is taken modulo its size, and BRICK_BURST
 * uses only the first four entries.
 */
private val party = listOf(
    Color(0xFFD32F2F), Color(0xFFFFC107), Color(0xFF1E88E5),
    Color(0xFF43A047), Color(0xFFEC407A), Color(0xFF8E24AA),
)

/**
 * Draws a pill-shaped badge whose top edge is at y and whose text is centred on cx. The width is
 * the measured text plus 24dp and the height is (sizeSp + 12) dp, so the corner radius h/2 gives
 * fully round ends. Example: sizeSp 14 at density 2 gives h = 52 px and a radius of 26.
 */
private fun DrawScope.label(text: String, cx: Float, y: Float, dark: Boolean, accent: Color, sizeSp: Float = 14f) {
    val u = density
    val paint = Paint().apply {
        color = if (dark) android.graphics.Color.WHITE else android.graphics.Color.rgb(40, 40, 40)
        // The text size is sizeSp times density only, so the system font scale has no effect on
        // these labels.
        textSize = sizeSp * u; isFakeBoldText = true; textAlign = Paint.Align.CENTER; isAntiAlias = true
    }
    val w = paint.measureText(text) + 24f * u
    val h = (sizeSp + 12f) * u
    drawRoundRect(
        (if (dark) Color(0xFF263238) else Color(0xFFFFFDE7)).copy(alpha = .95f),
        topLeft = Offset(cx - w / 2, y), size = Size(w, h), cornerRadius = CornerRadius(h / 2),
    )
    drawRoundRect(accent, topLeft = Offset(cx - w / 2, y), size = Size(w, h),
        cornerRadius = CornerRadius(h / 2), style = Stroke(1.5f * u))
    // drawText takes a baseline rather than a top, so half the height plus 0.35 of the text size
    // places the glyphs roughly in the vertical middle of the pill.
    drawContext.canvas.nativeCanvas.drawText(text, cx, y + h / 2 + sizeSp * u * .35f, paint)
}

// ===== Grosse Lego-Brique fällt von oben =====
fun giantBrickRect(t: Float, top: Float, width: Float, u: Float): Rect? {
    // Outside t 1..12 there is no brick, and giantBrick stops on the null. Inside it, the brick
    // eases in from above the top during 1..3.5, rests at top + 34dp until 9, then moves linearly
    // upward until it is 60dp above the top edge at 12.
    if (t < 1f || t > 12f) return null
    // Example: width 1000 px at density 2 gives w = min(550, 520) = 520 and h = 166.4. With top 0,
    // end = 68, and at t = 2.25 easeOut(0.5) = 0.875 gives y = -166.4 + 234.4 * 0.875 ≈ 38.7.
    val w = minOf(width * .55f, 260f * u)
    val h = w * .32f
    val end = top + 34f * u
    val y = when {
        t < 3.5f -> -h + (end + h) * easeOut((t - 1f) / 2.5f)
        t < 9f -> end
        else -> end - (end + h + 60f * u) * ((t - 9f) / 3f)
    }
    val x = (width - w) / 2
    return Rect(x, y, x + w, y + h)
}

fun DrawScope.giantBrick(t: Float, top: Float, text: String?, dark: Boolean) {
    // Geometry comes from giantBrickRect, so a null result means nothing is drawn and the label is
    // skipped too.
    val r = giantBrickRect(t, top, size.width, density) ?: return
    val u = density
    val w = r.width; val h = r.height; val y = r.top
    // Alpha stays 1 while the brick falls and rests, then drops linearly to 0 during the upward
    // exit from t 9 to 12.
    val a = if (t > 9f) (1f - (t - 9f) / 3f).coerceIn(0f, 1f) else 1f
    val x = (size.width - w) / 2
    val c = Color(0xFFD32F2F).copy(alpha = a)
    // kurzes Stauchen beim Aufprall
    val squash = if (t in 3.5f..3.9f) 1f - sin((t - 3.5f) / .4f * PI.toFloat()) * .06f else 1f
    // squash is a half sine over t 3.5..3.9 that reaches 0.94 at 3.7. The vertical scale is
    // pivoted on the brick's bottom edge, so the brick flattens onto its resting line instead of
    // shrinking toward its centre.
    withTransform({ scale(1f, squash, pivot = Offset(size.width / 2, y + h)) }) {
        drawRoundRect(c, topLeft = Offset(x, y), size = Size(w, h), cornerRadius = CornerRadius(4f * u))
        drawLine(Color(0xFF8E0000).copy(a), Offset(x, y + h), Offset(x + w, y + h), strokeWidth = 3f * u)
        // Splits the width into four slots. Each slot gets a stud 60% of the slot wide, sticking
        // up 22% of h above the top, plus a thin highlight strip drawn with a quarter of the
        // brick's alpha.
        repeat(4) {
            val pw = w / 4f
            drawRoundRect(c, topLeft = Offset(x + it * pw + pw * .2f, y - h * .22f),
                size = Size(pw * .6f, h * .24f), cornerRadius = CornerRadius(3f * u))
            drawRect(Color.White.copy(alpha = a * .25f), topLeft = Offset(x + it * pw + pw * .28f, y - h * .18f),
                size = Size(pw * .12f, h * .16f))
        }
    }
    // The label shows only while the brick rests, 12dp below its bottom edge. Its window starts at
    // 3.6 so it appears just after the impact squash begins.
    if (text != null && t in 3.6f..9f) label(text, size.width / 2, y + h + 12f * u, dark, Color(0xFFD32F2F))
}

/**
 * Cubic ease-out of the input clamped to 0..1: fast at the start and flat at the end. Example: 0.5
 * gives 1 - 0.125 = 0.875.
 */
private fun easeOut(x: Float): Float {
    val c = x.coerceIn(0f, 1f)
    return 1f - (1f - c) * (1f - c) * (1f - c)
}

// ===== Amor schießt einen Pfeil auf eine Karte =====
fun DrawScope.cupid(t: Float, cards: List<Rect>) {
    val u = density
    // The cycle is 40 long with an active part of 8, and the +25 offset makes a cycle start when t
    // = 15. Within the active part the cupid shows until phase 3.2, the arrow flies from 1.6 to
    // 2.4, then it sticks in place with a heart until 8.
    val period = 40f
    val active = 8f
    val ph = ((t + 25f) % period)
    if (ph > active) return
    // idx counts completed cycles and picks the target in turn. Only cards whose top is below
    // 60dp, whose bottom is above height - 20dp and which are wider than 40dp qualify. The index
    // is reduced modulo the count twice so that it is never negative, and coerceAtLeast(1) avoids
    // a division by zero. With no qualifying card, getOrNull yields null and the aim falls back to
    // 60% width, 45% height. Example: three cards and idx 4 select card 1, aimed inside its middle
    // 40% using rnd.
    val idx = floor((t + 25f) / period).toInt()
    // Ziel = reihum eine sichtbare Karte, sonst Mitte
    val target = cards.filter { it.top > 60f * u && it.bottom < size.height - 20f * u && it.width > 40f * u }
        .let { vis -> vis.getOrNull(((idx % vis.size.coerceAtLeast(1)) + vis.size) % vis.size.coerceAtLeast(1)) }
        ?.let { Offset(it.left + it.width * (.3f + rnd(idx, 3) * .4f), it.top + it.height * (.3f + rnd(idx, 4) * .4f)) }
        ?: Offset(size.width * .6f, size.height * .45f)
    // The cupid is anchored here, and the arrow's flight starts here as well.
    val start = Offset(30f * u, size.height * .55f)
    // Amor erscheint links, flattert und spannt den Bogen
    if (ph < 3.2f) {
        // Fades in over the first 0.4 and out over the last 0.4 before 3.2. Example: ph 3.0 gives
        // min(7.5, 0.5) = 0.5.
        val a = minOf(ph / .4f, (3.2f - ph) / .4f).coerceIn(0f, 1f)
        // The wings move in opposite vertical directions by flap, so they appear to beat.
        val flap = sin(t * 14f) * 3f * u
        val skin = Color(0xFFFFCCBC).copy(alpha = a)
        // Flügel
        drawOval(Color.White.copy(alpha = a * .9f), Offset(start.x - 22f * u, start.y - 20f * u - flap),
            Size(16f * u, 12f * u))
        drawOval(Color.White.copy(alpha = a * .9f), Offset(start.x - 18f * u, start.y - 14f * u + flap),
            Size(14f * u, 10f * u))
        // Körper + Kopf
        drawOval(skin, Offset(start.x - 10f * u, start.y - 10f * u), Size(16f * u, 18f * u))
        drawCircle(skin, 7f * u, Offset(start.x - 2f * u, start.y - 16f * u))
        drawCircle(Color(0xFFFFD54F).copy(alpha = a), 3f * u, Offset(start.x - 5f * u, start.y - 22f * u))
        drawCircle(Color(0xFF3E2723).copy(alpha = a), .9f * u, Offset(start.x, start.y - 17f * u))
        // Bogen + Sehne
        val pull = if (ph in 1f..1.6f) ((ph - 1f) / .6f) * 6f * u else 0f
        // Between ph 1 and 1.6 the string's nock point is pulled back by up to 6dp. It snaps to 0
        // at 1.6, the moment the arrow appears.
        drawArc(Color(0xFF8D6E63).copy(alpha = a), -70f, 140f, false,
            Offset(start.x + 2f * u, start.y - 14f * u), Size(16f * u, 28f * u),
            style = Stroke(2f * u))
        // The string is two segments that meet at the shared nock point, so pull bends it into a
        // V.
        drawLine(Color(0xFF9E9E9E).copy(alpha = a), Offset(start.x + 13f * u, start.y - 13f * u),
            Offset(start.x + 8f * u - pull, start.y), 0.8f * u)
        drawLine(Color(0xFF9E9E9E).copy(alpha = a), Offset(start.x + 8f * u - pull, start.y),
            Offset(start.x + 13f * u, start.y + 13f * u), 0.8f * u)
    }
    // Pfeil fliegt ab 1.6s, steckt dann bis zum Ende
    val flyT = 0.8f
    // Before 1.6 there is no arrow. For the next flyT (0.8) it is linearly interpolated from start
    // to target, and after that it stays at the target.
    val arrow: Offset? = when {
        ph < 1.6f -> null
        ph < 1.6f + flyT -> {
            val k = ((ph - 1.6f) / flyT)
            Offset(start.x + (target.x - start.x) * k, start.y + (target.y - start.y) * k)
        }
        else -> target
    }
    if (arrow != null) {
        // The angle is fixed from start to target, so the arrow points along its flight at every
        // stage.
        val angle = atan2(target.y - start.y, target.x - start.x)
        // Fades out over the last unit of the active window, ph 7..8.
        val fade = ((8f - ph) / 1f).coerceIn(0f, 1f)
        val tip = arrow
        // After impact at 2.4 (1.6 + flyT) the arrow wobbles up to 6 degrees, and the wobble
        // decays linearly to zero over 0.8.
        val hang = if (ph > 1.6f + flyT) sin((ph - 2.4f) * 40f) * 6f * max(0f, 1f - (ph - 2.4f) / .8f) else 0f
        // The arrow is drawn along +x ending at the tip and then rotated about the tip, so the
        // head stays on the target point.
        withTransform({ rotate(Math.toDegrees(angle.toDouble()).toFloat() + hang, pivot = tip) }) {
            drawLine(Color(0xFF8D6E63).copy(alpha = fade), Offset(tip.x - 34f * u, tip.y),
                Offset(tip.x - 4f * u, tip.y), 2f * u)
            val head = androidx.compose.ui.graphics.Path().apply {
                moveTo(tip.x, tip.y); lineTo(tip.x - 7f * u, tip.y - 4f * u); lineTo(tip.x - 7f * u, tip.y + 4f * u); close()
            }
            drawPath(head, Color(0xFFB0BEC5).copy(alpha = fade))
            // Leitwerk
            val tail = androidx.compose.ui.graphics.Path().apply {
                moveTo(tip.x - 34f * u, tip.y); lineTo(tip.x - 40f * u, tip.y - 5f * u); lineTo(tip.x - 30f * u, tip.y); lineTo(tip.x - 40f * u, tip.y + 5f * u); close()
            }
            drawPath(tail, Color(0xFFE91E63).copy(alpha = fade))
        }
        // Herzchen an der Treffer-Karte
        if (ph > 2.4f) {
            // The heart grows from 0 to a 9dp radius over 0.4 after impact, 16dp above and 6dp
            // right of the hit point.
            val s = ((ph - 2.4f) / .4f).coerceIn(0f, 1f)
            val hc = Offset(target.x + 6f * u, target.y - 16f * u)
            heart(hc, 9f * u * s, Color(0xFFE53935).copy(alpha = fade))
        }
    }
}

/**
 * Two mirrored cubic curves run from the bottom point (c.y + r) over the two lobes and meet at c.y
 * - 0.5r. A zero or negative radius draws nothing.
 */
private fun DrawScope.heart(c: Offset, r: Float, color: Color) {
    if (r <= 0f) return
    val p = androidx.compose.ui.graphics.Path().apply {
        moveTo(c.x, c.y + r)
        cubicTo(c.x - r * 1.6f, c.y - r * .2f, c.x - r * .7f, c.y - r * 1.4f, c.x, c.y - r * .5f)
        cubicTo(c.x + r * .7f, c.y - r * 1.4f, c.x + r * 1.6f, c.y - r * .2f, c.x, c.y + r)
        close()
    }
    drawPath(p, color)
}

// ===== Hase flitzt durchs Bild =====
fun DrawScope.rabbit(t: Float, dark: Boolean, startle: Float = Float.MAX_VALUE) {
    val u = density
    // The cycle is 36 long and 14 active, with a +6 offset. Cycle parity picks a straight run or a
    // run that stops at 55% width and ducks into the ground. startle defaults to Float.MAX_VALUE,
    // which leaves out the startle jump.
    val period = 36f; val active = 14f
    val ph = (t + 6f) % period
    if (ph > active) return
    val idx = floor((t + 6f) / period).toInt()
    val style = idx % 2 // 0 = durchläuft, 1 = hält an und versteckt sich
    val ground = size.height - 4f * u
    val double = style == 1
    // A straight run crosses from -30dp to width + 30dp over the whole 14. The stopping run
    // reaches 55% width by 5, waits until 10, then leaves within 4. Example: width 400 at density
    // 1 and ph 2.5 in straight mode gives x = -30 + 460 * 2.5 / 14 ≈ 52.
    val x = when {
        !double -> -30f * u + (size.width + 60f * u) * (ph / active)
        ph < 5f -> -30f * u + (size.width * .55f + 30f * u) * (ph / 5f)
        ph < 10f -> size.width * .55f
        else -> size.width * .55f + (size.width + 30f * u - size.width * .55f) * ((ph - 10f) / 4f)
    }
    // Versteckt sich beim Halt kurz im Boden
    val hole = if (double) when {
        // hole ramps from 0 to 1 over 0.6 after the stop, holds, and ramps back to 0 just before
        // the run resumes at 10.
        ph < 5f -> 0f; ph < 5.6f -> (ph - 5f) / .6f; ph < 9.4f -> 1f; ph < 10f -> 1f - (ph - 9.4f) / .6f; else -> 0f
    } else 0f
    // Sinking by up to 27dp pushes most of the rabbit below the bottom edge, where the clip hides
    // it.
    val sink = hole * 27f * u
    // The bounce is an absolute sine of up to 12dp, except while the stopping rabbit is paused. A
    // startle value below 0.7 adds a single half-sine jump up to 46dp.
    val hop = (if (!double || ph !in 5f..10f) abs(sin(ph * 5f)) * 12f * u else 0f) +
        if (startle < .7f) sin(startle / .7f * PI.toFloat()) * 46f * u else 0f
    // While startled the sink is dropped, so a hidden rabbit jumps out of the hole.
    val sinkHole = if (startle < .7f) 0f else sink
    val body = Color(0xFFF5F5F5)
    // In dark mode the outline ovals are fully transparent, so only the body shapes show.
    val out = if (dark) Color(0x00000000) else Color(0xFFBDBDBD)
    val pos = Offset(x, ground - hop + sinkHole)
    // Ohren wackeln nur im Stillstand
    val legP = if (double && ph in 5f..10f) sin(t * 9f) * 6f else 0f
    // Clips to the canvas so the sunken part is not drawn below the bottom edge.
    withTransform({ clipRect(0f, 0f, size.width, size.height) }) {
        // Ohren
        listOf(-1f, 1f).forEach { side ->
            withTransform({ rotate(side * 8f + side * legP, pivot = Offset(pos.x + 6f * u + side * 2f * u, pos.y - 24f * u)) }) {
                // Each outline shape is 0.8dp larger on every side and drawn before the body
                // shape, leaving a thin rim.
                drawOval(out, Offset(pos.x + 3f * u + side * 2.5f * u - u * .8f, pos.y - 42f * u - u * .8f), Size(7.6f * u, 21.6f * u))
                drawOval(body, Offset(pos.x + 3f * u + side * 2.5f * u, pos.y - 42f * u), Size(6f * u, 20f * u))
                drawOval(Color(0xFFF8BBD0), Offset(pos.x + 4.5f * u + side * 2.5f * u, pos.y - 38f * u), Size(3f * u, 13f * u))
            }
        }
        // Körper
        drawOval(out, Offset(pos.x - 14.8f * u, pos.y - 18.8f * u), Size(25.6f * u, 19.6f * u))
        drawOval(body, Offset(pos.x - 14f * u, pos.y - 18f * u), Size(24f * u, 18f * u))
        // Kopf
        drawCircle(out, 9.8f * u, Offset(pos.x + 7f * u, pos.y - 21f * u))
        drawCircle(body, 9f * u, Offset(pos.x + 7f * u, pos.y - 21f * u))
        // Stummelschwanz
        drawCircle(Color.White, 4f * u, Offset(pos.x - 14f * u, pos.y - 10f * u))
        // Auge + Nase
        drawCircle(Color(0xFF3E2723), 1.4f * u, Offset(pos.x + 10f * u, pos.y - 23f * u))
        drawCircle(Color(0xFFF48FB1), 1.4f * u, Offset(pos.x + 15.5f * u, pos.y - 20f * u))
    }
}

// ===== Aprilfisch schwimmt durchs Bild =====
private fun DrawScope.fishShape(c: Offset, s: Float, dir: Float, body: Color, alpha: Float = 1f) {
    val b = body.copy(alpha = alpha)
    drawRoundRect(b, topLeft = Offset(c.x - 18f * s, c.y - 8f * s), size = Size(30f * s, 16f * s), cornerRadius = CornerRadius(7f * s))
    val tail = androidx.compose.ui.graphics.Path().apply {
        moveTo(c.x - 15f * s * dir, c.y); lineTo(c.x - 26f * s * dir, c.y - 8f * s); lineTo(c.x - 26f * s * dir, c.y + 8f * s); close()
    }
    drawPath(tail, b)
    drawCircle(Color.White.copy(alpha = alpha), 2.6f * s, Offset(c.x + 6f * s * dir, c.y - 2.5f * s))
    drawCircle(Color.Black.copy(alpha = alpha), 1.3f * s, Offset(c.x + 6.5f * s * dir, c.y - 2.5f * s))
}

/**
 * The cycle is 30 long and the fish swims for 9 of it. ph is normalised to 0..1 over the swim, and
 * even cycles swim left to right while odd cycles swim right to left.
 */
fun DrawScope.aprilFish(t: Float) {
    val u = density
    val period = 30f; val active = 9f
    val idx = floor(t / period).toInt()
    val ph = (t % period) / active
    if (ph > 1f) return
    val ltr = idx % 2 == 0
    val dir = if (ltr) 1f else -1f
    // The path runs from 100dp off one side to 100dp off the other, so the fish enters and leaves
    // fully out of view.
    val x0 = if (ltr) -100f * u + ph * (size.width + 200f * u) else size.width + 100f * u - ph * (size.width + 200f * u)
    val y = size.height * .45f + sin(t * 3f) * 8f * u
    // jedes dritte Mal ein bunter Schwarm statt eines einzelnen Fisches
    if (idx % 3 != 2) {
        fishShape(Offset(x0, y), 1.2f * u, dir, Color(0xFFFB8C00))
    } else {
        // A leader sits at the front, with pairs one and two steps behind it, spaced 34dp back and
        // 20dp up and down. Multiplying by dir keeps the followers behind the leader in either
        // direction.
        listOf(0f to 0f, -1f to -1f, -1f to 1f, -2f to -2f, -2f to 2f).forEachIndexed { i, o ->
            fishShape(Offset(x0 + dir * o.first * 34f * u, y + o.second * 20f * u + sin(t * 4f + i) * 3f * u),
                0.8f * u, dir, party[i % party.size])
        }
    }
}

// ===== Faltfisch =====
fun DrawScope.paperFish(alpha: Float = 1f) {
    // s is a fortieth of the width and the outline spans from -17s to +16s, so the fish covers
    // about 33/40 of the width, centred. It does not animate.
    val u = density
    val c = Offset(size.width / 2f, size.height / 2f)
    val s = size.width / 40f
    val paper = Color(0xFFE3F2FD).copy(alpha = alpha)
    val edge = Color(0xFF1E88E5).copy(alpha = alpha)
    // Origami-Silhouette
    val body = androidx.compose.ui.graphics.Path().apply {
        moveTo(c.x + 16f * s, c.y)            // Schnauze
        quadraticTo(c.x + 4f * s, c.y - 11f * s, c.x - 8f * s, c.y - 3f * s)
        lineTo(c.x - 17f * s, c.y - 9f * s)   // Schwanzflosse oben
        lineTo(c.x - 14f * s, c.y)
        lineTo(c.x - 17f * s, c.y + 9f * s)
        lineTo(c.x - 8f * s, c.y + 3f * s)
        quadraticTo(c.x + 4f * s, c.y + 11f * s, c.x + 16f * s, c.y)
        close()
    }
    drawPath(body, paper)
    // Faltkanten
    drawPath(body, edge, style = Stroke(1.2f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * u, 2f * u))))
    drawCircle(edge, 1.6f * s, Offset(c.x + 8f * s, c.y - 2f * s))                    // Auge
    // The fin rectangle is rotated -20 degrees about a point 8s above the centre.
    withTransform({ rotate(-20f, Offset(c.x, c.y - 8f * s)) }) {                     // Flosse
        drawRect(Color(0xFFFFF59D).copy(alpha = alpha * .75f),
            topLeft = Offset(c.x - 5f * s, c.y - 11f * s), size = Size(10f * s, 5f * s))
    }
}

// ===== Rettungsring schaukelt auf kleinen Wellen =====
fun DrawScope.buoy(t: Float) {
    val u = density
    // Fixed 104dp from the left near the bottom. It bobs 2.5dp vertically, and the ring rocks ±6
    // degrees.
    val c = Offset(104f * u, size.height - 14f * u + sin(t * 1.6f) * 2.5f * u)
    val water = Color(0xFF4FC3F7).copy(alpha = .6f)
    val waves = Path()
    waves.moveTo(78f * u, size.height - 6f * u)
    var wx = 78f * u
    var i = 0
    // Adds 8dp quadratic crests from 78dp until x reaches 132dp. That is seven segments ending at
    // 134dp, each with its own phase i so the crests move independently.
    while (wx < 132f * u) {
        waves.quadraticTo(wx + 4f * u, size.height - 9f * u + sin(t * 2f + i) * u, wx + 8f * u, size.height - 6f * u)
        wx += 8f * u
        i++
    }
    withTransform({ rotate(sin(t * 1.2f) * 6f, pivot = c) }) {
        // abwechselnd rote und weiße Segmente
        repeat(8) { k ->
            val col = if (k % 2 == 0) Color(0xFFE53935) else Color.White
            // Eight 45-degree arcs with an 8dp stroke on a 26dp circle form the alternating ring.
            // Drawing them inside the rotation makes the segments rock with the buoy.
            drawArc(col, k * 45f, 45f, false, Offset(c.x - 13f * u, c.y - 13f * u), Size(26f * u, 26f * u),
                style = Stroke(8f * u))
        }
    }
    // The waves are drawn after the ring, so they overlap its lower part.
    drawPath(waves, water, style = Stroke(2f * u))
}

// ===== Feuerwerk tagsüber =====
fun DrawScope.dayFireworks(t: Float) {
    // Reads the wall clock on every call and draws only when the hour is between 2 and 19
    // inclusive.
    val hour = LocalTime.now().hour
    if (hour !in 2..19) return
    val u = density
    val period = 12f
    val idx = floor((t + 4f) / period).toInt()
    // The cycle is 12 long and a burst lasts 1.8, normalised to ph 0..1. Example: t = 8 gives (12
    // % 12) = 0, the start of the burst with idx 1.
    val ph = ((t + 4f) % period) / 1.8f
    if (ph > 1f) return
    // The centre falls within 15–85% of the width and 15–45% of the height, varied per cycle
    // through rnd.
    val cx = (.15f + rnd(idx, 11) * .7f) * size.width
    val cy = (.15f + rnd(idx, 12) * .3f) * size.height
    val color = party[idx % party.size]
    // Sixteen evenly spaced dots spread out to 52dp, sag by ph² * 12dp and fade as ph nears 1.
    repeat(16) { k ->
        val ang = k * PI.toFloat() * 2f / 16f
        val r = ph * 52f * u
        drawCircle(color.copy(alpha = (1f - ph) * .9f), 2.4f * u,
            Offset(cx + cos(ang) * r, cy + sin(ang) * r + ph * ph * 12f * u))
    }
}

// ===== Geburtstagstorte aus Bausteinen =====
fun DrawScope.cakeCandles(t: Float, lit: Boolean) {
    val u = density
    val x = 6f * u; val h = size.height
    // The inner brick's h parameter shadows the outer canvas height, so inside it h is the brick
    // height. Studs are 2.5dp tall, one per w / studs slot.
    fun brick(bx: Float, by: Float, w: Float, h: Float, c: Color, studs: Int) {
        drawRoundRect(c, topLeft = Offset(bx, by), size = Size(w, h), cornerRadius = CornerRadius(1.2f * u))
        val sw = w / studs
        repeat(studs) { s ->
            drawRoundRect(c, topLeft = Offset(bx + s * sw + sw * .2f, by - 2.5f * u),
                size = Size(sw * .6f, 2.6f * u), cornerRadius = CornerRadius(.8f * u))
        }
    }
    // zwei Stufen mit Noppen
    var y = h - 4f * u
    // The lower tier is 44dp wide with five studs. The upper tier is 32dp wide and shifted 6dp
    // right, which centres it ((44 - 32) / 2).
    brick(x, y - 12f * u, 44f * u, 12f * u, Color(0xFFD32F2F), 5)
    // Moving up by 15dp covers the 12dp tier, its studs and a small gap. The later 12dp step does
    // the same for the 10dp tier.
    y -= 15f * u
    brick(x + 6f * u, y - 10f * u, 32f * u, 10f * u, Color(0xFFFFC107), 4)
    y -= 12f * u
    // Kerzen
    repeat(3) { i ->
        val cx = x + 12f * u + i * 10f * u
        drawRect(Color.White, topLeft = Offset(cx - 2f * u, y - 10f * u), size = Size(4f * u, 10f * u))
        drawRect(party[(i + 2) % party.size], topLeft = Offset(cx - 2f * u, y - 7f * u), size = Size(4f * u, 2f * u))
        // Lit candles get an outer flame that flickers by ±18% and a steady inner flame. Unlit
        // candles get a grey smoke curve whose bend sways with t.
        if (lit) {
            val flick = 1f + sin(t * 12f + i) * .18f
            drawOval(Color(0xFFFF9800), Offset(cx - 2.5f * u * flick, y - 18f * u), Size(5f * u * flick, 7f * u * flick))
            drawOval(Color(0xFFFFEB3B), Offset(cx - u * 1.2f, y - 15.5f * u), Size(2.4f * u, 4f * u))
        } else {
            val path = androidx.compose.ui.graphics.Path().apply {
                moveTo(cx, y - 11f * u)
                quadraticTo(cx + 4f * u * sin(t * 2f + i), y - 17f * u, cx, y - 23f * u)
            }
            drawPath(path, Color(0xFF9E9E9E).copy(alpha = .5f), style = Stroke(1.2f * u))
        }
    }
}

// ===== Herbstlaub =====
fun DrawScope.leaf(c: Offset, s: Float, angle: Float, color: Color) {
    // The leaf is built pointing up around c and then rotated by angle degrees about c. The vein
    // uses the fill colour darkened to 70% with the same alpha.
    withTransform({ rotate(angle, pivot = c) }) {
        val p = androidx.compose.ui.graphics.Path().apply {
            moveTo(c.x, c.y - 8f * s)
            quadraticTo(c.x + 7f * s, c.y - 2f * s, c.x, c.y + 8f * s)
            quadraticTo(c.x - 7f * s, c.y - 2f * s, c.x, c.y - 8f * s)
            close()
        }
        drawPath(p, color)
        drawLine(color.let { Color(it.red * .7f, it.green * .7f, it.blue * .7f, it.alpha) },
            Offset(c.x, c.y - 6f * s), Offset(c.x, c.y + 10f * s), 0.8f * s)
    }
}

private val leafColors = listOf(
    Color(0xFFE65100), Color(0xFFD84315), Color(0xFFF9A825), Color(0xFF8D6E63), Color(0xFFBF360C),
)

// Deterministische Positionen der Laubhaufen in beiden unteren Ecken
fun leafPilePositions(acc: Float, width: Float, height: Float, u: Float): List<Offset> {
    // Each lower corner gets 6 + 34·acc leaves inside a quarter disc of radius 26 + 46·acc dp,
    // squashed vertically to 0.7. Example: acc 0.5 gives 23 leaves per corner and a 49dp radius.
    // The sqrt on the radius fraction pushes points outward compared with a linear spread.
    val n = (6 + 34 * acc).toInt()
    val r = (26f + 46f * acc) * u
    val out = ArrayList<Offset>()
    for (side in 0..1) repeat(n) { i ->
        val ang = rnd(i, side + 21) * PI.toFloat() / 2f
        val rr = sqrt(rnd(i, side + 23)) * r
        val bx = if (side == 0) cos(ang) * rr else width - cos(ang) * rr
        val by = height - sin(ang) * rr * .7f
        out += Offset(bx, by)
    }
    return out
}

fun DrawScope.leafPiles(acc: Float) {
    val u = density
    // Below 0.03 nothing is drawn. Otherwise the positions match the LEAVES_FLY effect, which
    // starts its leaves from these same points.
    if (acc < .03f) return
    leafPilePositions(acc, size.width, size.height, u).forEachIndexed { i, pos ->
        leaf(pos, 1.5f * u, rnd(i, 25) * 360f, leafColors[i % leafColors.size].copy(alpha = .9f))
    }
}

// Eichhörnchen-Position bei Zeit t (null = nicht sichtbar)
fun squirrelPos(t: Float, width: Float, height: Float, u: Float): Offset? {
    // The cycle is 40 long with a +15 offset, and the squirrel is visible for 10. It runs to
    // mid-width by 4, pauses until 5.5, then runs off to width + 40dp by 10, hopping up to 5dp
    // only while running.
    val ph = (t + 15f) % 40f
    if (ph > 10f) return null
    val mid = width * .5f
    val x = when {
        ph < 4f -> -30f * u + (mid + 30f * u) * (ph / 4f)
        ph < 5.5f -> mid
        else -> mid + (width + 40f * u - mid) * ((ph - 5.5f) / 4.5f)
    }
    val hop = if (ph < 4f || ph > 5.5f) abs(sin(9f * ph)) * 5f * u else 0f
    return Offset(x, height - 4f * u - hop)
}

fun DrawScope.squirrel(t: Float, dropped: Boolean = false) {
    val u = density
    val ph = (t + 15f) % 40f
    // Position and visibility come from squirrelPos. ph is recomputed here to decide the acorn and
    // leg motion.
    val p = squirrelPos(t, size.width, size.height, u) ?: return
    val mid = size.width * .5f
    val x = p.x
    val running = ph < 4f || ph > 5.5f
    // hop is recovered from the returned y, so drawing and squirrelPos cannot disagree.
    val hop = size.height - 4f * u - p.y; val ground = size.height - 4f * u
    val brown = Color(0xFFA0522D); val dark = Color(0xFF6D3A1F)
    val body = Offset(x, ground - hop)
    // Eichel: erst am Boden, danach im Maul; nach dem Fallenlassen nicht mehr
    val acorn = if (ph < 5f) Offset(mid + 12f * u, ground - 3f * u) else Offset(body.x + 15f * u, body.y - 13f * u)
    // With dropped set, the acorn vanishes from 5 onward, and only the ground acorn before then is
    // drawn.
    if (!dropped || ph < 5f) { val a = acorn
        drawOval(Color(0xFF8D6E63), Offset(a.x - 3f * u, a.y - 3f * u), Size(6f * u, 7f * u))
        drawRect(dark, Offset(a.x - 3.5f * u, a.y - 4f * u), Size(7f * u, 2.5f * u)) }
    // Schwanz (hinter/über dem Körper)
    repeat(5) { i -> drawCircle(brown.copy(alpha = .95f), (7f - i * .6f) * u, Offset(body.x - 12f * u - i * 1.5f * u, body.y - 8f * u - i * 5f * u + sin(t * 6f) * i * .4f * u)) }
    // Körper + Kopf
    drawOval(brown, Offset(body.x - 10f * u, body.y - 14f * u), Size(20f * u, 13f * u))
    drawCircle(brown, 6f * u, Offset(body.x + 11f * u, body.y - 15f * u))
    // Ohr
    val ear = androidx.compose.ui.graphics.Path().apply { moveTo(body.x + 8f * u, body.y - 20f * u); lineTo(body.x + 10f * u, body.y - 26f * u); lineTo(body.x + 13f * u, body.y - 20f * u); close() }
    drawPath(ear, dark)
    drawCircle(Color.Black, 1.2f * u, Offset(body.x + 13f * u, body.y - 16f * u)) // Auge
    // Beinchen
    val legW = if (running) sin(ph * 18f) * 3f * u else 0f
    drawLine(dark, Offset(body.x - 4f * u, body.y - 2f * u), Offset(body.x - 5f * u + legW, body.y + 2f * u), 2.5f * u)
    drawLine(dark, Offset(body.x + 5f * u, body.y - 2f * u), Offset(body.x + 6f * u - legW, body.y + 2f * u), 2.5f * u)
}

// ===== Einmal-Effekte, zentral gezeichnet =====
fun DrawScope.drawExtraEvent(e: FxEvent, el: Float, fade: Float, dark: Boolean) {
    // el drives each kind's motion. Several kinds build their own alpha from el or duration and
    // ignore fade, and kinds not listed draw nothing.
    val u = density
    when (e.kind) {
        // 48 pieces sit evenly around a circle with a rnd angle jitter of up to 0.5 rad. Each
        // reaches its full 70–180dp radius at el 1.2, sinks by el² * 50dp and spins.
        FxKind.CONFETTI -> repeat(48) { i ->
            val ang = i * PI.toFloat() * 2f / 48f + rnd(e.seed, i) * .5f
            val r = (el / 1.2f).coerceAtMost(1f) * (70f + rnd(e.seed + 1, i) * 110f) * u
            val x = e.pos.x + cos(ang) * r
            val y = e.pos.y + sin(ang) * r + el * el * 50f * u
            withTransform({ rotate(el * 300f + i * 25f, pivot = Offset(x, y)) }) {
                drawRect(party[i % party.size].copy(alpha = fade),
                    topLeft = Offset(x - 3.5f * u, y - 1.7f * u), size = Size(7f * u, 3.4f * u))
            }
        }
        // Five notes are spaced 14dp apart and centred on note 2. Note i rises at (60 + 12i) dp
        // per unit el, sways ±4dp and fades out by el 1.8. Even-indexed notes get a flag.
        FxKind.NOTES -> repeat(5) { i ->
            val sway = sin(el * 6f + i) * 4f * u
            val p = Offset(e.pos.x + (i - 2) * 14f * u + sway, e.pos.y - (i * 12 + 60) * el * u)
            val col = party[(e.seed + i) % party.size].copy(alpha = (1f - el / 1.8f).coerceIn(0f, 1f))
            drawOval(col, Offset(p.x - 4f * u, p.y - 3f * u), Size(8f * u, 6f * u))
            drawLine(col, Offset(p.x + 3.5f * u, p.y), Offset(p.x + 3.5f * u, p.y - 15f * u), 1.5f * u)
            if (i % 2 == 0) drawLine(col, Offset(p.x + 3.5f * u, p.y - 15f * u), Offset(p.x + 9f * u, p.y - 9f * u), 1.5f * u)
        }
        // 14 drops are thrown to rnd angles 8–78dp out, then sink at 20–60dp per unit el. They
        // fade by el 3.2, shrinking toward 60% size, with a trail 18·el dp long.
        FxKind.SPLASH -> repeat(14) { i ->
            val ang = rnd(e.seed, i) * PI.toFloat() * 2f
            val dist = (8f + rnd(e.seed + 2, i) * 70f) * u
            val r = (5f + rnd(e.seed + 3, i) * 8f) * u * (1f - el / 3.2f * .4f)
            val p = Offset(e.pos.x + cos(ang) * dist, e.pos.y + sin(ang) * dist + (20f + rnd(e.seed + 4, i) * 40f) * el * u)
            val a = (1f - el / 3.2f).coerceIn(0f, 1f)
            // Schweif hinter dem Tropfen
            drawLine(Color(0xFF4FC3F7).copy(alpha = a * .45f), Offset(p.x, p.y - 18f * el * u), p, strokeWidth = r * .7f)
            drawCircle(Color(0xFF29B6F6).copy(alpha = a * .75f), r, p)
            drawCircle(Color(0xFF0277BD).copy(alpha = a * .6f), r, p, style = Stroke(1.2f * u))
            drawCircle(Color.White.copy(alpha = a * .9f), r * .32f, p + Offset(-r * .35f, -r * .35f))
        }
        // A label scales in over 0.3 and holds until 3.4. It then shrinks to zero by 4, and from
        // there a fish swims from the centre to 60dp past the right edge over 2.5.
        FxKind.FAKE_NEWS -> {   // Nachricht wächst auf, danach schwimmt ein Fisch durch
            val y = e.pos.y
            if (el < 4f) {
                // Example: el 3.7 gives k = 1 - 0.3 / 0.6 = 0.5.
                val k = if (el > 3.4f) 1f - (el - 3.4f) / .6f else (el / .3f).coerceAtMost(1f)
                withTransform({ scale(k, k, pivot = Offset(size.width / 2f, y + 14f * u)) }) {
                    label(e.text, size.width / 2f, y, dark, Color(0xFFFFC107), 15f)
                }
            } else {
                val swim = ((el - 4f) / 2.5f)
                val fx = size.width / 2f + (size.width / 2f + 60f * u) * swim
                val fy = y + 14f * u + sin(el * 6f) * 6f * u
                // The fish grows to full size over the first 0.4 of its swim. Example: el 4.2
                // gives s = 0.5.
                val s = minOf(1f, (el - 4f) / .4f)
                withTransform({ scale(s, s, pivot = Offset(fx, fy)) }) { fishShape(Offset(fx, fy), 1.3f * u, 1f, Color(0xFF64B5F6)) }
            }
        }
        FxKind.FISH_FALL -> {   // ein Fisch fällt und taumelt nach unten
            // The fish drifts right 20dp per unit el, falls by 260·el² dp, spins 260 degrees per
            // unit el, and fades out by el 1.6.
            val pos = Offset(e.pos.x + 20f * el * u, e.pos.y + 260f * u * el * el)
            withTransform({ rotate(el * 260f, pivot = pos) }) {
                fishShape(pos, .9f * u, 1f, Color(0xFF90CAF9), alpha = (1f - el / 1.6f).coerceIn(0f, 1f))
            }
        }
        FxKind.SNOW_FALL -> {
            // Alpha falls to 0 over the last 0.7 before e.duration. Each rect gets about one blob
            // per 11dp of width, clamped to 2..30, so a 200dp-wide rect gets 18.
            val a = ((e.duration - el) / .7f).coerceIn(0f, 1f)
            val edge = if (dark) Color(0xFFB0BEC5) else Color(0xFF78909C)
            val snow = Color.White; val drop = Color(0xFF546E7A)
            e.rects.forEachIndexed { ci, r ->
                val n = (r.width / (11f * u)).toInt().coerceIn(2, 30)
                repeat(n) { i ->
                    val bx = r.left + (i + .5f) * r.width / n
                    // Each blob starts after a rnd delay of up to 0.35, then falls quadratically,
                    // drifts sideways and shrinks toward a 5dp minimum radius.
                    val delay = rnd(ci * 7 + i, 45) * .35f
                    val lt = (el - delay).coerceAtLeast(0f)
                    val y = r.top - 3f * u + lt * lt * 240f * u * (.8f + .4f * rnd(ci + i, 43))
                    val x = bx + (rnd(ci * 31 + i, 41) - .5f) * 50f * u * lt
                    val rr = (9f - lt * 3f).coerceAtLeast(5f) * u * (.8f + .4f * rnd(ci + i, 47))
                    // After 0.9 of its own time a blob splits into four small puffs that spread
                    // apart as lt grows.
                    if (lt < 0.9f) {
                        drawCircle(drop.copy(alpha = a * .25f), rr, Offset(x, y) + Offset(0f, 2f * u))
                        drawCircle(snow.copy(alpha = a), rr, Offset(x, y))
                        drawCircle(edge.copy(alpha = a), rr, Offset(x, y), style = Stroke(1.2f * u))
                    } else repeat(4) { b ->
                        val bb = Offset(x + (b - 1.5f) * 7f * u * (lt - .6f), y - (b % 2) * 4f * u)
                        drawCircle(snow.copy(alpha = a), 3.5f * u, bb)
                        drawCircle(edge.copy(alpha = a), 3.5f * u, bb, style = Stroke(0.8f * u))
                    }
                }
            }
        }
        FxKind.LEAVES_FLY -> {
            // acc is parsed from e.text, and text that is not a number falls back to 0.5. The
            // leaves start exactly at leafPilePositions, because the offset is zero at el 0.
            val acc = e.text.toFloatOrNull() ?: .5f
            leafPilePositions(acc, size.width, size.height, u).forEachIndexed { i, tgt ->
                val kx = if (tgt.x < size.width / 2f) 1f else -1f
                // Horizontal speed is 60–240dp. Vertical launch speed is 220–480dp upward, pulled
                // back by 160·el² dp. Example: at el 1 the net rise is 60–320dp.
                val off = Offset(kx * (60f + rnd(i, 51) * 180f) * u * el, (-220f - rnd(i, 53) * 260f) * u * el + 160f * u * el * el)
                leaf(tgt + off, 1.5f * u, rnd(i, 25) * 360f + el * 400f, leafColors[i % leafColors.size].copy(alpha = fade))
            }
        }
        // Ten bursts start 0.35 apart and each lasts 1.6, so burst i shows while el is in
        // 0.35i..0.35i + 1.6 and the last one ends at 4.75.
        FxKind.FIREWORKS_BIG -> repeat(10) { i ->
            val ph = (el - i * .35f) / 1.6f
            if (ph in 0f..1f) {
                val cx = (.12f + rnd(e.seed + i, 61) * .76f) * size.width
                val cy = (.12f + rnd(e.seed + i, 63) * .4f) * size.height
                repeat(20) { k ->
                    val ang = k * PI.toFloat() * 2f / 20f
                    val r = ph * (50f + rnd(i, k) * 30f) * u
                    drawCircle(party[(e.seed + i) % party.size].copy(alpha = (1f - ph) * .95f), 2.4f * u,
                        Offset(cx + cos(ang) * r, cy + sin(ang) * r + ph * ph * 14f * u))
                }
                drawCircle(Color.White.copy(alpha = (1f - ph) * .6f), (1f - ph) * 6f * u, Offset(cx, cy))
            }
        }
        FxKind.HEART_BLOOM -> {
            // For the first 0.9 a heart eases up to 64dp with a 6% pulse. It is then replaced by
            // 36 pieces, every third one a flower and the rest rotating petals.
            if (el < .9f) {   // kleines Herz waechst und pocht
                val k = easeOut(el / .9f)
                val beat = 1f + sin(el * 30f) * .06f
                heart(e.pos, 64f * u * k * beat, Color(0xFFE53935).copy(alpha = .9f))
            } else {
                val q = el - .9f
                repeat(36) { i ->
                    val ang = i * PI.toFloat() * 2f / 36f + rnd(e.seed, i) * .3f
                    // Distance grows until q reaches 0.8 and then holds, while the q² term keeps
                    // pulling the pieces downward.
                    val dist = (120f + rnd(e.seed + 1, i) * 160f) * u * min(q, .8f)
                    val p = Offset(e.pos.x + cos(ang) * dist + sin(q * 3f + i) * 10f * u, e.pos.y + sin(ang) * dist + 60f * u * q * q)
                    if (i % 3 == 0) {
                        flower(p, (5f) * u, party[i % party.size].copy(alpha = fade))   // Gänseblümchen
                    } else {
                        withTransform({ rotate(i * 30f + q * 200f, pivot = p) }) {
                            drawOval(Color(0xFFF48FB1).copy(alpha = fade), Offset(p.x - 4f * u, p.y - 2.5f * u), Size(8f * u, 5f * u))
                        }
                    }
                }
            }
        }
        FxKind.BUBBLES -> repeat(40) { i ->
            val bt = el - rnd(e.seed, i) * 1.5f
            if (bt >= 0f) {
                val x = rnd(e.seed + 1, i) * size.width + sin(bt * 4f + i) * 8f * u
                val y = size.height - (180f + rnd(e.seed + 2, i) * 160f) * bt * u
                val r = (2f + rnd(e.seed + 3, i) * 4f) * u
                drawCircle(Color(0xFFFFE082).copy(alpha = fade * .7f), r, Offset(x, y), style = Stroke(1.2f * u))
                drawCircle(Color.White.copy(alpha = fade * .6f), r * .3f, Offset(x - r * .3f, y - r * .3f))
            }
        }
        FxKind.BRICK_BURST -> {
            // Without e.card the return leaves the whole function, so this event draws nothing.
            val r = e.card ?: return
            repeat(28) { i ->
                val bx = r.left + rnd(e.seed, i) * r.width
                val by = r.top + rnd(e.seed + 1, i) * r.height
                // Horizontal velocity has a random part plus an outward push proportional to the
                // piece's offset from the card centre. Pieces on the edges fly sideways hardest,
                // and gravity adds 380·el² dp.
                val vx = (rnd(e.seed + 2, i) - .5f) * 80f * u + (bx - r.center.x) / r.width * 260f * u
                val vy = -(80f + rnd(e.seed + 3, i) * 160f) * u
                val pos = Offset(bx + vx * el, by + vy * el + 380f * u * el * el)
                withTransform({ rotate(el * (200f + i * 15f), pivot = pos) }) {
                    drawRoundRect(party[i % 4].copy(alpha = fade),
                        topLeft = Offset(pos.x - 7f * u, pos.y - 3.5f * u), size = Size(14f * u, 7f * u),
                        cornerRadius = CornerRadius(1.5f * u))
                }
            }
        }
        FxKind.EGGS_FALL -> {
            // Six eggs sit at 12%, 27% and so on up to 87% of the width, and each starts 0.25
            // after the previous one. An egg falls quadratically from 20dp above the top to the
            // ground in 1.
            val ground = size.height - 14f * u
            repeat(6) { i ->
                val ei = el - i * .25f
                if (ei >= 0f) {
                    val ex = size.width * (.12f + i * .15f)
                    val fallT = 1f
                    val pos = if (ei < fallT) Offset(ex, -20f * u + (ground + 20f * u) * (ei * ei / (fallT * fallT)))
                    else {
                        // After landing, even eggs roll right and odd eggs roll left at 70dp per
                        // unit el, spinning 300 degrees per unit. Their bounce fades out over 1.2.
                        val b = ei - fallT
                        Offset(ex + (if (i % 2 == 0) 1f else -1f) * b * 70f * u,
                            ground - abs(sin(b * 7f)) * 22f * u * max(0f, 1f - b / 1.2f))
                    }
                    val ang = if (ei > fallT) (ei - fallT) * 300f * (if (i % 2 == 0) 1 else -1) else 0f
                    withTransform({ rotate(ang, pivot = pos) }) { egg(pos, .9f * u, i + e.seed) }
                }
            }
        }
        FxKind.FLASH -> {
            // A 35% white overlay shows for the first 0.15. The bolt fades out by 0.7.
            val a = (1f - el / .7f).coerceIn(0f, 1f)
            if (el < .15f) drawRect(Color.White.copy(alpha = .35f), Offset.Zero, size)
            // Blitz im Zickzack bis auf 60 % der Höhe
            val bottom = size.height * .6f
            val path = androidx.compose.ui.graphics.Path().apply {
                moveTo(e.pos.x, e.pos.y)
                var y = e.pos.y; var x = e.pos.x; var i = 0
                // The bolt steps down 28dp at a time, alternating right and left by 10–24dp, until
                // it passes 60% of the height.
                while (y < bottom) { y += 28f * u; x += (if (i % 2 == 0) 1 else -1) * (10f + rnd(e.seed, i) * 14f) * u; lineTo(x, y); i++ }
            }
            drawPath(path, Color(0xFF90CAF9).copy(alpha = a * .5f), style = Stroke(7f * u))
            drawPath(path, Color.White.copy(alpha = a), style = Stroke(2.5f * u))
        }
        FxKind.ACORN -> {
            val ground = size.height - 6f * u
            val fallT = .5f
            // The acorn falls quadratically from e.pos to the ground in 0.5, then rolls right at
            // 30dp per unit el with a 10dp bounce that decays over 1.
            val pos = if (el < fallT) Offset(e.pos.x, e.pos.y + (ground - e.pos.y) * (el / fallT) * (el / fallT))
            else Offset(e.pos.x + (el - fallT) * 30f * u, ground - abs(sin((el - fallT) * 9f)) * 10f * u * max(0f, 1f - (el - fallT) / 1f))
            drawOval(Color(0xFF8D6E63).copy(alpha = fade), Offset(pos.x - 3f * u, pos.y - 3f * u), Size(6f * u, 7f * u))
            drawRect(Color(0xFF6D3A1F).copy(alpha = fade), Offset(pos.x - 3.5f * u, pos.y - 4f * u), Size(7f * u, 2.5f * u))
        }
        else -> Unit
    }
}

/**
 * Five petals of radius 0.55r are spaced evenly at 0.6r from the centre. The centre disc reuses
 * the petal alpha, so the whole flower fades together.
 */
private fun DrawScope.flower(c: Offset, r: Float, color: Color) {
    repeat(5) { i ->
        val ang = i * PI.toFloat() * 2f / 5f
        drawCircle(color, r * .55f, Offset(c.x + cos(ang) * r * .6f, c.y + sin(ang) * r * .6f))
    }
    drawCircle(Color(0xFFFFEB3B).copy(alpha = color.alpha), r * .4f, c)
}
