/*
 * Draws a roulette wheel and a slot-machine lever on a Compose canvas, and exposes three spin
 * entry points that forward to spinRoulette. drawWheel reads shared state on each draw: rotation
 * turns the wheel, winner picks the highlighted segment and pop scales that highlight. Segment ids
 * come from the segments state, with painters indexed in step with them. drawLever tilts the lever
 * from the value of the lever Animatable. SpinFromSlot passes its slot index as spinRoulette's
 * optional last argument, while SpinTapped and SpinLeverPulled leave it out.
 */
package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import ch.eldalia.data.repo.Library
import coil.compose.AsyncImagePainter
import kotlinx.coroutines.CoroutineScope
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Draws the rotating wheel + fixed pointer in a Canvas.
private fun DrawScope.drawWheel(
    rim: Color, dot: Color, rotation: Animatable<Float, *>,
    palette: List<Pair<Color, Color>>, segmentsDelegate: MutableState<List<String>>,
    pop: Animatable<Float, *>, painters: List<AsyncImagePainter>, library: Library, winnerDelegate: MutableIntState,
) {
    val c = center
    // Leaves a 22dp margin so the rim, the studs and the pointer above the wheel fit inside the
    // canvas.
    val r = size.minDimension / 2f - 22f.dp.toPx()
    // Each segment spans 45 degrees, so eight segments cover the full circle.
    val seg = 45f

    // Outer shadow + rim + studs (decorative).
    drawCircle(Color.Black.copy(alpha = 0.18f), r + 12f.dp.toPx(), c + Offset(0f, 6f.dp.toPx()))
    drawCircle(rim, r + 9f.dp.toPx(), c)
    // 48 studs at 7.5-degree steps make exactly one full turn around the rim.
    for (k in 0 until 48) {
        val a = Math.toRadians(k * 7.5).toDouble()
        val rr = r + 4.5f.dp.toPx()
        drawCircle(dot, 1.6f.dp.toPx(), c + Offset((rr * cos(a)).toFloat(), (rr * sin(a)).toFloat()))
    }

    // Rotating wheel group (rotation around `c`).
    val ang = rotation.value
    // Everything drawn in this block turns with the wheel about its centre; the pointer is drawn
    // after it so it stays fixed.
    withTransform({ rotate(degrees = ang, pivot = c) }) {
        segmentsDelegate.value.forEachIndexed { i, id ->
            val win = i == winnerDelegate.intValue
            // Only the winning segment grows with pop; for example, a pop of 1 gives a radius of r
            // times 1.04.
            val rr = if (win) r * (1f + 0.04f * pop.value) else r
            val col = palette[i % palette.size]
            // Angles start at -90 degrees (twelve o'clock) and are inset 0.8 degrees on each side,
            // leaving a 1.6-degree gap; segment 2 starts at 0.8 degrees and sweeps 43.4 degrees.
            drawArc(col.first, startAngle = -90f + i * seg + 0.8f, sweepAngle = seg - 1.6f, useCenter = true,
                topLeft = c - Offset(rr, rr), size = Size(rr * 2f, rr * 2f))
            // The white outline's width scales with pop, so it grows along with the highlight.
            if (win) drawArc(Color.White, startAngle = -90f + i * seg + 0.8f, sweepAngle = seg - 1.6f, useCenter = true,
                topLeft = c - Offset(rr, rr), size = Size(rr * 2f, rr * 2f), style = Stroke(3f.dp.toPx() * pop.value))

            // The segment's middle angle places both the artwork and the label; for segment 0 it
            // is -67.5 degrees.
            val mid = Math.toRadians((-90f + i * seg + seg / 2f).toDouble())
            val pos = c + Offset((rr * 0.69f * cos(mid)).toFloat(), (rr * 0.69f * sin(mid)).toFloat())
            // Set artwork — white disc behind it so each thumbnail reads against its colored segment.
            drawCircle(Color.White, radius = 0.17f * rr, center = pos)
            // painters must hold at least as many entries as there are segments, because it is
            // indexed by the segment position.
            val pt = painters[i]
            val sz = pt.intrinsicSize
            // Skips the artwork while the painter has no finite, positive intrinsic size, for
            // example before its image has loaded.
            if (sz != Size.Unspecified && sz.width > 0f && sz.height > 0f && sz.width.isFinite()) {
                val rImg = 0.17f * rr * 1.5f // fit an image inside the disc's bounds
                // Fits the image by its longer side; a 200x100 image with rImg 30 gives sFit 0.15,
                // so it draws at 30x15.
                val sFit = min(rImg / sz.width, rImg / sz.height)
                val dw = sz.width * sFit; val dh = sz.height * sFit
                // Shifts the origin so that the scaled image is centred on pos.
                translate(pos.x - dw / 2f, pos.y - dh / 2f) { with(pt) { draw(Size(dw, dh)) } }
            }
            // Set number, inked in the segment's contrasting colour.
            val labelPos = c + Offset((rr * 0.40f * cos(mid)).toFloat(), (rr * 0.40f * sin(mid)).toFloat())
            drawContext.canvas.nativeCanvas.apply {
                // Falls back to the id without a trailing "-1" when the library has no entry, so
                // "10305-1" shows as "10305".
                val shortNum = library.sets[id]?.shortNum ?: id.removeSuffix("-1")
                // drawText positions text by its baseline, so the 4dp drop roughly centres the
                // label vertically.
                val cx = labelPos.x; val cy = labelPos.y + 4f.dp.toPx()
                drawText(shortNum, cx, cy, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = col.second.toArgb()
                    textSize = 11.dp.toPx(); textAlign = android.graphics.Paint.Align.CENTER
                    typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
                })
            }
        }
    }
    // Fixed pointer (white pin floating above the rim) — doesn't rotate with the wheel.
    val py = c.y - r - 14f.dp.toPx()
    // A downward triangle from 4dp to 26dp below the pin head points at the top of the wheel.
    val pin = androidx.compose.ui.graphics.Path().apply {
        moveTo(c.x - 9f.dp.toPx(), py + 4f.dp.toPx()); lineTo(c.x + 9f.dp.toPx(), py + 4f.dp.toPx())
        lineTo(c.x, py + 26f.dp.toPx()); close()
    }
    drawCircle(Color.Black.copy(alpha = 0.20f), 12f.dp.toPx(), Offset(c.x, py + 2f.dp.toPx()))
    drawPath(pin, Color.White)
    drawCircle(Color.White, radius = 11f.dp.toPx(), center = Offset(c.x, py))
    // palette must not be empty, since both this line and the segment colours read from it.
    drawCircle(palette[0].first, radius = 4.5f.dp.toPx(), center = Offset(c.x, py))
}

