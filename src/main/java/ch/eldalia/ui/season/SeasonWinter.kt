/*
 * Paints the pieces of a winter decoration layer as DrawScope extensions: a frosted border, a
 * light garland, snow piles on cards and along the bottom edge, a gift of the day, elves, a Santa
 * hat, timed effect events, a countdown pill and snow caps that can break off and fall. Each
 * routine rebuilds its geometry from its arguments on every call, and the motion comes from the
 * time value the caller passes in. giftSpec turns a date into a GiftSpec, which giftOfDay then
 * draws. drawEvents picks each FxEvent by kind, draws it with elf or santaHat, and passes any
 * other kind to drawExtraEvent. All sizes are given in dp and multiplied by density.
 */
package ch.eldalia.ui.season

import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import android.graphics.Color as AndroidColor

/**
 * Equals the time after which snowCapFall returns without drawing, since it checks t > 2f.
 */
const val SNOW_CAP_FALL = 2f

/**
 * Paper colours for giftSpec; the index is capped at papers.size - 1, so an input of exactly 1
 * still picks the last entry.
 */
private val papers = listOf(
    Color(0xFFC62828), Color(0xFF2E7D32), Color(0xFF1565C0), Color(0xFF6A1B9A),
    Color(0xFFEF6C00), Color(0xFF00838F), Color(0xFFAD1457), Color(0xFF4E342E))
private val ribbons = listOf(
    Color(0xFFFFC107), Color(0xFFFFFFFF), Color(0xFFE53935), Color(0xFFC0CA33))

/**
 * The four edge bands fade from the tint at the screen edge to transparent 26dp inward. Their
 * alpha breathes between 0.25 and 0.35 as t advances.
 */
fun DrawScope.frost(t: Float, dark: Boolean) {
    val c = if (dark) Color(0xFFB3E5FC) else Color(0xFF81D4FA)
    val a = 0.3f + 0.05f * sin(t * 0.5f)
    val d = 26f * density
    drawRect(Brush.verticalGradient(listOf(c.copy(alpha = a), Color.Transparent), 0f, d), Offset.Zero, Size(size.width, d))
    drawRect(Brush.verticalGradient(listOf(Color.Transparent, c.copy(alpha = a)),
        size.height - d, size.height), Offset(0f, size.height - d), Size(size.width, d))
    drawRect(Brush.horizontalGradient(listOf(c.copy(alpha = a), Color.Transparent), 0f, d), Offset.Zero, Size(d, size.height))
    drawRect(Brush.horizontalGradient(listOf(Color.Transparent, c.copy(alpha = a)),
        size.width - d, size.width), Offset(size.width - d, 0f), Size(d, size.height))
    val len = 46f * density
    // Ice crystals growing inward from each corner
    for ((o, base) in listOf(
        Offset(0f, 0f) to 45f, Offset(size.width, 0f) to 135f,
        Offset(0f, size.height) to -45f, Offset(size.width, size.height) to -135f)) {
        // Each base angle aims at the screen centre, because y grows downward. For example, 45°
        // from the top-left corner points down and to the right, and -135° from the bottom-right
        // corner points up and to the left.
        crystal(o, base, len, c.copy(alpha = 0.55f))
    }
}

/**
 * Draws three spokes, at base and at base ±22°. Each spoke carries a pair of side twigs at 1/4,
 * 2/4 and 3/4 of its length, angled ±0.7 rad from the spoke. The twig length shrinks outward:
 * len*0.22 at b=1 and len*0.073 at b=3.
 */
private fun DrawScope.crystal(o: Offset, base: Float, len: Float, c: Color) {
    val sw = 1.2f * density
    for (k in -1..1) {
        val deg = base + k * 22f
        val rad = deg * PI.toFloat() / 180f
        val end = Offset(o.x + cos(rad) * len, o.y + sin(rad) * len)
        drawLine(c, o, end, sw)
        for (b in 1..3) {
            val p = Offset(o.x + cos(rad) * len * b / 4f, o.y + sin(rad) * len * b / 4f)
            val bl = len * 0.22f * (4 - b) / 3f
            for (side in listOf(-1, 1)) {
                val sr = rad + side * 0.7f
                drawLine(c, p, Offset(p.x + cos(sr) * bl, p.y + sin(sr) * bl), sw * 0.8f)
            }
        }
    }
}

/**
 * Hangs three equal swags across the width, starting at height y0. The bulbs cycle through four
 * colours. bulb keeps counting across the swags, so the colour and blink phase continue from one
 * swag to the next.
 */
