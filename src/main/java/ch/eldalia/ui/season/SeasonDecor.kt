/*
 * Paints the animated seasonal overlay on top of the background. decor picks, for the given
 * Season, a group of painter functions, and each one derives every shape from the animation time
 * t, the canvas size and the density, so nothing is stored between frames. rnd turns a particle
 * index and a channel number into a fixed value, and fallY turns that value into a wrapping
 * vertical position, so each flake, heart or leaf keeps its own lane and speed from frame to
 * frame. Reactions to the user arrive through DecorCtx as flags and seconds-since-event values,
 * which painters compare against short time windows. Inside each painter, later draw calls paint
 * over earlier ones, so call order sets the layering.
 */
package ch.eldalia.ui.season

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * The three phases make a 14.1 s mascot timeline: 6 s walking in, a 2.6 s saber pause and 6.5 s
 * walking out. brickMascotPos returns null once the seconds since the walk began exceed that sum.
 */
private const val SWORD = 2.6f          // duration of the lightsaber strike (seconds)
private const val WALK_IN = 6f         // green brick walks in to the middle
private const val WALK_OUT = 6.5f      // walks out again to the right edge

/**
 * Eight brick colors. Most painters pick with i % size, so particles cycle through all of them;
 * brickRain uses i % 4 and so only ever shows the first four.
 */
private val legoColors = listOf(
    Color(0xFFD32F2F), Color(0xFFFFC107), Color(0xFF1E88E5), Color(0xFF43A047),
    Color(0xFFFB8C00), Color(0xFF8E24AA), Color(0xFFEC407A), Color(0xFF00ACC1),
)

/** Stable pseudo-random in [0,1) per particle index and channel. */
fun rnd(i: Int, k: Int): Float {
    // Scales the sine of a linear mix of i and k by a large factor and keeps only the fractional
    // part. Equal (i, k) pairs therefore give equal results on every frame, while a different k
    // gives an unrelated value for the same particle. v - floor(v) stays in [0,1) for negative v
    // as well, because floor rounds toward negative infinity.
    val v = sin(i * 12.9898f + k * 78.233f) * 43758.5453f
    return v - floor(v)
}

/**
 * Ambient decoration for the theme of the day, drawn above the background.
 * [t] = animation time (seconds), [dark] = dark theme, [corner] = room for the
 * corner decorations and mascots.
 */
fun DrawScope.decor(season: Season, t: Float, dark: Boolean, corner: Boolean, ctx: DecorCtx) {
    // Flags are tested with == true or != true, so an absent or null entry reads as not set.
    // Branches that check corner leave out their corner props and mascots when corner is false.
    when (season) {
        Season.NEW_YEAR -> {
            confetti(t, legoColors, 30)
            // The countdown is drawn 8 dp below the bar, and only while ctx.countdown is non-null.
            ctx.countdown?.let { countdown(it, ctx.barBottom + 8f * density, dark) }
        }
        Season.BRICK_BIRTHDAY -> {
            brickRain(t)
            // Once the brick_burst flag is set, only the rain of small bricks is left.
            if (ctx.flags["brick_burst"] != true) {
                giantBrick(t, ctx.barBottom, ctx.texts["brick_birthday"], dark)
            }
        }
        Season.VALENTINE -> { hearts(t); cupid(t, ctx.cards) }
        // Easter draws nothing at all unless corner is true, because the egg and the rabbit both
        // sit in the corner.
        Season.EASTER -> { if (corner) { easterCorner(t); rabbit(t, dark, ctx.since("rabbit_startle")) } }
        Season.APRIL_FOOL -> aprilFish(t)
        Season.STAR_DAY -> {
            stars(t, dark); spaceship(t)
            if (corner) {
                // Setting saber_off hides only the blade; the hilt is still drawn.
                saber(t, off = ctx.flags["saber_off"] == true)
                greenBrick(t, ctx.since("brick_walk"), ctx.since("brick_flee"))
            }
        }
        Season.SUMMER -> { notes(t, dark); if (corner) sun(t) }
        Season.HOLIDAYS -> { clouds(t, dark); if (corner) { parasol(); buoy(t) } }
        Season.NATIONAL_DAY -> { lanterns(t); fireworks(t); dayFireworks(t); if (corner) swissBrick() }
        Season.LEGO_BIRTHDAY -> {
            confetti(t, listOf(Color(0xFFD32F2F), Color(0xFFFFC107)), 24)
            if (corner) cakeCandles(t, ctx.flags["candles_out"] != true)
        }
        // The squirrel gets true for the first 12 s after the acorn event and false otherwise.
        Season.AUTUMN -> { leafPiles(ctx.acc); leaves(t); if (corner) squirrel(t, ctx.since("acorn") < 12f) }
        Season.HALLOWEEN -> {
            // Two cobwebs hang from the bottom edge of the bar: one opens rightward from the left
            // edge, the other is its mirror at the right edge.
            cobweb(Offset(0f, ctx.barBottom), 1f, dark)
            cobweb(Offset(size.width, ctx.barBottom), -1f, dark)
            spider(t, ctx.barBottom, dark)
            bats(t, dark, ctx.since("bats_flee"))
            if (corner) {
                pumpkin(Offset(12f * density, size.height - 10f * density), density, t, 0f)
                // The second pumpkin is smaller (0.75 scale) and sits 40 dp to the right. Its
                // flicker phase of 1.7 keeps the two from glowing in step.
                pumpkin(Offset(52f * density, size.height - 10f * density), 0.75f * density, t, 1.7f)
                skeleton(t, dark, ctx.since("collapse"))
            }
        }
        // Winter has a sparse, slow snowfall (14 flakes at 0.55 speed) that reacts to the swirl
        // event. Advent and Christmas pass no swirl, so their snow never scatters.
        Season.WINTER -> { frost(t, dark); snow(t, dark, 14, 0.55f, ctx.since("swirl")) }
        Season.ADVENT -> snow(t, dark, 30)
        Season.CHRISTMAS -> {
            snowPiles(ctx, dark)
            snow(t, dark, 70, 1.1f)
            // The garland gets true for 5 s after the garland_party event.
            garland(t, ctx.barBottom, ctx.since("garland_party") < 5f)
            if (corner) {
                // The tree's base is lifted (acc * 12 + 4) * 0.6 dp above the 10 dp bottom margin:
                // 2.4 dp with acc = 0, and 9.6 dp with acc = 1.
                tree(
                    Offset(14f * density, size.height - 10f * density - (ctx.acc * 12f + 4f) * density * 0.6f),
                    density, t,
                )
            }
        }
    }
}

/** Draws a Lego brick (body + studs) of size (w,h) at the position (x,y). */
private fun DrawScope.brick(x: Float, y: Float, w: Float, h: Float, color: Color, studs: Int, s: Float) {
    // The body is a rounded rectangle at (x, y). Its studs span from y - 2.5s to y + 0.1s, so they
    // overlap the body slightly and look attached.
    drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(1.2f * s))
    // small shadow under the brick to give it volume
    drawLine(color.darker(), Offset(x, y + h), Offset(x + w, y + h), strokeWidth = 1f * s)
    // A studs value of 0 gives a flat plate with no studs, which is what the spaceship wings use.
    if (studs > 0) {
        // Each stud gets an equal slot and fills the middle 60% of it. For w = 28 and 4 studs,
        // each slot is 7 wide and each stud is 4.2 wide, starting 1.4 into its slot.
        val sw = w / studs
        for (k in 0 until studs)
            drawRoundRect(color, Offset(x + k * sw + sw * 0.2f, y - 2.5f * s), Size(sw * 0.6f, 2.6f * s), CornerRadius(0.8f * s))
    }
}

/**
 * Keeps alpha and multiplies each color channel by 0.7, giving the shade used for the brick's
 * bottom line.
 */
private fun Color.darker() = Color(red * 0.7f, green * 0.7f, blue * 0.7f, alpha)

// ---------------------------------------------------------------- particles