// Spin triggers; spinRoulette (declared with the dialog) takes an optional segment index as its last argument.
fun SpinFromSlot(
    i: Int,
    ctx: Context,
    pool: Map<String, Any?>,
    scope: CoroutineScope,
    spinning: MutableState<Boolean>,
    sizeClass: MutableIntState,
    segments: MutableState<List<String>>,
    picked: MutableState<String?>,
    winner: MutableIntState,
    lever: Animatable<Float, AnimationVector1D>,
    pop: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
) = spinRoulette(ctx, pool, scope, spinning, sizeClass, segments, picked, winner, lever, pop, rotation, haptic, i)

fun SpinTapped(
    ctx: Context,
    pool: Map<String, Any?>,
    scope: CoroutineScope,
    spinning: MutableState<Boolean>,
    sizeClass: MutableIntState,
    segments: MutableState<List<String>>,
    picked: MutableState<String?>,
    winner: MutableIntState,
    lever: Animatable<Float, AnimationVector1D>,
    pop: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
) = spinRoulette(ctx, pool, scope, spinning, sizeClass, segments, picked, winner, lever, pop, rotation, haptic)

fun SpinLeverPulled(
    ctx: Context,
    pool: Map<String, Any?>,
    scope: CoroutineScope,
    spinning: MutableState<Boolean>,
    sizeClass: MutableIntState,
    segments: MutableState<List<String>>,
    picked: MutableState<String?>,
    winner: MutableIntState,
    lever: Animatable<Float, AnimationVector1D>,
    pop: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
) = spinRoulette(ctx, pool, scope, spinning, sizeClass, segments, picked, winner, lever, pop, rotation, haptic)

// Accessibility label of the lever.
private fun SemanticsPropertyReceiver.leverSemantics(leverLabel: String) {
    contentDescription = leverLabel
}

// Lever base + stick + ball knob, canvas-drawn. pull 0..1 rotates it -25° → +45°.
private fun DrawScope.drawLever(woodA: Color, lever: Animatable<Float, *>, rod: Color, knob: Color) {
    val pivot = Offset(size.width / 2f, size.height - 10f.dp.toPx())
    drawRoundRect(woodA, Offset(4f.dp.toPx(), size.height - 16f.dp.toPx()), Size(size.width - 8f.dp.toPx(), 14f.dp.toPx()), CornerRadius(6f.dp.toPx()))
    // A lever value of 0 gives -25 degrees, 0.5 gives 10 degrees and 1 gives 45 degrees.
    val ang = -25f + 70f * lever.value // -25° (top) → +45° (pulled)
    withTransform({ rotate(degrees = ang, pivot = pivot) }) {
        // The rod is drawn upright from the pivot, and the surrounding rotation then tilts the rod
        // and the knob together.
        drawLine(rod, pivot, Offset(pivot.x, 14f.dp.toPx()), strokeWidth = 7f.dp.toPx(), cap = StrokeCap.Round)
        drawCircle(knob, 11f.dp.toPx(), Offset(pivot.x, 12f.dp.toPx()))
    }
}