fun DrawScope.garland(t: Float, y0: Float, party: Boolean = false) {
    val nCols = listOf(
        Color(0xFFE53935), Color(0xFFFFC107), Color(0xFF43A047), Color(0xFF1E88E5))
    val n = 3
    val seg = size.width / n
    val sag = 14f * density
    var bulb = 0
    for (h in 0 until n) {
        val x0 = h * seg
        val x1 = x0 + seg
        val path = Path().apply {
            moveTo(x0, y0)
            // The control point sits 2*sag below y0, so the midpoint of the curve sags by exactly
            // sag.
            quadraticTo((x0 + x1) / 2f, y0 + 2f * sag, x1, y0)
        }
        drawPath(path, Color(0xFF2E7D32).copy(alpha = 0.8f), style = Stroke(1.6f * density))
        // Gives about one bulb every 26dp. For example, a 300px swag at density 2 gives 300/52 =
        // 5, which puts bulbs at u = 0.2, 0.4, 0.6 and 0.8. The floor of 3 keeps at least two
        // bulbs on each swag.
        val ln = (seg / (26f * density)).toInt().coerceAtLeast(3)
        for (i in 1 until ln) {
            val u = i / ln.toFloat()
            val x = x0 + seg * u
            // This works out to y0 + 4*sag*u*(1-u), which is the quadratic Bézier's y at parameter
            // u. Its x is linear in u because the control x is the midpoint, so every bulb sits on
            // the drawn wire. At u=0.5 the value is y0 + sag.
            val y = y0 + 4f * sag * u * (1 - u) * 0.5f * 2f
            // In party mode the colour index moves forward 8 times per unit of t, so the colours
            // chase along the string. Otherwise each bulb keeps a fixed colour.
            val col = nCols[if (party) (bulb + (t * 8f).toInt()) % nCols.size else bulb % nCols.size]
            // A normal bulb is lit while the sine is above -0.2, which is a little over half of
            // each cycle. Party bulbs blink faster, at an 8x rate, and are lit for half of each
            // cycle.
            val lit = if (party) sin(t * 16f + bulb * 2.1f) > 0f else (sin(t * 2f + bulb * 1.3f) > -0.2f)
            if (lit) drawCircle(col.copy(alpha = 0.30f), 6f * density, Offset(x, y + 5f * density))
            drawRect(Color(0xFF424242), Offset(x - 1.5f * density, y), Size(3f * density, 2.5f * density))
            drawOval(col.copy(alpha = if (lit) 1f else 0.4f),
                Offset(x - 2.6f * density, y + 2.2f * density), Size(5.2f * density, 7.0f * density))
            bulb++
        }
    }
}

/**
 * Builds a bumpy mound of snow on top of each visible card, then a hill along the bottom of the
 * screen. The card piles grow with ctx.accCards and the hill grows with ctx.acc.
 */
fun DrawScope.snowPiles(ctx: DecorCtx, dark: Boolean) {
    val f = density
    val snow = Color.White
    val snowEdge = if (dark) Color(0xFFB0BEC5).copy(alpha = 0.6f) else Color(0xFF78909C)
    val snowShade = Color(0xFF546E7A).copy(alpha = if (dark) 0.35f else 0.25f)
    // The bump height runs from 3dp when accCards is 0 to 10dp when it is 1. Card piles are
    // skipped completely while accCards is 0.01 or less.
    val baseH = (3f + 7f * ctx.accCards) * f
    if (ctx.accCards > 0.01f) for (c in ctx.cards) {
        if (c.bottom < 0f || c.top > size.height) continue
        // Cards fully off screen, and cards narrower than 30dp, get no pile.
        if (c.width < 30f * f) continue
        val top = c.top
        val x0 = c.left + 3f * f
        val x1 = c.right - 3f * f
        val pile = Path().apply { moveTo(x0, top + 1f * f) }
        val step = 14f * f
        var x = x0
        var i = 0
        while (x < x1) {
            val w = minOf(step, x1 - x)
            // The bump height varies between 0.5 and 1.0 of baseH. Seeding the phase with c.left
            // makes cards in different columns show different bump patterns.
            val h = baseH * (0.75f + 0.25f * sin(i * 1.7f + c.left * 0.01f))
            // The control point is 1.6h above the top, so the crest of each bump reaches about
            // 0.8h above the card edge. The last bump is narrower when the width does not divide
            // evenly into 14dp steps.
            pile.quadraticTo(x + w / 2f, top - 1.6f * h, x + w, top + 0.5f * f)
            x += w
            i++
        }
        pile.lineTo(x1, top + 1.5f * f); pile.close()
        // Order matters here. The thick shade stroke goes first, the fill then covers its inner
        // half and leaves a soft outer rim, and the thin edge line goes on top.
        drawPath(pile, snowShade, style = Stroke(3f * f))
        drawPath(pile, snow)
        drawPath(pile, snowEdge, style = Stroke(1.2f * f))
    }
    // The hill's mean height runs from 4dp at acc 0 to 16dp at acc 1.
    val acc = (4f + 12f * ctx.acc) * f
    val hill = Path().apply { moveTo(0f, size.height); lineTo(0f, size.height - acc * 0.6f) }
    val step = 22f * f
    var x = 0f
    var i = 0
    // The last step can run past the right edge. The hill's lineTo(size.width, size.height) still
    // closes the shape at the bottom-right corner.
    while (x < size.width) {
        val h = acc * (0.7f + 0.3f * sin(i * 2.3f))
        hill.quadraticTo(x + step / 2f, size.height - 1.4f * h, x + step, size.height - acc * 0.6f)
        x += step
        i++
    }
    hill.lineTo(size.width, size.height); hill.close()
    drawPath(hill, snowShade, style = Stroke(3f * f))
    drawPath(hill, snow)
    drawPath(hill, snowEdge, style = Stroke(1.2f * f))
}