private fun DrawScope.fallY(i: Int, t: Float, speed: Float): Float {
    // H is the canvas height plus 20 dp above and 20 dp below. Particles therefore enter and leave
    // fully outside the visible area instead of popping in.
    val H = size.height + 40f * density
    // The double modulo keeps y in [0, H) even when the speed is negative and the sum drops below
    // zero. With H = 1000, a start of 900 and t * speed = -950, the sum -50 % 1000 is -50; adding
    // 1000 gives 950, and 950 % 1000 stays 950.
    val y = ((rnd(i, 3) * H + t * speed) % H + H) % H
    return y - 20f * density
}

private fun DrawScope.confetti(t: Float, colors: List<Color>, n: Int) {
    val d = density
    // Each piece falls at its own speed, between 25 and 55 dp/s, and sways up to 12 dp around a
    // fixed column.
    repeat(n) { i ->
        val y = fallY(i, t, (25f + rnd(i, 2) * 30f) * d)
        val x = rnd(i, 4) * size.width + sin(t * 1.1f + i) * 12f * d
        // Spin is in degrees: a base angle of 40° per index plus a rate of 60 to 180 degrees per
        // second, so the pieces tumble at different rates.
        val spin = i * 40f + t * (60f + rnd(i, 5) * 120f)
        withTransform({ rotate(spin, Offset(x, y)) }) {
            // Colors cycle with i % colors.size, so the two-color list of LEGO_BIRTHDAY alternates
            // red and yellow.
            drawRect(colors[i % colors.size].copy(alpha = 0.8f), Offset(x - 3f * d, y - 1.5f * d), Size(6f * d, 3f * d))
        }
    }
}

private fun DrawScope.brickRain(t: Float) {
    val d = density
    repeat(10) { i ->
        val y = fallY(i, t, (18f + rnd(i, 2) * 18f) * d)
        val x = rnd(i, 4) * size.width
        // Falling bricks rock by up to 25° instead of spinning all the way round.
        val spin = sin(t * 0.7f + i) * 25f
        withTransform({ rotate(spin, Offset(x, y)) }) {
            brick(x - 14f * d, y - 5f * d, 28f * d, 10f * d, legoColors[i % 4].copy(alpha = 0.75f), 4, d)
        }
    }
}

private fun DrawScope.hearts(t: Float) {
    val d = density
    // fallY gets a negative speed here, so the hearts rise instead of falling.
    repeat(12) { i ->
        val y = fallY(i, t, -(15f + rnd(i, 2) * 18f) * d)
        val x = rnd(i, 4) * size.width + sin(t * 0.8f + i) * 10f * d
        // Each pattern cell is 2 to 3.2 dp square, so a heart measures 7 cells wide by 6 tall.
        val s = (2f + rnd(i, 6) * 1.2f) * d
        val col = (if (i % 3 == 0) Color(0xFFEC407A) else Color(0xFFE53935)).copy(alpha = 0.7f)
        // Each 'X' in heartPattern becomes one square at (column, row) times s. The square is
        // drawn at 90% of the cell size, which leaves thin gaps between squares.
        heartPattern.forEachIndexed { row, bits ->
            bits.forEachIndexed { col2, b ->
                if (b == 'X') drawRect(col, Offset(x + col2 * s, y + row * s), Size(s * 0.9f, s * 0.9f))
            }
        }
    }
}
/**
 * Six rows of seven cells; any character other than 'X' stays empty.
 */
private val heartPattern = listOf(".XX.XX.", "XXXXXXX", "XXXXXXX", ".XXXXX.", "..XXX..", "...X...")

/** Colored Easter egg. */
fun DrawScope.egg(c: Offset, s: Float, seed: Int) {
    val base = listOf(Color(0xFFFFF59D), Color(0xFFF8BBD0), Color(0xFFB3E5FC), Color(0xFFC8E6C9))[seed % 4]
    // The band index is one step ahead of the base index, and both lists wrap every four seeds.
    val band = listOf(Color(0xFFE91E63), Color(0xFF3F51B5), Color(0xFFFF9800), Color(0xFF009688))[(seed + 1) % 4]
    drawOval(base, Offset(c.x - 9f * s, c.y - 12f * s), Size(18f * s, 24f * s))
    val p = Path().apply {
        moveTo(c.x - 8f * s, c.y)
        var x = c.x - 8f * s; var up = true
        // The zigzag steps 3s to the right and alternates between 2.5s above center and 1s below
        // it. Starting at c.x - 8s, it visits -5, -2, 1, 4 and 7 times s, so the loop ends after
        // five segments at c.x + 7s, inside the shell's half-width of 9s.
        while (x < c.x + 6f * s) { x += 3f * s; lineTo(x, if (up) c.y - 2.5f * s else c.y + 1f * s); up = !up }
    }
    drawPath(p, band, style = Stroke(1.6f * s))
    drawCircle(band, 1.3f * s, Offset(c.x - 3f * s, c.y - 6f * s))
    drawCircle(band, 1.3f * s, Offset(c.x + 3f * s, c.y + 6f * s))
    // A faint dark outline is drawn last, on top of the band, and frames the shell.
    drawOval(Color.Black.copy(alpha = 0.15f), Offset(c.x - 9f * s, c.y - 12f * s), Size(18f * s, 24f * s), style = Stroke(0.8f * s))
}

/** Easter egg wobbling on a row of small bricks in the corner. */
private fun DrawScope.easterCorner(t: Float) {
    val d = density; val by = size.height - 8f * d
    // Seven single-stud bricks, each 8 dp wide on a 9 dp pitch starting at x = 8 dp, form a row
    // that reaches 71 dp.
    repeat(7) { k ->
        brick(k * 9f * d + 8f * d, by - 5f * d, 8f * d, 5f * d, Color(0xFF7CB342), 1, d)
    }
    val wob = sin(t * 1.5f) * 8f
    // The pivot at (36 dp, by - 6 dp) is exactly the bottom of the egg: its center is 18 dp up and
    // its half-height is 12 dp. The egg therefore rocks ±8° on its base.
    withTransform({ rotate(wob, Offset(36f * d, by - 6f * d)) }) { egg(Offset(36f * d, by - 18f * d), d, 2) }
}

// ---------------------------------------------------------------- star day
private fun DrawScope.stars(t: Float, dark: Boolean) {
    val d = density
    val base = if (dark) Color.White else Color(0xFFFFB300)
    // Each star's position is fixed; only its alpha changes. Alpha oscillates between 0.25 and 0.8
    // at a per-star rate of 1 to 3 rad/s, offset by i, so the stars twinkle out of step.
    repeat(28) { i ->
        val dens = 0.25f + (0.5f + 0.5f * sin(t * (1f + rnd(i, 2) * 2f) + i)) * 0.55f // desynchronized twinkling
        val c = base.copy(alpha = dens)
        val x = rnd(i, 4) * size.width; val y = rnd(i, 5) * size.height
        val s = (1.2f + rnd(i, 6) * 1.6f) * d
        drawLine(c, Offset(x - s * 2, y), Offset(x + s * 2, y), strokeWidth = s * 0.6f) // star cross
        drawLine(c, Offset(x, y - s * 2), Offset(x, y + s * 2), strokeWidth = s * 0.6f)
    }
}

/** Tiny brick spaceship crossing the screen from time to time. */
private fun DrawScope.spaceship(t: Float) {
    val d = density
    // code runs from 0 up to 22/6 over each 22 s cycle. The ship appears only while code ≤ 1,
    // which is the first 6 s of the cycle.
    val code = (t % 22f) / 6f
    if (code > 1f) return // most of the time: no ship
    // x moves linearly from -50 dp to width + 50 dp, so the ship starts and ends fully off screen.
    // For example, code = 0.5 puts x at width / 2.
    val x = -50f * d + (size.width + 100f * d) * code
    val y = 120f * d + sin(t * 2f) * 4f * d
    val red = Color(0xFFFF7043)
    // The engine trail flickers quickly, with alpha between 0.2 and 0.8.
    val glow = red.copy(alpha = 0.5f + sin(t * 20f) * 0.3f)
    drawRect(glow, Offset(x - 30f * d, y - 3f * d), Size(10f * d, 6f * d)) // engine trail
    brick(x - 22f * d, y - 5f * d, 36f * d, 10f * d, Color(0xFFB0BEC5), 4, d)           // fuselage
    brick(x - 14f * d, y + 5f * d, 20f * d, 4f * d, Color(0xFF78909C), 0, d)        // wings
    drawRoundRect(Color(0xFF4FC3F7), Offset(x + 6f * d, y - 3f * d), Size(8f * d, 5f * d), CornerRadius(2f * d)) // cockpit
}