// The gift's look is derived deterministically from the date
fun giftSpec(d: LocalDate): GiftSpec {
    // dayOfYear never exceeds 366, which is less than 400, so every date gets its own seed. For
    // example, 2024-12-24 gives 2024*400 + 359 = 809959. The same date therefore always gives the
    // same gift.
    val seed = d.year * 400 + d.dayOfYear
    fun r(k: Int) = rnd(seed, k)
    // Picks one of three shapes. The cap at 2 keeps an input of exactly 1 in range.
    val shape = (r(1) * 3f).toInt().coerceAtMost(2)
    val scale = 0.8f + 0.35f * r(2)
    // These are the base sizes in dp: shape 0 is a squarish box, shape 1 is wide and flat, and
    // shape 2 is tall and narrow. The scale factor multiplies both sides, from 0.8 when r(2) is 0
    // to 1.15 when it is 1.
    val base = when (shape) { 0 -> 40f to 34f; 1 -> 54f to 24f; else -> 28f to 42f }
    return GiftSpec(shape, base.first * scale, base.second * scale,
        papers[(r(3) * papers.size).toInt().coerceAtMost(papers.size - 1)],
        ribbons[(r(4) * ribbons.size).toInt().coerceAtMost(ribbons.size - 1)],
        (r(5) * 3f).toInt().coerceAtMost(2), (r(6) * 3f).toInt().coerceAtMost(2))
}

/**
 * Centres the gift horizontally and stands it 2dp above the bottom edge. It draws the body, then
 * any pattern, then the ribbons, then a closed lid with a bow or an open lid with a glow, then a
 * tag showing the day number.
 */