/**
 * Glowing lightsaber in the corner: wide glow halo, white core, blue outline,
 * fixed tilt and a striped metallic hilt. [off] = blade switched off.
 */
private fun DrawScope.saber(t: Float, off: Boolean = false) {
    val d = density
    // The pivot is the bottom end of the hilt, and the whole saber is tilted 20° around it.
    val pivot = Offset(22f * d, size.height - 12f * d)
    // glow pulses between 0.5 and 1.0. It scales the alpha of the halo and the outline only; the
    // white core stays at 0.9.
    val glow = 0.75f + sin(t * 6f) * 0.25f
    val blade = Color(0xFF42A5F5)
    withTransform({ rotate(-20f, pivot) }) {
        // wide diffuse halo
        if (!off) drawRoundRect(blade.copy(alpha = 0.25f * glow), Offset(pivot.x - 5f * d, pivot.y - 82f * d), Size(10f * d, 62f * d), CornerRadius(5f * d))
        // hot white core, then the blue outline
        if (!off) drawRoundRect(Color.White.copy(alpha = 0.9f), Offset(pivot.x - 1.6f * d, pivot.y - 80f * d), Size(3.2f * d, 58f * d), CornerRadius(1.6f * d))
        // Each blade layer ends 20 to 22 dp above the pivot, where the 22 dp hilt begins. The hilt
        // is drawn afterwards, so it covers the seam.
        if (!off) drawRoundRect(blade.copy(alpha = 0.6f * glow), Offset(pivot.x - 2.8f * d, pivot.y - 81f * d), Size(5.6f * d, 60f * d), CornerRadius(2.8f * d), style = Stroke(1.5f * d))
        // metallic hilt at the pivot
        drawRect(Color(0xFF9E9E9E), Offset(pivot.x - 3f * d, pivot.y - 22f * d), Size(6f * d, 22f * d))
        for (i in 0..3) drawRect(Color(0xFF424242), Offset(pivot.x - 3f * d, pivot.y - 18f * d + i * 4f * d), Size(6f * d, 1.5f * d))
    }
}

/**
 * Position of the green brick mascot (or null when inactive or gone): walks in to the
 * middle, holds a lightsaber for [SWORD] seconds, walks out to the right edge; once
 * startled it runs off to the right.
 * [sWalk]/[sFlee] = seconds since the start of the walk / flight, Float.MAX_VALUE = inactive.
 */
fun brickMascotPos(sWalk: Float, sFlee: Float, w: Float, h: Float, u: Float): Offset? {
    // Past 14.1 s of walk time the mascot has already left, and Float.MAX_VALUE marks a walk that
    // never started. Both cases return null.
    if (sWalk > WALK_IN + SWORD + WALK_OUT || sWalk == Float.MAX_VALUE) return null // mascot inactive
    val by = h - 10f * u
    // The start and end points lie 40 u outside the left and right edges, so the mascot enters and
    // leaves fully hidden. It pauses at 55% of the width.
    val xA = -40f * u; val xMid = w * 0.55f; val xB = w + 40f * u

    /** X position over the walk timeline (→ mid, saber pause, → right edge). */
    fun xAt(a: Float, mid: Float, b: Float, s: Float): Float = when {
        // Each phase interpolates linearly. At s = 3, halfway through WALK_IN, x is a + (mid - a)
        // * 0.5; at s = 7 it is mid; at s = 11.85 it is halfway from mid to b.
        s < WALK_IN -> a + (mid - a) * (s / WALK_IN)
        s < WALK_IN + SWORD -> mid
        else -> mid + (b - mid) * ((s - WALK_IN - SWORD) / WALK_OUT)
    }

    // A flight counts as active when it started after the walk, that is, when fewer seconds have
    // passed since the flight than since the walk. Otherwise the mascot follows its walk timeline.
    return when {
        // sWalk - sFlee is the walk time at which the flight began, so the mascot carries on from
        // where it stood then and adds 520 u per second of flight. Startled 3 s into the walk and
        // 0.5 s ago, it stands halfway to mid plus 260 u. takeIf turns any position past xB into
        // null.
        sFlee < sWalk ->
            // Bolts to the right edge
            (xAt(xA, xMid, xB, sWalk - sFlee) + 520f * sFlee * u)
                .takeIf { !(it > xB) }?.let { Offset(it, by) } // null once past the right edge
        else -> Offset(xAt(xA, xMid, xB, sWalk), by) // walking / saber pause
    }
}

/**
 * Lego green brick mascot: walks in, draws a lightsaber in the middle, walks out;
 * when startled ([sFlee]) it panics and runs off to the right edge.
 */