fun DrawScope.giftOfDay(spec: GiftSpec, day: Int, opened: Boolean, t: Float) {
    val f = density
    val w = spec.w * f
    val h = spec.h * f
    val x0 = (size.width - w) / 2f
    val y0 = size.height - h - 2f * f
    // The darker paper tone is each RGB channel scaled by 0.7, and it is used for the base line or
    // rounded bottom.
    val paperShade = Color(spec.paper.red * 0.7f, spec.paper.green * 0.7f, spec.paper.blue * 0.7f)
    if (spec.shape == 2) {
        // Shape 2 is drawn like a drum. The shaded oval at the base is partly covered by the
        // second rect, so only its lower half shows as a rounded bottom.
        drawRect(spec.paper, Offset(x0, y0 + 4f * f), Size(w, h - 4f * f))
        drawOval(paperShade, Offset(x0, y0 + h - 8f * f), Size(w, 8f * f))
        drawRect(spec.paper, Offset(x0, y0 + 4f * f), Size(w, h - 8f * f))
    } else {
        drawRoundRect(spec.paper, Offset(x0, y0), Size(w, h),
            cornerRadius = CornerRadius(2f * f))
        drawLine(paperShade, Offset(x0, y0 + h), Offset(x0 + w, y0 + h), 1.2f * f)
    }
    val pad = 8f * f
    // Pattern 1 draws a grid of dots every 8dp, for example 5 columns on a 40dp-wide box. Pattern
    // 2 draws vertical stripes 7dp apart. Any other value leaves the paper plain.
    when (spec.pattern) {
        1 -> {
            var xx = x0 + pad / 2f
            repeat((w / pad).toInt()) { col ->
                repeat((h / pad).toInt()) { row ->
                    drawCircle(Color.White.copy(alpha = 0.35f), 1.3f * f,
                        Offset(xx + col * pad, y0 + 6f * f + row * pad))
                }
            }
        }
        2 -> {
            var xx = x0 + 3f * f
            while (xx < x0 + w - 2f * f) {
                drawLine(Color.White.copy(alpha = 0.30f),
                    Offset(xx, y0 + 2f * f), Offset(xx, y0 + h - 1f * f), 1.4f * f)
                xx += 7f * f
            }
        }
    }
    drawRect(spec.ribbon, Offset(x0 + w / 2f - 3f * f, y0), Size(6f * f, h))
    // Only shapes 0 and 1 get a horizontal ribbon band; the drum shape keeps just the vertical
    // one.
    if (spec.shape != 2) drawRect(spec.ribbon, Offset(x0, y0 + h / 2f - 2.5f * f), Size(w, 5f * f))
    if (!opened) {
        if (spec.shape == 2) {
            drawOval(spec.paper, Offset(x0 - 1f * f, y0), Size(w + 2f * f, 9f * f))
        } else {
            drawRoundRect(spec.paper, Offset(x0 - 2f * f, y0 - 6f * f), Size(w + 4f * f, 7f * f),
                cornerRadius = CornerRadius(1.5f * f))
        }
        drawRect(spec.ribbon, Offset(x0 + w / 2f - 3f * f, y0 - 6f * f), Size(6f * f, 7f * f))
        // The two bow loops bob up and down by ±1.5dp.
        val b = sin(t * 3f) * 1.5f * f
        drawCircle(spec.ribbon, 4f * f, Offset(x0 + w / 2f - 5f * f, y0 - 9f * f + b))
        drawCircle(spec.ribbon, 4f * f, Offset(x0 + w / 2f + 5f * f, y0 - 9f * f + b))
    } else {
        // Lid tilted open with a glow coming out of the box
        withTransform({ rotate(-25f, Offset(x0, y0)) }) {
            // The lid is drawn inside a rotation of 25 degrees about the box's top-left corner, so
            // its right side lifts away from the box.
            drawRoundRect(spec.paper, Offset(x0 - 4f * f, y0 - 9f * f), Size(w + 4f * f, 7f * f),
                cornerRadius = CornerRadius(1.5f * f))
        }
        // The glow alpha pulses between 0.14 and 0.35.
        val g = 0.7f + 0.3f * sin(t * 3f)
        drawCircle(Color(0xFFFFD54F).copy(alpha = 0.35f * g), 9f * f, Offset(x0 + w / 2f, y0 - 4f * f))
        drawCircle(Color(0xFFFFC107), 4f * f, Offset(x0 + w / 2f, y0 - 4f * f))
    }
    val paint = Paint().apply {
        color = AndroidColor.rgb(60, 40, 30); textSize = 11f * f
        isFakeBoldText = true; textAlign = Paint.Align.CENTER; isAntiAlias = true
    }
    // tagY is the text baseline. On wide boxes the tag moves right by w/4 at mid-height; on the
    // other shapes it drops h/5 below the centre. The white label spans from 9dp above the
    // baseline to 3dp below it.
    val tagY = y0 + h / 2f + (if (spec.shape == 1) 0f else h / 5f)
    val tagX = x0 + w / 2f + (if (spec.shape == 1) w / 4f else 0f)
    drawRoundRect(Color.White, Offset(tagX - 8f * f, tagY - 9f * f), Size(16f * f, 12f * f),
        cornerRadius = CornerRadius(3f * f))
    drawContext.canvas.nativeCanvas.drawText(day.toString(), tagX, tagY, paint)
}

/**
 * c is the point between the feet, and s scales every measurement. step drives the legs, which
 * swing ±3s in opposite directions, and the lowered arms, which move with them. armsUp replaces
 * the lowered arms with arms raised to 27s above the feet.
 */