private fun DrawScope.greenBrick(t: Float, sWalk: Float, sFlee: Float) {
    val d = density
    val pos = brickMascotPos(sWalk, sFlee, size.width, size.height, d) ?: return
    val cx = pos.x
    // Uses the same test as brickMascotPos, so the pose and the position agree on which phase is
    // active.
    val fleeing = sFlee < sWalk
    // Path zones: walking → SWORD pause in the middle → off-screen flight.
    val sword = !fleeing && sWalk in WALK_IN..(WALK_IN + SWORD)
    // The saber pose covers the closed interval from 6 s to 8.6 s into the walk and never appears
    // during a flight. Every other moment, flight included, animates the legs and arms.
    val walking = !sword
    val legSpeed = if (fleeing) 22f else 9f
    // abs(sin) makes the hop go upward only: up to 6 dp in flight, 2.5 dp while walking, and zero
    // in the saber pose.
    val hop = if (walking) kotlin.math.abs(sin(t * legSpeed)) * (if (fleeing) 6f else 2.5f) * d else 0f
    // In the first 0.25 s of a flight, the body jumps up by as much as 14 dp and drops back
    // linearly. At sFlee = 0.125 the lift is 7 dp.
    val startle = if (fleeing && sFlee < 0.25f) (1f - sFlee / 0.25f) * 14f * d else 0f

    val G = Color(0xFF43A047); val dark = Color(0xFF2E7D32); val hi = Color(0xFF66BB6A)
    val bw = 34f * d; val topH = 24f * d
    // y0 is the top of the body. It sits 8 dp of legs plus the 24 dp body above the ground line,
    // raised further by hop and startle.
    val x0 = cx - bw / 2f; val y0 = pos.y - 8f * d - topH - hop - startle

    // ---- Legs (alternate walk cycle)
    val legSwing = if (walking) sin(t * legSpeed) * 3f * d else 0f
    // A positive legSwing pushes the left leg's top down and shortens the leg by the same amount,
    // so its foot stays on the ground. The right leg does the same for a negative swing, which
    // gives an alternating stride.
    drawRoundRect(Color(0xFF263238), Offset(cx - 10f * d, y0 + topH - 1f * d + legSwing.coerceAtLeast(0f)), Size(7f * d, 9f * d - legSwing.coerceAtLeast(0f)), CornerRadius(2f * d))
    drawRoundRect(Color(0xFF263238), Offset(cx + 3f * d, y0 + topH - 1f * d + (-legSwing).coerceAtLeast(0f)), Size(7f * d, 9f * d - (-legSwing).coerceAtLeast(0f)), CornerRadius(2f * d))

    // ---- Arms (swing while walking, sway gently otherwise)
    val armSwing = if (walking) sin(t * legSpeed * 0.5f) * 14f else sin(t * 2f) * 4f
    // The arms pivot at points on the body's top edge, splay 12° outward and point upward, with a
    // hand circle at each tip. They are drawn before the body, so the body and studs paint over
    // any overlap.
    for ((idx, ax) in listOf(cx - 8f * d, cx + 8f * d).withIndex()) {
        val swing = armSwing + (if (idx == 0) -12f else 12f)
        withTransform({ rotate(swing, Offset(ax, y0)) }) {
            drawLine(Color(0xFF263238), Offset(ax, y0), Offset(ax, y0 - 14f * d), strokeWidth = 1.8f * d)
            drawCircle(hi, 3.6f * d, Offset(ax, y0 - 15f * d))
            drawCircle(dark, 3.6f * d, Offset(ax, y0 - 15f * d), style = Stroke(1f * d))
        }
    }

    // ---- Body: Lego brick with two studs
    drawRoundRect(dark, Offset(x0, y0 + 2f * d), Size(bw, topH), CornerRadius(4f * d))
    // A darker copy placed 2 dp lower, under the green top, leaves a dark strip along the bottom
    // edge.
    drawRoundRect(G, Offset(x0, y0), Size(bw, topH - 2f * d), CornerRadius(4f * d))
    for (i in 0 until 2) drawRoundRect(hi, Offset(x0 + 5f * d + i * 15f * d, y0 - 4f * d), Size(9f * d, 5f * d), CornerRadius(2f * d))

    // ---- Face
    val blink = t % 3.3f < 0.12f && !fleeing
    // The eyes become lines for 0.12 s of every 3.3 s, but never during a flight. Open pupils sit
    // 1.2 dp right of center.
    for (eye in 0..1) {
        val ex = x0 + 10f * d + eye * 13f * d; val ey = y0 + 9f * d
        if (blink) drawLine(Color(0xFF263238), Offset(ex - 3f * d, ey), Offset(ex + 3f * d, ey), strokeWidth = 1.6f * d)
        else {
            // The eyes widen only for the first 0.6 s of a flight.
            val r = (if (fleeing && sFlee < 0.6f) 4.6f else 3.8f) * d // eyes widen in panic
            drawCircle(Color.White, r, Offset(ex, ey))
            drawCircle(Color(0xFF263238), 1.8f * d, Offset(ex + 1.2f * d, ey))
        }
    }
    // The arc runs from 20° to 160° of a 10 by 6 dp oval. That is its lower part in screen
    // coordinates, so it curves as a smile.
    drawArc(
        Color(0xFF1B5E20), // smile
        20f, 140f, false, Offset(cx - 5f * d, y0 + 12f * d),
        Size(10f * d, 6f * d), style = Stroke(1.4f * d),
    )

    // ---- LIGHTSABER during the pause in the middle: grows, holds, shrinks back.
    if (sword) {
        val s = sWalk - WALK_IN
        // The blade grows over the first 0.35 s and shrinks over the last 0.3 s. For example, s =
        // 0.175 gives grow = 0.5 and a 23 dp blade, and s = 2.45 gives (2.6 - 2.45) / 0.3 = 0.5.
        val grow = when {
            s < 0.35f -> s / 0.35f
            s > SWORD - 0.3f -> ((SWORD - s) / 0.3f).coerceIn(0f, 1f)
            else -> 1f
        }
        val len = 46f * d * grow
        // The hilt is held 4 dp right of the body and 14 dp below its top, tilted 25°.
        val pivot = Offset(x0 + bw + 4f * d, y0 + 14f * d)         // held on the right of the body
        val glowA = 0.75f + sin(t * 18f) * 0.25f
        withTransform({ rotate(-25f, pivot) }) {
            // The blade is skipped while it is shorter than one pixel, so the hilt shows alone at
            // the start and end of the pause.
            if (len > 1f) { // blade only while long enough to show
                drawRoundRect(Color(0xFF42A5F5).copy(alpha = 0.3f * glowA), Offset(pivot.x - 4f * d, pivot.y - 4f * d - len), Size(8f * d, len), CornerRadius(4f * d))
                drawRoundRect(Color.White.copy(alpha = 0.95f), Offset(pivot.x - 1.4f * d, pivot.y - 3f * d - len), Size(2.8f * d, len), CornerRadius(1.4f * d))
            }
            drawRoundRect(Color(0xFF9E9E9E), Offset(pivot.x - 2.5f * d, pivot.y - 4f * d), Size(5f * d, 12f * d), CornerRadius(1f * d))
            drawRect(Color(0xFF424242), Offset(pivot.x - 2.5f * d, pivot.y), Size(5f * d, 1.4f * d))
        }
    }
}

// ---------------------------------------------------------------- summer

/** Colored notes swaying and rising. */
private fun DrawScope.notes(t: Float, dark: Boolean) {
    val d = density
    // Notes pass a negative speed to fallY, so they rise like the hearts.
    repeat(10) { i ->
        val y = fallY(i, t, -(16f + rnd(i, 2) * 14f) * d)
        val x = rnd(i, 4) * size.width + sin(t * 1.2f + i) * 10f * d
        val c = legoColors[i % legoColors.size].copy(alpha = if (dark) 0.8f else 0.7f)
        // round head + stem + flag, all from basic shapes
        drawOval(c, Offset(x - 4f * d, y - 3f * d), Size(8f * d, 6f * d))
        drawLine(c, Offset(x + 3.5f * d, y), Offset(x + 3.5f * d, y - 16f * d), strokeWidth = 1.5f * d)
        if (i % 2 == 0) drawLine(c, Offset(x + 3.5f * d, y - 16f * d), Offset(x + 9f * d, y - 10f * d), strokeWidth = 1.5f * d)
    }
}
private fun DrawScope.sun(t: Float) {
    val d = density; val c = Offset(26f * d, size.height - 8f * d)
    // Eight rays, 45° apart, turn at 10° per second. The degree angle is converted to radians for
    // sin and cos.
    repeat(8) { k ->
        val a = (k * 45f + t * 10f) * PI.toFloat() / 180f
        // Each ray runs from 22 to 30 dp from the center, outside the 18 dp disc.
        drawLine(Color(0xFFFFB300), Offset(c.x + cos(a) * 22f * d, c.y + sin(a) * 22f * d), Offset(c.x + cos(a) * 30f * d, c.y + sin(a) * 30f * d), 3f * d)
    }
    drawCircle(Color(0xFFFFC107), 18f * d, c); drawCircle(Color(0xFFFFD54F), 7f * d, c)
}

// ---------------------------------------------------------------- holidays

/** Two clouds slowly drifting to the right. */
private fun DrawScope.clouds(t: Float, dark: Boolean) {
    val d = density
    val c = if (dark) Color.White.copy(alpha = 0.35f) else Color(0xFFB0BEC5).copy(alpha = 0.5f)
    repeat(2) { i ->
        val span = size.width + 160f * d
        // The clouds move at 8 and 13 dp/s and wrap over a span of width + 160 dp. Subtracting 80
        // dp makes them re-enter 80 dp left of the edge, where the 60 dp cloud is still fully
        // hidden.
        val x = ((8f + i * 5f) * t * d + rnd(i, 2) * span) % span - 80f * d
        val y = (110f + i * 60f) * d
        drawRoundRect(c, Offset(x, y), Size(60f * d, 16f * d), CornerRadius(8f * d))
        drawCircle(c, 12f * d, Offset(x + 22f * d, y + 2f * d))
        drawCircle(c, 9f * d, Offset(x + 38f * d, y + 4f * d))
    }
}

/** Striped parasol planted in a sand-colored brick, with a small blue block beside it. */
private fun DrawScope.parasol() {
    val d = density
    val bx = 30f * d; val by = size.height - 8f * d
    // A 70 dp sand brick with seven studs forms the ground. The pole rises 40 dp from its top at x
    // = 30 dp.
    brick(4f * d, by - 6f * d, 70f * d, 6f * d, Color(0xFFFFE082), 7, d)
    drawLine(Color(0xFF8D6E63), Offset(bx, by - 6f * d), Offset(bx, by - 46f * d), strokeWidth = 2.5f * d)
    repeat(6) { k ->
        val c = if (k % 2 == 0) Color(0xFFE53935) else Color.White
        // Six 30° wedges, from 180° to 360°, fill the upper half of a 52 by 32 dp oval in
        // alternating red and white. useCenter = true draws them as pie slices.
        drawArc(c, 180f + k * 30f, 30f, true, Offset(bx - 26f * d, by - 62f * d), Size(52f * d, 32f * d))
    }
    drawRect(Color(0xFF1E88E5), Offset(52f * d, by - 18f * d), Size(12f * d, 12f * d))
}