fun DrawScope.elf(c: Offset, s: Float, step: Float, armsUp: Boolean = false, alpha: Float = 1f) {
    val green = Color(0xFF2E7D32).copy(alpha = alpha)
    val skin = Color(0xFFFFCC80).copy(alpha = alpha)
    val red = Color(0xFFD32F2F).copy(alpha = alpha)
    val white = Color.White.copy(alpha = alpha)
    val legSwing = sin(step) * 3f * s
    drawRect(Color(0xFF4E342E).copy(alpha = alpha), Offset(c.x - 4f * s + legSwing, c.y - 6f * s), Size(3f * s, 6f * s))
    drawRect(Color(0xFF4E342E).copy(alpha = alpha), Offset(c.x + 1f * s - legSwing, c.y - 6f * s), Size(3f * s, 6f * s))
    drawRoundRect(green, Offset(c.x - 6f * s, c.y - 18f * s), Size(12f * s, 13f * s),
        cornerRadius = CornerRadius(3f * s))
    drawRect(Color(0xFF212121).copy(alpha = alpha), Offset(c.x - 6f * s, c.y - 10f * s), Size(12f * s, 2f * s))
    if (armsUp) {
        drawLine(green, Offset(c.x - 5f * s, c.y - 16f * s), Offset(c.x - 3f * s, c.y - 27f * s), 2.5f * s)
        drawLine(green, Offset(c.x + 5f * s, c.y - 16f * s), Offset(c.x + 3f * s, c.y - 27f * s), 2.5f * s)
    } else {
        drawLine(green, Offset(c.x - 6f * s, c.y - 16f * s), Offset(c.x - 9f * s, c.y - 10f * s - legSwing), 2.5f * s)
        drawLine(green, Offset(c.x + 6f * s, c.y - 16f * s), Offset(c.x + 9f * s, c.y - 10f * s + legSwing), 2.5f * s)
    }
    // The head centre is 23s above the feet. The ears, face, hat and pompom are all placed
    // relative to hy.
    val hy = c.y - 23f * s
    drawPath(Path().apply {
        moveTo(c.x - 5f * s, hy); lineTo(c.x - 10f * s, hy - 3f * s); lineTo(c.x - 4f * s, hy + 2f * s); close()
    }, skin)
    drawPath(Path().apply {
        moveTo(c.x + 5f * s, hy); lineTo(c.x + 10f * s, hy - 3f * s); lineTo(c.x + 4f * s, hy + 2f * s); close()
    }, skin)
    drawCircle(skin, 5.5f * s, Offset(c.x, hy))
    drawCircle(Color(0xFF3E2723).copy(alpha = alpha), 0.8f * s, Offset(c.x - 2f * s, hy - 0.5f * s))
    drawCircle(Color(0xFF3E2723).copy(alpha = alpha), 0.8f * s, Offset(c.x + 2f * s, hy - 0.5f * s))
    drawArc(Color(0xFF8D6E63).copy(alpha = alpha), 20f, 140f, false,
        Offset(c.x - 2.5f * s, hy), Size(5f * s, 3f * s), style = Stroke(0.8f * s))
    drawPath(Path().apply {
        moveTo(c.x - 6f * s, hy - 3f * s); lineTo(c.x + 6f * s, hy - 3f * s); lineTo(c.x + 9f * s, hy - 14f * s); close()
    }, red)
    drawRect(white, Offset(c.x - 6.5f * s, hy - 4.5f * s), Size(13f * s, 2.5f * s))
    drawCircle(white, 2.2f * s, Offset(c.x + 9f * s, hy - 14f * s))
}

/**
 * d sets the size. The cone curves from the brim up to a tip at (0.75d, -0.65d) from c, and the
 * pompom is centred on that same tip.
 */
fun DrawScope.santaHat(c: Offset, d: Float) {
    val hat = Color(0xFFD32F2F)
    drawPath(Path().apply {
        moveTo(c.x - 0.55f * d, c.y - 0.15f * d)
        quadraticTo(c.x, c.y - 1.2f * d, c.x + 0.75f * d, c.y - 0.65f * d)
        lineTo(c.x + 0.55f * d, c.y - 0.15f * d)
        close()
    }, hat)
    drawRoundRect(Color.White, Offset(c.x - 0.6f * d, c.y - 0.28f * d),
        Size(1.2f * d, 0.25f * d), cornerRadius = CornerRadius(0.12f * d))
    drawCircle(Color.White, 0.17f * d, Offset(c.x + 0.75f * d, c.y - 0.65f * d))
}

/**
 * An event is drawn only while its elapsed time el is between 0 and its duration. fade falls from
 * 1 to 0 over the last 0.8 time units; for example, duration 5 with el 4.6 gives fade 0.5.
 */