// ---------------------------------------------------------------- national day

/** Paper lanterns swinging under a sagging cord. */
private fun DrawScope.lanterns(t: Float) {
    val d = density
    val y0 = 70f * d
    val n = 5
    // The cord is a quadratic curve from the left edge to the right edge at y0. Its control point
    // sits at the middle, 26 dp lower.
    val p = Path().apply {
        moveTo(0f, y0)
        quadraticTo(size.width / 2f, y0 + 26f * d, size.width, y0)
    }
    drawPath(p, Color(0xFF795548).copy(alpha = 0.6f), style = Stroke(1.2f * d))
    for (k in 0 until n) {
        // Lanterns are spaced evenly, from 1/6 to 5/6 of the width.
        val fx = (k + 1f) / (n + 1)
        val x = fx * size.width
        // Because the control point sits at the horizontal middle, x along the curve grows
        // linearly with the curve parameter. fx is therefore that parameter, and y = y0 + 2·fx·(1
        // - fx)·26 dp; the middle lantern (fx = 0.5) hangs 13 dp below y0.
        val y = y0 + 2f * fx * (1f - fx) * 26f * d // on the cord's curve
        // Each lantern swings ±8° around its hook on the cord, out of step with the others by its
        // index.
        val swing = sin(t * 1.4f + k) * 8f
        withTransform({ rotate(swing, Offset(x, y)) }) {
            val c = if (k % 2 == 0) Color(0xFFE53935) else Color(0xFFFFFFFF)
            drawLine(Color(0xFF795548), Offset(x, y), Offset(x, y + 6f * d), strokeWidth = 1f * d)
            drawRoundRect(c.copy(alpha = 0.9f), Offset(x - 8f * d, y + 6f * d), Size(16f * d, 20f * d), CornerRadius(6f * d))
            // flickering candle light inside
            drawRoundRect(Color(0xFFFFEB3B).copy(alpha = 0.35f + sin(t * 3f + k) * 0.2f), Offset(x - 4f * d, y + 10f * d), Size(8f * d, 12f * d), CornerRadius(3f * d))
            drawRect(Color(0xFF616161), Offset(x - 5f * d, y + 25f * d), Size(10f * d, 2.5f * d))
        }
    }
}

/** Small firework bursts, only in the evening and at night (20h to 2h). */
private fun DrawScope.fireworks(t: Float) {
    // Reads the device's local wall-clock time on every call. Bursts show from 20:00 through 01:59
    // and are skipped at other hours.
    val hour = LocalTime.now().hour
    if (hour in 2 until 20) return
    val d = density
    for (b in 0 until 2) {
        // Burst 0 repeats every 3.5 s and burst 1 every 4.5 s, with a 1.7 s offset between them.
        val period = 3.5f + b
        val k = floor((t + b * 1.7f) / period).toInt()
        // p reaches 1 after 1.6 s of each period, and the rest of the period stays empty. For b =
        // 0 at t = 5, the cycle index k is 1 and p = 1.5 / 1.6 ≈ 0.94.
        val p = (t + b * 1.7f) % period / 1.6f
        if (p > 1f) continue // pause between bursts
        // Centers are seeded by the cycle index k, so a burst stays in place while it lasts and
        // the next one lands elsewhere. They fall within 15–85% of the width and 15–45% of the
        // height.
        val cx = (0.15f + rnd(k, b + 7) * 0.7f) * size.width
        val cy = (0.15f + rnd(k, b + 8) * 0.3f) * size.height
        val color = legoColors[(k + b) % legoColors.size]
        // Fourteen sparks spread evenly around a circle that grows to 46 dp at p = 1.
        for (j in 0 until 14) {
            val a = j * 2 * PI.toFloat() / 14f
            val r = 46f * p * d
            // Sparks fade as p grows and sink by p²·12 dp, so they drop faster toward the end.
            drawCircle(color.copy(alpha = (1f - p) * 0.9f), 2.2f * d, Offset(cx + cos(a) * r, cy + sin(a) * r + p * p * 12f * d))
        }
    }
}

/** Red brick with the Swiss cross. */
private fun DrawScope.swissBrick() {
    val d = density
    val x = 12f * d; val y = size.height - 40f * d
    brick(x, y, 32f * d, 30f * d, Color(0xFFD52B1E), 2, d)
    // The two white bars cross at (16, 15) dp inside the 32 by 30 dp brick, which is its center.
    drawRect(Color.White, Offset(x + 13f * d, y + 6f * d), Size(6f * d, 18f * d))
    drawRect(Color.White, Offset(x + 7f * d, y + 12f * d), Size(18f * d, 6f * d))
}

// ---------------------------------------------------------------- autumn

private fun DrawScope.leaves(t: Float) {
    val d = density
    // Fourteen leaves fall at 16 to 32 dp/s and drift sideways by up to 22 dp.
    repeat(14) { i ->
        val y = fallY(i, t, (16f + rnd(i, 2) * 16f) * d)
        val x = rnd(i, 4) * size.width + sin(t * 0.9f + i) * 22f * d
        val c = listOf(Color(0xFFE65100), Color(0xFFD84315), Color(0xFFF9A825), Color(0xFF8D6E63))[i % 4].copy(alpha = 0.8f)
        leaf(Offset(x, y), 1.6f * d, 70f * sin(t * 1.3f + i), c)
    }
}

// ---------------------------------------------------------------- Halloween

private fun DrawScope.bats(t: Float, dark: Boolean, flee: Float = Float.MAX_VALUE) {
    val d = density
    val c = Color(if (dark) 0xFFB39DDB else 0xFF37304A)
    // [flee] = seconds since the bats were startled: they scatter up and away for 6 s
    val fleeing = flee < 6f
    repeat(3) { i ->           // always 3, deterministic
        val speed = (28f + rnd(i, 1) * 22f) * d
        // Each bat crosses a span of width + 120 dp at 28 to 50 dp/s and wraps, re-entering 60 dp
        // left of the edge.
        val span = size.width + 120f * d
        // While fleeing, i - 1 gives -1, 0 and 1, so the three bats scatter left, straight and
        // right at 90 dp/s.
        val x = (t * speed + rnd(i, 2) * span) % span - 60f * d + if (fleeing) (i - 1) * flee * 90f * d else 0f
        // Fleeing bats also climb by flee²·60 dp: 60 dp after 1 s and 240 dp after 2 s.
        val y = (70f + rnd(i, 3) * 90f) * d + sin(t * 1.3f + i) * 10f * d - if (fleeing) flee * flee * 60f * d else 0f
        val s = (0.8f + rnd(i, 4) * 0.4f) * d
        // The if parses as (if fleeing 25 else 9 + i), so fleeing bats all beat at 25 rad/s and
        // calm ones at 9 to 11 rad/s.
        val flap = sin(t * (if (fleeing) 25f else 9f + i)) // fast wing beat in panic
        bat(Offset(x, y), s, flap, c.copy(alpha = 0.75f))
    }
}

private fun DrawScope.bat(c: Offset, s: Float, flap: Float, color: Color) {
    // The wing depth shrinks to 35% at |flap| = 0 and reaches full depth at |flap| = 1.
    val wing = 9f * s * (0.35f + 0.65f * kotlin.math.abs(flap))
    // The sign of flap decides whether the wing tips point above or below the body line, so the
    // wings alternate between up and down strokes.
    val dir = if (flap >= 0f) -1f else 1f
    val p = Path().apply {
        moveTo(c.x - 3f * s, c.y)
        lineTo(c.x - 16f * s, c.y + dir * wing); lineTo(c.x - 11f * s, c.y + 2f * s)
        lineTo(c.x - 7f * s, c.y + dir * wing * 0.5f + 2f * s); lineTo(c.x - 3f * s, c.y + 3f * s)
        lineTo(c.x + 3f * s, c.y + 3f * s)
        lineTo(c.x + 7f * s, c.y + dir * wing * 0.5f + 2f * s); lineTo(c.x + 11f * s, c.y + 2f * s)
        lineTo(c.x + 16f * s, c.y + dir * wing); lineTo(c.x + 3f * s, c.y); close()
    }
    drawPath(p, color)
    drawOval(color, Offset(c.x - 3.5f * s, c.y - 3f * s), Size(7f * s, 8f * s)) // body
    drawRect(color, Offset(c.x - 3f * s, c.y - 5f * s), Size(1.6f * s, 2.5f * s)) // ears
    drawRect(color, Offset(c.x + 1.4f * s, c.y - 5f * s), Size(1.6f * s, 2.5f * s))
}

/**
 * Jack-o'-lantern made of a rounded brick: [bottomLeft] = anchor, [s] = scale,
 * [phase] desynchronizes the flicker of the eyes and mouth.
 */
fun DrawScope.pumpkin(bottomLeft: Offset, s: Float, t: Float, phase: Float, flicker: Boolean = true) {
    // The body is 34 by 26 times s and is anchored at its bottom-left corner. The stem and top
    // bumps reach up to 8s above it.
    val w = 34f * s; val h = 26f * s
    val x = bottomLeft.x; val y = bottomLeft.y - h
    val body = Color(0xFFF57C00)
    val shadow = Color(0xFFBF5B00)
    drawRoundRect(body, Offset(x, y), Size(w, h), CornerRadius(7f * s))
    drawLine(shadow, Offset(x + 2f * s, y + h / 2), Offset(x + w - 2f * s, y + h / 2), strokeWidth = 1.2f * s)
    drawLine(shadow, Offset(x + w / 3f, y + 2f * s), Offset(x + w / 3f, y + h - 2f * s), strokeWidth = 1f * s)
    drawLine(shadow, Offset(x + 2f * w / 3f, y + 2f * s), Offset(x + 2f * w / 3f, y + h - 2f * s), strokeWidth = 1f * s)
    for (k in 0 until 3)
        drawRoundRect(body, Offset(x + (5 + k * 9) * s, y - 3f * s), Size(6f * s, 3.5f * s), CornerRadius(1f * s))
    drawRoundRect(Color(0xFF558B2F), Offset(x + w / 2 - 2.5f * s, y - 8f * s), Size(5f * s, 6f * s), CornerRadius(1f * s))

    // Candle flicker in the eyes and mouth; without [flicker] they are drawn solid dark brown.
    val glow = if (flicker) {
        // glow multiplies two sines running at different rates, so it wanders around 0.65 without
        // a regular beat. The clamp below keeps the result between 0.3 and 1.
        val half = sin(t * 5f + phase) // primary flicker
        0.65f + 0.35f * half * sin(t * 2.3f + phase * 2f) // secondary flicker
    } else {
        1f
    }
    // Eyes and mouth are bright yellow when flickering and dark brown otherwise. Alpha never drops
    // below 0.3, so the face never disappears.
    val eye = Color(if (flicker) 0xFFFFEB3B else 0xFF3E2723)
        .copy(alpha = glow.coerceIn(0.3f, 1f))
    // Draws an upward-pointing triangle, base at y + s2 and apex centered at y, filled with the
    // eye color.
    fun pumpkinTri(x: Float, y: Float, s2: Float) {
        val tri = Path().apply {
            moveTo(x, y + s2)
            lineTo(x + s2, y + s2)
            lineTo(x + s2 / 2, y)
            close()
        }
        drawPath(tri, eye)
    }
    pumpkinTri(x + 7f * s, y + 6f * s, 6f * s)
    pumpkinTri(x + w - 13f * s, y + 6f * s, 6f * s)
    drawRect(eye, Offset(x + 9f * s, y + 17f * s), Size(w - 18f * s, 3f * s)) // mouth
}

/**
 * Static pumpkin icon filling the drawing area:
 * scale s = min(width, height)/34, centered horizontally, standing on the bottom edge.
 */
fun DrawScope.pumpkinIcon() {
    // The pumpkin measures 34s wide, and 34s tall from the stem top down to the body bottom, so s
    // = min / 34 fits it both ways. In a 68 by 50 area, s ≈ 1.47: the pumpkin is 50 wide and
    // starts 9 from the left.
    val s = minOf(size.width, size.height) / 34f
    pumpkin(
        bottomLeft = Offset((size.width - 34f * s) / 2f, size.height),
        s = s, t = 0f, phase = 0f, flicker = false,
    )
}

// ---------------------------------------------------------------- winter

/**
 * Falling snow made of round Lego plates. [n] flakes, [speed] = fall speed factor,
 * [swirl] = seconds since a swirl: the flakes scatter and extra ones appear for 4 s.
 */
private fun DrawScope.snow(t: Float, dark: Boolean, n: Int, speed: Float = 1f, swirl: Float = Float.MAX_VALUE) {
    val d = density
    val flake = if (dark) Color.White.copy(alpha = 0.8f) else Color.White
    val edge = if (dark) Color(0xFFB0BEC5).copy(alpha = 0.5f) else Color(0xFF78909C).copy(alpha = 0.85f)
    val stud = Color(if (dark) 0xFFCFD8DC else 0xFFB0BEC5)
    // decay falls linearly from 1 at the moment of the swirl to 0 at 4 s. The default
    // Float.MAX_VALUE gives 0, which means no effect.
    val decay = if (swirl < 4f) 1f - swirl / 4f else 0f
    // Up to 30 extra flakes join during a swirl. At swirl = 1, decay is 0.75, and 22 flakes are
    // added because toInt truncates 22.5.
    val count = n + (30f * decay).toInt()
    for (i in 0 until count) {
        // Flake radius is 3 to 6 dp. speed scales the fall rate, which is 14 to 36 dp/s at speed
        // 1.
        val r = (3f + rnd(i, 1) * 3f) * d
        var y = fallY(i, t, (14f + rnd(i, 2) * 22f) * d * speed)
        var x = rnd(i, 4) * size.width + sin(t * 0.6f + i * 1.7f) * 14f * d
        if (decay > 0f) {
            // Offsets of up to 60 dp sideways and 50 dp vertically shrink with decay, so the
            // flakes ease back into their lanes.
            x += cos(swirl * 3f + i) * 60f * d * decay
            y += sin(swirl * 2.5f + i * 1.3f) * 50f * d * decay
        }
        // Each flake is a white disc, an outline ring and a smaller stud disc at 45% of the
        // radius.
        drawCircle(flake, r, Offset(x, y))
        drawCircle(edge, r, Offset(x, y), style = Stroke(1f * d))
        drawCircle(stud, r * 0.45f, Offset(x, y))
    }
}

/** Christmas tree of three stacked green bricks with blinking lights and a glowing star. */
private fun DrawScope.tree(bottomLeft: Offset, s: Float, t: Float) {
    val green = Color(0xFF2E7D32)
    val bx = bottomLeft.x
    var y = bottomLeft.y
    // The trunk is 6 by 6 units, centered at 18 units across the 36-unit base width; y then moves
    // up to its top.
    drawRect(Color(0xFF6D4C41), Offset(bx + 15f * s, y - 6f * s), Size(6f * s, 6f * s)) // trunk
    y -= 6f * s
    // Three tiers of 36, 26 and 16 units, each centered on the 36-unit base width.
    listOf(36f, 26f, 16f).forEachIndexed { i, wBase ->
        val w = wBase * s
        val x = bx + (36f * s - w) / 2f
        val h = 9f * s
        // Studs per tier are wBase / 6 truncated: 6, 4 and 2.
        brick(x, y - h, w, h, green, (wBase / 6f).toInt(), s)
        val lights = listOf(Color(0xFFE53935), Color(0xFFFFC107), Color(0xFF42A5F5))
        // Lights per tier are wBase / 12 truncated: 3, 2 and 1. They are spaced evenly across the
        // tier at mid-height and cycle through red, yellow and blue.
        val n = (wBase / 12f).toInt()
        for (j in 0 until n) {
            // A light is lit while its sine is above -0.3, which is somewhat more than half the
            // time. Each (i, j) pair has its own phase, and an unlit light dims to 35% instead of
            // vanishing.
            val on = sin(t * 2.2f + i * 1.3f + j * 2.1f) > -0.3f
            drawCircle(lights[(i + j) % 3].copy(alpha = if (on) 1f else 0.35f), 1.8f * s, Offset(x + (j + 1) * w / (n + 1), y - h / 2f))
        }
        // The next tier starts 3 units above this tier's top, which leaves room for the 2.5-unit
        // studs.
        y -= h + 3f * s
    }
    // The star's halo pulses with a 3 s period between 0.5 and 1.0 times its 0.35 alpha. The star
    // sits above the top tier at x = 18 units, the tree's center.
    val glow = 0.75f + sin(2f * t * PI.toFloat() / 3f) * 0.25f
    drawCircle(Color(0xFFFFD54F).copy(alpha = glow * 0.35f), 7f * s, Offset(bx + 18f * s, y - 1f * s))
    drawCircle(Color(0xFFFFC107), 3.5f * s, Offset(bx + 18f * s, y - 1f * s))
}