fun DrawScope.drawEvents(events: List<FxEvent>, now: Float, dark: Boolean) {
    val f = density
    for (e in events) {
        val el = now - e.start
        if (el < 0f || el > e.duration) continue
        val fade = ((e.duration - el) / 0.8f).coerceIn(0f, 1f)
        when (e.kind) {
            FxKind.TOILET_PAPER -> {
                val y = e.pos.y
                val u = (el / 4f).coerceAtMost(1f)
                // The roll crosses in 4 time units, from 30dp left of the screen to 30dp past the
                // right edge. The unrolled strip stretches from -30dp to the roll's current x.
                val x = -30f * f + (size.width + 60f * f) * u
                val h = 18f * f
                drawRect(Color.White.copy(alpha = 0.95f * fade), Offset(-30f * f, y - h / 2f), Size(30f * f + x, h))
                drawRect(Color(0xFFBDBDBD).copy(alpha = 0.6f * fade), Offset(-30f * f, y - h / 2f),
                    Size(30f * f + x, h), style = Stroke(0.6f * f))
                val m = -30f * f
                var tx = m + 22f * f
                // Marks perforation columns every 22dp along the strip that has been laid so far.
                while (tx < x) {
                    var ty = y - h / 2f + 2f * f
                    while (ty < y + h / 2f - 1f * f) {
                        drawLine(Color(0xFFBDBDBD).copy(alpha = fade), Offset(tx, ty), Offset(tx, ty + 1.5f * f), 0.8f * f)
                        ty += 3.5f * f
                    }
                    tx += 22f * f
                }
                // The roll turns once per time unit and is hidden after it finishes crossing at
                // el=4.
                if (el < 4f) withTransform({ rotate(el * 360f, Offset(x, y)) }) {
                    drawCircle(Color.White, 14f * f, Offset(x, y))
                    drawCircle(Color(0xFFE0E0E0), 14f * f, Offset(x, y), style = Stroke(1f * f))
                    drawCircle(Color(0xFFA1887F), 5f * f, Offset(x, y))
                    drawLine(Color(0xFFBDBDBD),
                        Offset(x, y - 13f * f), Offset(x, y - 6f * f), 1f * f)
                }
            }
            FxKind.ELF_RUN -> {
                // The elf runs toward whichever side edge is nearer its start. It grows in over
                // 0.35 units and hops with its arms raised for 0.8 units, peaking 30dp up at
                // el=0.4. After that it runs at 260dp per unit, with its leg phase set by el*18.
                val onLeft = e.pos.x < size.width / 2f
                val dir = if (onLeft) -1f else 1f
                val x0 = e.pos.x
                val enter = (el / 0.35f).coerceAtMost(1f)
                val x = x0 + dir * (260f * f) * (el - 0.8f).coerceAtLeast(0f)
                val y = e.pos.y
                val jump = if (el < 0.8f) -30f * f * sin(el / 0.8f * PI.toFloat()) else 0f
                withTransform({ scale(enter, enter, Offset(x0, y)) }) {
                    elf(Offset(x, y + 20f * f + jump), 1.4f * f, el * 18f, el < 0.8f, 1f)
                }
            }
            FxKind.ELF_HANG -> {
                // Events of this kind that have no card are skipped.
                val card = e.card ?: continue
                // The elf hangs from a point 70% across the card's bottom edge. It pops in over
                // 0.4 units and swings up to ±22 degrees, and the scale is applied inside the
                // rotation so both share that pivot.
                val pivot = Offset(card.left + card.width * 0.7f, card.bottom - 2f * f)
                val pop = (el / 0.4f).coerceAtMost(1f)
                val swing = sin(el * 3f) * 22f * pop
                withTransform({ rotate(swing, pivot) }) {
                    withTransform({ scale(pop, pop, pivot) }) {
                        elf(Offset(pivot.x, pivot.y + 34f * f), 1.3f * f, 0f, armsUp = true, alpha = fade)
                    }
                }
            }
            FxKind.HAT_ON_CARD -> {
                val card = e.card ?: continue
                val o = Offset(card.left + min(card.width, card.height) * 0.35f, card.top + 22f * f)
                // The hat grows over the first 0.3 units and shrinks over the last 0.3 units.
                val pop = when {
                    el < 0.3f -> el / 0.3f
                    el > e.duration - 0.3f -> (e.duration - el) / 0.3f
                    else -> 1f
                }
                withTransform({ scale(pop, pop, o) }) { santaHat(o, 30f * f) }
            }
            FxKind.FOOTPRINTS -> {
                val boot = Color(if (dark) 0xFFF5F0E6 else 0xFFA1887F)
                // The trail starts 30% of the width left of pos.x, at 92% of the height, and heads
                // at -50 degrees, which is up and to the right since y grows downward.
                val start = Offset(e.pos.x - size.width * 0.30f, size.height * 0.92f)
                val ang = -50f * PI.toFloat() / 180f
                // Prints appear one every 0.35 units, up to 16 of them. Each is offset 7dp to
                // alternate sides of the path line and fades over the last 1.5 units, to a peak
                // alpha of 0.7.
                for (k in 0 until 16) {
                    val at = k * 0.35f
                    if (el < at) break
                    val a = 0.7f * ((e.duration - el) / 1.5f).coerceIn(0f, 1f)
                    val dist = k * 26f * f
                    // Alternate left and right steps along the walking direction
                    val side = if (k % 2 == 0) -1f else 1f
                    val px = start.x + cos(ang) * dist + (-sin(ang)) * side * 7f * f
                    val py = start.y + sin(ang) * dist + cos(ang) * side * 7f * f
                    // Each print is a sole oval plus a heel oval, both turned 40 degrees about the
                    // print point.
                    withTransform({ rotate(40f, Offset(px, py)) }) {
                        drawOval(boot.copy(alpha = a), Offset(px - 4f * f, py - 7f * f), Size(8f * f, 11f * f))
                        drawOval(boot.copy(alpha = a), Offset(px - 3f * f, py + 5f * f), Size(6f * f, 5f * f))
                    }
                }
            }
            FxKind.CORK -> {
                val t = el
                val x = e.pos.x + 40f * t * f
                // The cork follows a parabola. Its rise of 420t - 160t² dp peaks at t = 1.3125,
                // about 276dp above the start, while it drifts right at 40dp per unit and spins
                // 540 degrees per unit.
                val y = e.pos.y - (420f * t - 160f * t * t) * f
                withTransform({ rotate(540f * t, Offset(x, y)) }) {
                    drawRoundRect(Color(0xFFBCAAA4).copy(alpha = fade), Offset(x - 5f * f, y - 7f * f),
                        Size(10f * f, 14f * f), cornerRadius = CornerRadius(2f * f))
                }
                val burst = (t / 1.4f).coerceAtMost(1f)
                val cols = listOf(
                    Color(0xFFD32F2F), Color(0xFFFFC107), Color(0xFF1E88E5),
                    Color(0xFF43A047), Color(0xFFEC407A))
                // Thirty-six confetti bits spread out at evenly spaced angles, each with seeded
                // jitter. Their speed is seeded between 60 and 140dp and grows with burst over 1.4
                // units, and they sink by 60t² dp.
                for (k in 0 until 36) {
                    val a = 2f * PI.toFloat() * k / 36f + 0.4f * rnd(e.seed, k)
                    val sp = (60f + 80f * rnd(e.seed + 1, k)) * burst * f
                    val px = e.pos.x + cos(a) * sp
                    val py = e.pos.y + sin(a) * sp + 60f * t * t * f
                    withTransform({ rotate(300f * t + k * 20f, Offset(px, py)) }) {
                        drawRect(cols[k % cols.size].copy(alpha = fade),
                            Offset(px - 3f * f, py - 1.5f * f), Size(6f * f, 3f * f))
                    }
                }
            }
            else -> drawExtraEvent(e, el, fade, dark)
        }
    }
}