// ---------------------------------------------------------------- Halloween (web, spider, parade)

/** Quarter-circle cobweb anchored at [o]; [dir] = 1 opens to the right, -1 to the left. */
private fun DrawScope.cobweb(o: Offset, dir: Float, dark: Boolean) {
    val d = density
    val c = Color(if (dark) 0xFFE0E0E0 else 0xFF757575).copy(alpha = 0.55f)
    val len = 58f * d
    val spokes = 6
    // Seven unit directions from 0° to 90° in 15° steps. Multiplying x by dir mirrors the quarter
    // to the left for dir = -1, and because y points down, the web fans downward from o.
    val pts = (0..spokes).map { i ->
        val a = i * 90f / spokes * PI.toFloat() / 180f
        Offset(cos(a) * dir, sin(a))
    }
    for (p in pts) drawLine(c, o, Offset(o.x + p.x * len, o.y + p.y * len), strokeWidth = 0.9f * d)
    for (ring in 1 until 5) {
        // Four rings sit at 1/4.4 to 4/4.4 of the 58 dp spoke length, so the outer ring (about 53
        // dp) stays inside the spoke tips.
        val r = ring * len / 4.4f
        val path = Path()
        pts.forEachIndexed { i, p ->
            val q = Offset(o.x + p.x * r, o.y + p.y * r)
            if (i == 0) {
                path.moveTo(q.x, q.y)
            } else {
                // sagging thread between two spokes
                val prev = pts[i - 1]
                // The control point sits at 0.88 of the average of the two spoke directions. That
                // is inside the straight chord, whose midpoint lies at about 0.99 r for 15°
                // spokes, so each thread bows toward the anchor.
                val ctrl = Offset(o.x + (prev.x + p.x) / 2f * r * 0.88f, o.y + (prev.y + p.y) / 2f * r * 0.88f)
                path.quadraticTo(ctrl.x, ctrl.y, q.x, q.y)
            }
        }
        drawPath(path, c, style = Stroke(0.8f * d))
    }
}

/** Spider bobbing on its thread below [top], near the right edge. */
private fun DrawScope.spider(t: Float, top: Float, dark: Boolean) {
    val d = density
    val x = size.width - 34f * d
    // The body bobs between 26 and 78 dp below top, and the thread always starts 20 dp below top.
    val y = top + (52f + 26f * sin(t * 0.7f)) * d
    val c = Color(if (dark) 0xFFBDBDBD else 0xFF212121)
    drawLine(c.copy(alpha = 0.6f), Offset(x, top + 20f * d), Offset(x, y), strokeWidth = 0.8f * d) // thread
    for (side in listOf(-1f, 1f)) {
        for (k in 0 until 4) {
            val ky = y - 2f * d + k * 2.2f * d
            val wig = sin(t * 6f + k) * 1.2f * d
            // Each knee bends 3 dp upward and wiggles ±1.2 dp; lower legs reach wider. side
            // mirrors the four legs to the other half.
            val knee = Offset(x + (k + 5) * side * d, ky - 3f * d + wig)
            drawLine(c, Offset(x, ky), knee, strokeWidth = 1f * d)
            drawLine(c, knee, Offset(x + (8f + k * 1.5f) * side * d, ky + 3f * d), strokeWidth = 1f * d)
        }
    }
    drawOval(c, Offset(x - 4f * d, y - 2f * d), Size(8f * d, 9f * d))
    drawCircle(c, 2.6f * d, Offset(x, y - 3f * d))
    drawCircle(Color(0xFFE53935), 0.7f * d, Offset(x - 1f * d, y - 3.5f * d))
    drawCircle(Color(0xFFE53935), 0.7f * d, Offset(x + 1f * d, y - 3.5f * d))
}

/**
 * Parade of alternating skeletons and ghosts along the bottom for 16 s of every 30 s,
 * plus two ghosts circling the middle of the screen for 10 s of every 45 s.
 */
private fun DrawScope.skeleton(t: Float, dark: Boolean, collapse: Float = Float.MAX_VALUE) {
    val d = density
    // p passes 1 after 16 s of each 30 s cycle. The +8 s offset means that at t = 0 the parade is
    // already halfway through, and it stays hidden while (t + 8) % 30 is above 16.
    val p = (t + 8f) % 30f / 16f
    if (p <= 1f) {
        val troupe = 5
        val gap = 58f * d
        // The leader travels from -40 dp to width + 40 dp + 5 gaps, so even the last member, 4
        // gaps behind, finishes past the right edge.
        val lead = -40f * d + (size.width + 80f * d + troupe * gap) * p
        val ground = size.height - 6f * d
        for (i in 0 until troupe) {
            val x = lead - i * gap
            // Members more than 40 dp beyond either edge are skipped.
            if (x < -40f * d || x > size.width + 40f * d) continue // off screen
            // Positions 0, 2 and 4 are skeletons and 1 and 3 are ghosts. Each gets its own time
            // offset, so they do not dance in unison.
            if (i % 2 == 0) {
                skeletonAt(x, ground, t + i * 0.37f, dark, collapse)
            } else {
                // Ghosts float 30 dp above the ground, bob up to 8 dp higher and tilt ±12°.
                ghost(
                    Offset(x, ground - 30f * d - abs(sin(t * 3f + i)) * 8f * d), d, t + i,
                    sin(t * 7f + i) * 12f, 0.9f,
                )
            }
        }
    }
    // The circling pair shows while (t + 20) % 45 < 10, which is 10 s out of every 45 s.
    val q = (t + 20f) % 45f
    if (q < 10f) {
        // min(q, 10 - q) rises over the first second, falls over the last, and is clamped to 1 in
        // between. It is then scaled to a peak alpha of 0.75.
        val a = min(q, 10f - q).coerceIn(0f, 1f) * 0.75f // 1 s fade in and out
        val cx = size.width / 2f
        val cy = size.height * 0.5f
        for (g in 0 until 2) {
            // The second ghost is π radians ahead, so the two stay on opposite sides of a 46 by 22
            // dp ellipse around the screen center.
            val ang = q * 1.6f + g * PI.toFloat()
            val c = Offset(cx + cos(ang) * 46f * d, cy + sin(ang) * 22f * d + sin(q * 5f + g) * 6f * d)
            ghost(c, 1.2f * d, t + g * 2f, sin(q * 6f + g * 3f) * 15f, a)
        }
    }
}

/**
 * Floating ghost: sheet with a wavy hem, two waving arms, dark eyes and mouth.
 * [c] = center, [s] = scale, [t] = time, [tilt] = rotation (°), [alpha] = opacity.
 */
private fun DrawScope.ghost(c: Offset, s: Float, t: Float, tilt: Float, alpha: Float) {
    val fill = Color(0xFFFAFAFA).copy(alpha = alpha)
    val trace = Color(0xFFB0BEC5).copy(alpha = alpha * 0.8f)
    withTransform({ rotate(tilt, c) }) {
        val body = Path().apply {
            // The outline has straight sides from the hem up to 6s above center, a cubic dome on
            // top, then four quadratic scallops back along the hem.
            moveTo(c.x - 13f * s, c.y + 14f * s)
            lineTo(c.x - 13f * s, c.y - 6f * s)
            cubicTo(c.x - 13f * s, c.y - 24f * s, c.x + 13f * s, c.y - 24f * s, c.x + 13f * s, c.y - 6f * s)
            lineTo(c.x + 13f * s, c.y + 14f * s)
            // Neighbouring scallops use +wave and -wave, so the hem ripples in opposite directions
            // as sin(t·8) changes.
            val wave = sin(t * 8f) * 2f * s
            quadraticTo(c.x + 9f * s, c.y + 9f * s + wave, c.x + 6.5f * s, c.y + 14f * s)
            quadraticTo(c.x + 3f * s, c.y + 19f * s - wave, c.x, c.y + 14f * s)
            quadraticTo(c.x - 3f * s, c.y + 9f * s + wave, c.x - 6.5f * s, c.y + 14f * s)
            quadraticTo(c.x - 9f * s, c.y + 19f * s - wave, c.x - 13f * s, c.y + 14f * s)
            close()
        }
        drawPath(body, fill)
        drawPath(body, trace, style = Stroke(1f * s))
        // The arms wave in opposition: the left tip rises while the right tip sinks.
        val arm = sin(t * 7f) * 5f * s
        drawLine(fill, Offset(c.x - 12f * s, c.y - 2f * s), Offset(c.x - 20f * s, c.y - 12f * s + arm), strokeWidth = 5f * s)
        drawLine(fill, Offset(c.x + 12f * s, c.y - 2f * s), Offset(c.x + 20f * s, c.y - 12f * s - arm), strokeWidth = 5f * s)
        val hole = Color(0xFF212121).copy(alpha = alpha)
        drawOval(hole, Offset(c.x - 6f * s, c.y - 12f * s), Size(4f * s, 6f * s))
        drawOval(hole, Offset(c.x + 2f * s, c.y - 12f * s), Size(4f * s, 6f * s))
        drawOval(hole, Offset(c.x - 2f * s, c.y - 3f * s), Size(4f * s, 5f * s + kotlin.math.abs(sin(t * 4f)) * 2f * s))
    }
}

/**
 * Dancing skeleton standing on [ground] at [x]. [collapse] = seconds since it fell apart:
 * a pile of bones for 3 s, then it stands up again within 1 s.
 */
private fun DrawScope.skeletonAt(x: Float, ground: Float, t: Float, dark: Boolean, collapse: Float = Float.MAX_VALUE) {
    val d = density
    val bone = Color(0xFFF5F5F5)
    val line = if (dark) Color(0xFF9E9E9E) else Color(0xFF616161)

    // For the first 3 s after a collapse, a heap of bones and a skull on the ground replace the
    // skeleton, and the function returns before drawing the body.
    if (collapse < 3f) {
        // Six bones spread across about 25 dp, with every other one raised by 3 dp.
        repeat(6) { k ->
            val a = (rnd(k, 31) - 0.5f) * 60f // stable disorder, no flicker between frames
            val c = Offset(x + (k - 2.5f) * 5f * d, ground - 3f * d - k % 2 * 3 * d)
            withTransform({ rotate(a, c) }) {
                drawLine(line, Offset(c.x - 7f * d, c.y), Offset(c.x + 7f * d, c.y), strokeWidth = 4.2f * d)
                drawLine(bone, Offset(c.x - 7f * d, c.y), Offset(c.x + 7f * d, c.y), strokeWidth = 2.8f * d)
            }
        }
        // skull lying on the ground
        drawRoundRect(line, Offset(x - 7.5f * d, ground - 21f * d), Size(15f * d, 15f * d), CornerRadius(4f * d))
        drawRoundRect(bone, Offset(x - 6.5f * d, ground - 20f * d), Size(13f * d, 13f * d), CornerRadius(3.5f * d))
        drawCircle(Color(0xFF212121), 2f * d, Offset(x - 2.7f * d, ground - 14f * d))
        drawCircle(Color(0xFF212121), 2f * d, Offset(x + 2.7f * d, ground - 14f * d))
        return
    }

    // standing up again: stretched vertically from the ground
    val rebuild = if (collapse < 4f) collapse - 3f else 1f
    // rebuild goes from 0 to 1 between 3 and 4 s after a collapse, and is 1 after that or with the
    // default Float.MAX_VALUE. It drives a vertical scale from 0.3 to 1 anchored on the ground, so
    // at collapse = 3.5 the skeleton stands at 65% of its height.
    withTransform({
        scale(1f, 0.3f + 0.7f * rebuild, Offset(x, ground))
    }) {
        skeletonBody(x, ground, t, bone, line)
    }
}

/** Skeleton body dancing in place. */
private fun DrawScope.skeletonBody(
    x: Float, ground: Float, t: Float,
    bone: Color, line: Color,
) {
    val d = density
    // One sine drives the legs, hop, sway and arms, so every part of the dance stays in sync.
    val swing = sin(t * 7f)
    val hop = kotlin.math.abs(sin(t * 7f)) * 4f * d
    // o is the hip, 26 dp above the ground and lifted by the hop. The legs are drawn outside the
    // rotation below, so the feet stay planted while the upper body sways.
    val o = Offset(x, ground - 26f * d - hop)
    // Each bone is a thick dark line with a thinner light line on top, which gives it an outline.
    fun bone(a: Offset, c: Offset) {
        drawLine(line, a, c, strokeWidth = 4.2f * d); drawLine(bone, a, c, strokeWidth = 2.8f * d)
    }
    // legs
    bone(o, Offset(x - 6f * d + swing * 5f * d, ground - hop * 0.3f))
    bone(o, Offset(x + 6f * d - swing * 5f * d, ground - hop * 0.3f))
    withTransform({ rotate(swing * 8f, o) }) { // the whole upper body sways while dancing
        val tb = Offset(x, o.y - 26f * d)
        bone(o, tb)
        // pelvis
        drawRoundRect(line, Offset(x - 7.5f * d, o.y - 3.5f * d), Size(15f * d, 6f * d), CornerRadius(2f * d))
        drawRoundRect(bone, Offset(x - 6.5f * d, o.y - 2.5f * d), Size(13f * d, 4f * d), CornerRadius(1.5f * d))
        // ribs
        repeat(4) { r ->
            val ry = tb.y + 5f * d + r * 4f * d; val rw = (9 - r) * d
            // Rib half-widths shrink from 9 to 6 dp going down, and a slightly wider dark line
            // under each rib forms its edge.
            drawLine(line, Offset(x - rw - 0.6f * d, ry), Offset(x + rw + 0.6f * d, ry), strokeWidth = 3f * d)
            drawLine(bone, Offset(x - rw, ry), Offset(x + rw, ry), strokeWidth = 1.8f * d)
        }
        // The shoulders sit 4 dp below the top of the spine. The arm tips move up and down by 10
        // dp·swing in opposite directions.
        val sh = Offset(x, tb.y + 4f * d)                 // arms, swing in counterphase
        val la = sh.copy(x = x - 14f * d, y = sh.y - 10f * d * swing)
        bone(sh, la)
        bone(sh, sh.copy(x = x + 14f * d, y = sh.y + 10f * d * swing))
        // skull + stud on top + eye sockets + mouth
        val hd = Offset(x, tb.y - 8f * d)
        drawRoundRect(line, Offset(hd.x - 7.5f * d, hd.y - 7.5f * d), Size(15f * d, 15f * d), CornerRadius(4f * d))
        drawRoundRect(bone, Offset(hd.x - 6.5f * d, hd.y - 6.5f * d), Size(13f * d, 13f * d), CornerRadius(3.5f * d))
        drawRect(bone, Offset(hd.x - 3f * d, hd.y - 9.5f * d), Size(6f * d, 3f * d)) // stud on top
        drawCircle(Color(0xFF212121), 2f * d, Offset(hd.x - 2.7f * d, hd.y - 1f * d))
        drawCircle(Color(0xFF212121), 2f * d, Offset(hd.x + 2.7f * d, hd.y - 1f * d))
        drawLine(Color(0xFF212121), Offset(hd.x - 3f * d, hd.y + 3.5f * d), Offset(hd.x + 3f * d, hd.y + 3.5f * d), strokeWidth = 1f * d)
    }
}