/**
 * Draws a pill centred on the screen at top y. Its width is the measured text plus 20dp and its
 * height is 24dp. The text baseline sits 16.5dp below y, which centres the 13dp text.
 */
fun DrawScope.countdown(text: String, y: Float, dark: Boolean) {
    val f = density
    val paint = Paint().apply {
        color = if (dark) AndroidColor.WHITE else AndroidColor.rgb(40, 40, 40)
        textSize = 13f * f; isFakeBoldText = true; textAlign = Paint.Align.CENTER; isAntiAlias = true
    }
    val w = paint.measureText(text) + 20f * f
    val cx = size.width / 2f
    drawRoundRect(Color(if (dark) 0xFF263238 else 0xFFFFF8E1).copy(alpha = 0.92f),
        Offset(cx - w / 2f, y), Size(w, 24f * f), cornerRadius = CornerRadius(12f * f))
    drawRoundRect(Color(0xFFFFC107), Offset(cx - w / 2f, y), Size(w, 24f * f),
        cornerRadius = CornerRadius(12f * f), style = Stroke(1.2f * f))
    drawContext.canvas.nativeCanvas.drawText(text, cx, y + 16.5f * f, paint)
}
/**
 * Skips drawing when acc is below 0.03 or the area is narrower than 12dp. The cap extends 2dp past
 * each side and its height runs from 5 to 9dp.
 */
fun DrawScope.snowCap(acc: Float, dark: Boolean, index: Int) {
    val f = density
    val a = acc.coerceIn(0f, 1f)
    if (a < 0.03f || size.width < 12f * f) return
    val snow = Color.White
    val snowEdge = if (dark) Color(0xFFB0BEC5).copy(alpha = 0.7f) else Color(0xFF78909C)
    val shade = Color(0xFF546E7A).copy(alpha = if (dark) 0.35f else 0.25f)
    val h = (5f + 4f * a) * f
    val left = -2f * f
    val right = size.width + 2f * f
    val top = 1.5f * f
    val span = right - left
    val nb = 3
    val bw = span / nb
    val cap = Path().apply {
        moveTo(left, top + h * 0.35f)
        for (i in 0 until nb) {
            val x0 = left + i * bw
            // Each of the three humps rises by h times a factor between 0.75 and 1.25. The phase
            // is shifted by index, so neighbouring caps differ.
            val dip = 1f + 0.25f * sin(i * 2.1f + index)
            quadraticTo(x0 + bw / 2f, top - h * dip, x0 + bw, top + h * 0.1f)
        }
        // These three curves trace the underside back from right to left, sagging below the top so
        // the cap looks like it hangs over the edge, and end at the starting point.
        quadraticTo(right - bw / 2f, top + h * 0.7f, right - bw, top + h * 0.45f)
        quadraticTo(left + span / 2f, top + h * 0.75f, left + bw, top + h * 0.45f)
        quadraticTo(left + bw / 2f, top + h * 0.7f, left, top + h * 0.35f)
        close()
    }
    drawPath(cap, shade, style = Stroke(2.5f * f))
    drawPath(cap, snow)
    drawPath(cap, snowEdge, style = Stroke(1f * f))
    // Small icicle on every other cap once enough snow has built up
    if (index % 2 == 0 && a > 0.35f) {
        val ix = left + span * 0.7f
        val len = (2f + 4f * a) * f
        drawOval(snow, Offset(ix - 1.6f * f, top + h * 0.4f), Size(3.2f * f, len))
        drawOval(snowEdge, Offset(ix - 1.6f * f, top + h * 0.4f), Size(3.2f * f, len), style = Stroke(0.8f * f))
    }
}

/**
 * Nothing is drawn after t reaches 2, the value SNOW_CAP_FALL holds. Everything fades over the
 * last 0.4 units before that.
 */
fun DrawScope.snowCapFall(acc: Float, dark: Boolean, index: Int, t: Float) {
    val f = density
    val a = acc.coerceIn(0f, 1f)
    if (a < 0.03f || t > 2f) return
    val fade = ((2f - t) / 0.4f).coerceIn(0f, 1f)
    val snow = Color.White
    val snowEdge = Color(if (dark) 0xFFB0BEC5 else 0xFF78909C)
    val nf = 6
    val sr = (3.5f + 2f * a) * f
    for (i in 0 until nf) {
        // Six clumps start evenly spaced across the width. Each gets a seeded start delay of up to
        // 0.3 units, a sideways drift of up to ±20dp per unit, and a gravity value between 160 and
        // 240dp per unit², so y grows as g*tt².
        val x0 = -2f * f + (i + 0.5f) * (size.width + 4f * f) / nf
        val delay = rnd(index * 5 + i, 65) * 0.3f
        val tt = (t - delay).coerceAtLeast(0f)
        val dx = (rnd(index * 17 + i, 61) - 0.5f) * 40f * f
        val g = 200f * f * (0.8f + 0.4f * rnd(index + i, 63))
        val c = Offset(x0 + dx * tt, 1.5f * f + g * tt * tt)
        if (tt < 0.8f) {
            drawCircle(snow.copy(alpha = fade), sr, c)
            drawCircle(snowEdge.copy(alpha = fade), sr, c, style = Stroke(1f * f))
        } else {
            // The clump breaks into three smaller pieces
            for (j in 0 until 3) {
                // After tt=0.8 each clump is drawn as three half-size pieces. They spread sideways
                // by 5dp*(tt-0.5) per step and are stacked 3dp apart, so at tt=0.8 the outer
                // pieces sit 1.5dp from the centre.
                val o = Offset(c.x + (j - 1) * 5f * f * (tt - 0.5f), c.y - j * 3f * f)
                drawCircle(snow.copy(alpha = fade), sr * 0.5f, o)
                drawCircle(snowEdge.copy(alpha = fade), sr * 0.5f, o, style = Stroke(0.8f * f))
            }
        }
    }
}
