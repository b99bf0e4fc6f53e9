/*
 * Picks one owned set at random with an animated wheel, and also holds the helpers the wheel uses
 * and its settings card. RouletteDialog builds a pool of distinct owned set numbers, keeps only
 * the build statuses chosen by settings.rouletteScope, and groups them by the size class from
 * setSize. The wheel state lives in Compose state objects that the composable reads and that the
 * plain function spin writes from coroutines. spin chooses the class from a rotation saved in
 * SharedPreferences and picks the winner before any animation starts. It then lays out eight slots
 * so that the eased rotation stops with the winning slot under the top marker. The dialog's own
 * respin buttons run a shorter variant of that animation, and RouletteSettingsCard writes the
 * rouletteScope value the dialog reads.
 */
package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.QuietWhile
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.theme.LocalDarkTheme
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val unusedWheelColors = listOf(
    Color(0xFFD32F2F), Color(0xFFFFC107), Color(0xFF1976D2), Color(0xFF388E3C),
    Color(0xFFF57C00), Color(0xFF7B1FA2), Color(0xFF0097A7), Color(0xFF5D4037),
)

/** Classe de taille d'après le nombre de pièces : 0 (< 300), 1 (≤ 1000), 2 au-delà ; null si inconnu. */
fun setSize(pieces: Int?): Int? = when {
    // Zero and negative counts are treated like an unknown count, so such sets never enter a
    // roulette pool. The boundaries work out as 299 → 0, 300 → 1, 1000 → 1 and 1001 → 2.
    pieces == null || pieces <= 0 -> null
    pieces < 300 -> 0
    pieces <= 1000 -> 1
    else -> 2
}

/** Durée lisible d'un nombre de jours : « 3 jours », « 4 mois », « 1 an et 2 mois ». */
@Composable
fun durationText(days: Int): String {
    // Negative counts are clamped to zero, which then reads as the plural day form with 0.
    val d = days.coerceAtLeast(0)
    // Below 60 days the text stays in days, so 45 days shows as 45 days rather than one month.
    if (d < 60) return stringResource(if (d == 1) R.string.dur_day else R.string.dur_days, d)
    // Months are whole 30-day blocks, truncated: 60 and 89 days both give 2.
    val months = d / 30
    // The second condition keeps 360 to 364 days in months, where months is already 12 but no full
    // year has passed; 362 days gives 12 months.
    if (months < 12 || d < 365) return stringResource(if (months == 1) R.string.dur_month else R.string.dur_months, months)
    val years = d / 365
    // Years are 365-day blocks, and the remainder is again cut into 30-day months: 400 days gives
    // 1 year and a rest of (400 − 365) / 30 = 1.
    val rest = (d - years * 365) / 30
    val y = stringResource(if (years == 1) R.string.dur_year else R.string.dur_years, years)
    // A remainder under 30 days is dropped, so 380 days reads as one year alone.
    return if (rest == 0) y
    else stringResource(R.string.dur_and, y, stringResource(if (rest == 1) R.string.dur_month else R.string.dur_months, rest))
}

/**
 * The next size class to draw is kept in a private preferences file and defaults to 0 (small) when
 * nothing has been saved. spin reads it and stores the following class after each draw.
 */
private fun nextSize(ctx: Context): Int =
    ctx.getSharedPreferences("roulette", Context.MODE_PRIVATE).getInt("next", 0)

/**
 * apply() writes to disk in the background but updates the in-memory value at once, so an
 * immediate nextSize call sees the new value.
 */
private fun saveNextSize(ctx: Context, v: Int) = ctx.getSharedPreferences("roulette", Context.MODE_PRIVATE)
    .edit().putInt("next", v).apply()

/**
 * lazy builds the icon on first access and reuses it afterwards. cx and cy are the wheel centre,
 * ro is the outline radius and ri is the radius of the filled sectors, which stay inside the
 * outline.
 */
val RouletteIcon: ImageVector by lazy {
    val cx = 12.0f; val cy = 10.5f; val ro = 8.6f; val ri = 7.0f
    ImageVector.Builder(
        name = "Roulette",
        defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
        viewportWidth = 24.0f, viewportHeight = 24.0f // 1 unité = 1 px
    ).apply {
        val black = SolidColor(Color.Black)
        // Pied du plateau
        path(fill = black) {
            // A trapezoid that is narrower at the top (x 9.5–14.5) than at its base (7.5–16.5).
            moveTo(9.5f, 17.5f); lineTo(14.5f, 17.5f)
            lineTo(16.5f, 22.8f); lineTo(7.5f, 22.8f); close()
        }
        // Plateau — contour seul (trait 1.3)
        path(stroke = black, strokeLineWidth = 1.3f) {
            // The full circle is made of two half-circle arcs, because an arc whose end point
            // equals its start point draws nothing under SVG-style arc rules.
            moveTo(cx - ro, cy)
            arcTo(ro, ro, 0f, true, true, cx + ro, cy)
            arcTo(ro, ro, 0f, true, true, cx - ro, cy)
            close()
        }
        // Secteurs alternés (un sur deux), en partant du haut (-90°)
        for (k in 0 until 12 step 2) {
            // k = 0, 2, …, 10 gives six 30° sectors with 30° gaps between them. -90° is the top
            // because y grows downwards.
            val a0 = -90f + k * 30f; val a1 = a0 + 30f
            val (x1, y1) = point(cx, cy, ri, a0); val (x2, y2) = point(cx, cy, ri, a1)
            path(fill = black) {
                // Each sector goes from the centre to the rim at a0, follows a small clockwise arc
                // to a1, and closes back to the centre.
                moveTo(cx, cy); lineTo(x1, y1); arcTo(ri, ri, 0f, false, true, x2, y2); close()
            }
        }
        // Centre (rayon 1,6)
        path(fill = black) {
            // The same two-arc technique draws a filled disc of radius 1.6 at the centre.
            moveTo(cx - 1.6f, cy)
            arcTo(1.6f, 1.6f, 0f, true, true, cx + 1.6f, cy)
            arcTo(1.6f, 1.6f, 0f, true, true, cx - 1.6f, cy)
            close()
        }
        // Pointe fixe (triangle plein, en haut)
        path(fill = black) {
            // The tip at y 4.4 lies below the outline's top at cy − ro = 1.9, so the pointer
            // overlaps the wheel.
            moveTo(9.6f, 0.0f); lineTo(14.4f, 0.0f); lineTo(12.0f, 4.4f); close()
        }
    }.build()
}

/**
 * Converts a polar point to viewport coordinates. Because y points down, larger angles turn
 * clockwise; for example, deg = -90 gives (cx, cy − r).
 */
private fun point(cx: Float, cy: Float, r: Float, deg: Float): Pair<Float, Float> {
    val a = Math.toRadians(deg.toDouble())
    return (cx + r * cos(a)).toFloat() to (cy + r * sin(a)).toFloat()
}

/** Palette de la roue (fond, texte), variante sombre ou claire selon le thème ; 8 paires. */
@Composable
private fun wheelPalette(): List<Pair<Color, Color>> {
    val ink = Color(0xFF2B2118)
    // In both variants, entries 6 and 7 repeat entries 2 and 1. The list has eight pairs, and the
    // Canvas indexes it with i % size across 16 arcs.
    return if (LocalDarkTheme.current) listOf(
        Color(0xFFFF8A2A) to Color(0xFF1A1206),
        Color(0xFF5B8CFF) to Color(0xFF0A1433),
        Color(0xFFFFC94A) to Color(0xFF1F1600),
        Color(0xFF4CC98A) to Color(0xFF0B2A1A),
        Color(0xFFF26A97) to Color(0xFF2A0A17),
        Color(0xFFA383FF) to Color(0xFF160A33),
        Color(0xFFFFC94A) to Color(0xFF1F1600),
        Color(0xFF5B8CFF) to Color(0xFF0A1433),
    ) else listOf(
        Color(0xFFF57C1F) to ink,
        Color(0xFF2E6FD8) to Color.White,
        Color(0xFFFFC21A) to ink,
        Color(0xFF3BB273) to ink,
        Color(0xFFE8457C) to Color.White,
        Color(0xFF8A5CF6) to Color.White,
        Color(0xFFFFC21A) to ink,
        Color(0xFF2E6FD8) to Color.White,
    )
}

/**
 * Shows the wheel in a dialog. The open button passes the drawn set number to onOpen and then
 * calls onDismiss.
 */
@Composable
fun RouletteDialog(
    vm: MainViewModel,
    onOpen: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val libraryState by vm.library.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Until the library is loaded nothing is composed, and the dialog appears on a later
    // recomposition.
    val lib = libraryState ?: return
    // Scope 1 means both statuses and 2 means boxed only. Every other value, 0 included, means
    // sealed only. This matches the order of the slider labels in RouletteSettingsCard.
    val wantedStatus = when (settings.rouletteScope) { 1 -> setOf("SEALED", "BOXED"); 2 -> setOf("BOXED"); else -> setOf("SEALED") }
    // The pool is keyed on lib and the status set; setOf compares by content, so recomposing with
    // an unchanged scope reuses it. distinct() makes a set owned in several copies count once.
    // Sets whose size class is null are dropped, so the pool has a key only for a class holding at
    // least one set number.
    val pool = remember(lib, wantedStatus) {
        lib.owned.filter { it.buildStatus in wantedStatus }.map { it.setNum }.distinct()
            .mapNotNull { n -> setSize(lib.sets[n]?.pieces)?.let { n to it } }
            .groupBy({ it.second }, { it.first })
    }

    // Coroutines launched here, including the ones spin starts, are cancelled when the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The rotation is a cumulative angle in degrees that is never reduced modulo 360. Every place
    // that reads the slot under the marker derives it from this value with the same formula.
    val wheelRotation = remember { Animatable(0f) }
    val wheelScale = remember { Animatable(0f) }
    // Each value is held twice: as a state object that spin receives and writes, and as a
    // delegated var for this composable. activeClass is -1 while the size chooser shows, 0..2 for
    // the drawn class, and -2 when spin found every class empty.
    val activeClassState = remember { mutableIntStateOf(-1) }
    var activeClass by activeClassState
    // Set numbers for the wheel slots once a draw has started, and empty before that.
    val segmentsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var segments by segmentsState
    // −1 means no result. Otherwise it is a slot from 0 to 7.
    val winnerSegState = remember { mutableIntStateOf(-1) }
    var winnerSeg by winnerSegState
    // The drawn set number. It is set only after the rotation has finished.
    val pickedState = remember { mutableStateOf<String?>(null) }
    var picked by pickedState
    // True from the start of a draw until its rotation ends. spin returns at once while it is
    // true.
    val spinningState = remember { mutableStateOf(false) }
    var spinning by spinningState
    QuietWhile("roulette", spinning)

    // Le levier : 0 = repos.
    val leverPull = remember { Animatable(0f) }

    // Runs once, so the dialog opens with a draw in the class read from preferences. It uses the
    // pool as it was at first composition.
    LaunchedEffect(Unit) {
        spin(ctx, pool, scope, spinningState, activeClassState, segmentsState, pickedState, winnerSegState, leverPull, wheelScale, wheelRotation, haptic)
    }

    // Vibration quand un nouveau segment s'aligne sous le repère, tant que
    // le tirage est en cours.
    LaunchedEffect(Unit) {
        // This uses the same mapping as the winner. A rotation of 100° gives (360 − 100) % 360 =
        // 260, and 260 / 45 = 5.8 gives slot 5; a rotation of 0° gives slot 0. snapshotFlow emits
        // only when this slot number changes, so the collector gets one value per boundary
        // crossed.
        snapshotFlow { (((360f - (wheelRotation.value % 360f)) % 360f) / 45f).toInt() }
            .collect(RouletteHapticCollector(haptic, spinningState))
    }

    val wheelColors = wheelPalette()
    val cs = MaterialTheme.colorScheme

    // There are always eight painters, one per slot, so the remember calls inside the loop keep
    // the same order on every recomposition. Slots without a set get a request with null data.
    val wheelPainters = (0 until 8).map { j ->
        val s = segments.getOrNull(j)
        val url = s?.let { lib.sets[it]?.image }
        // The request is rebuilt only when the slot's image URL changes. It asks for size 240 with
        // hardware bitmaps disabled.
        val req = remember(url) { ImageRequest.Builder(ctx).data(url).size(240).allowHardware(false).build() }
        rememberAsyncImagePainter(req)
    }

    // Both lists are indexed by size class 0..2, in the same order as the letters S, M and L
    // below.
    val sizeNames = listOf(R.string.size_small_chip, R.string.size_medium_chip, R.string.size_large_chip)
    val sizeRanges = listOf(R.string.size_small_range, R.string.size_medium_range, R.string.size_large_range)

    Dialog(
        onDismissRequest = onDismiss,
    ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                        .background(cs.surface).padding(horizontal = 16.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("🎰  ${androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_title)}", color = cs.primary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { onDismiss() }) {
                            Icon(Icons.Filled.Close, null, tint = cs.onSurface)
                        }
                    }

                    // The pool is empty when no owned set matches the scope with a known piece
                    // count. The first spin call has then set activeClass to -2.
                    if (pool.isEmpty()) {
                        Text(androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_empty), color = cs.onSurface, fontSize = 13.sp, modifier = Modifier.padding(20.dp))
                    } else
                    if (activeClass < 0) {
                        // Choix de la taille
                        Text(androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_choose_size), color = cs.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The pool keys 0, 1 and 2 (setSize) are also the positions in
                            // sizeNames, sizeRanges and the letters.
                            val sizeNums = listOf(0, 1, 2)
                            // nb counts the distinct set numbers in a class. A class missing from
                            // the pool shows 0, and its button is disabled.
                            sizeNums.forEachIndexed { i, c ->
                                val nb = pool[c]?.size ?: 0
                                val enabled = nb > 0
                                val letter = listOf("S", "M", "L")[i]
                                val sizeWord = androidx.compose.ui.res.stringResource(sizeNames[i])
                                // forced = c makes spin start its class search at c. spin keeps c,
                                // since the button is enabled only when that class has sets.
                                Button(
                                    onClick = { if (enabled) spin(ctx, pool, scope, spinningState, activeClassState, segmentsState, pickedState, winnerSegState, leverPull, wheelScale, wheelRotation, haptic, forced = c) },
                                    enabled = enabled,
                                    colors = ButtonDefaults.buttonColors(containerColor = cs.surfaceVariant, disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent),
                                    elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(androidx.compose.ui.res.stringResource(sizeRanges[i]), color = if (enabled) cs.onSurfaceVariant else androidx.compose.ui.graphics.Color(0xFF9A8B7F), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                                        Text(
                                            androidx.compose.ui.res.stringResource(R.string.roulette_size_hint, letter, sizeWord, nb),
                                            color = if (enabled) cs.onSurfaceVariant else androidx.compose.ui.graphics.Color(0xFF9A8B7F), fontSize = 9.sp)
                                    }
                                }
                            }
                        }
                    } else {
                        // activeClass is always 0..2 here, because -2 only occurs with an empty
                        // pool, which the branch above handles. The list lookups therefore stay in
                        // range.
                        val name = androidx.compose.ui.res.stringResource(sizeNames[activeClass])
                        val initLetter = listOf("S", "M", "L")[activeClass]
                        val rangeLbl = when (activeClass) { 0 -> R.string.size_small_range; 1 -> R.string.size_medium_range; else -> R.string.size_large_range }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                            Text(
                                androidx.compose.ui.res.stringResource(R.string.roulette_segment, initLetter, name, androidx.compose.ui.res.stringResource(rangeLbl)),
                                color = cs.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(10.dp))
                            // Revenir au choix de taille.
                            Box(
                                modifier = Modifier
                                    .height(30.dp)
                                    .clickable {
                                        // Returns to the size chooser and snaps the wheel back to
                                        // 0°, so the next spin computes its lap from 0.
                                        activeClass = -1
                                        segments = emptyList()
                                        winnerSeg = -1
                                        picked = null
                                        spinning = false
                                        scope.launch { wheelRotation.snapTo(0f); wheelScale.snapTo(0f) }
                                    }
                                    .padding(horizontal = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "↺ ${androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_change)}",
                                    color = cs.onSurfaceVariant, fontSize = 10.sp,
                                )
                            }
                        }

                        // La roue : un anneau de photos, une par couleur, en rotation
                        Box(
                            Modifier.size(256.dp).padding(8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The rotation is applied in the graphics layer, so the arcs are
                            // turned as a whole instead of being redrawn for every animation
                            // frame.
                            Canvas(Modifier.matchParentSize().graphicsLayer { rotationZ = wheelRotation.value }) {
                                // The stroke is 44dp wide and centred on a circle inset by half
                                // that width, so its outer edge touches the 240dp canvas. The
                                // coloured band therefore spans radius 76 to 120dp.
                                val sw = 44.dp.toPx()
                                // Arc angles start at 3 o'clock and run clockwise. An offset of
                                // 67.5° makes arc 0 cover 67.5° to 90°, ending straight down.
                                val startOff = 90f - (360f / 16f)
                                // 16 arcs of 22.5° each, which is twice the number of slots.
                                for (i in 0 until 16) {
                                    // The 8 colours of the palette go round twice.
                                    val col = wheelColors[i % wheelColors.size]
                                    drawArc(
                                        color = col.first, startAngle = startOff + i * (360f / 16f), sweepAngle = 360f / 16f,
                                        useCenter = false, style = Stroke(width = sw),
                                        topLeft = Offset(sw / 2f, sw / 2f), size = Size(size.width - sw, size.height - sw),
                                    )
                                }
                            }
                            // bord extérieur
                            Box(Modifier.matchParentSize().border(width = 5.dp, color = androidx.compose.ui.graphics.Color(0xFFF2B705), shape = CircleShape))
                            // repère (triangle ambre) en haut
                            Text("▼", color = androidx.compose.ui.graphics.Color(0xFFF2B705), fontSize = 16.sp, modifier = Modifier.align(Alignment.TopCenter).offset(y = (-14).dp))

                            // Photos, redressées, à l'intérieur de l'anneau.
                            for (i in 0 until 8) {
                                // Slots without a set number draw no photo.
                                if (segments.getOrNull(i) == null) continue
                                // Slot i sits at i × 45° − 90°, so slot 0 is at the top and the
                                // others follow clockwise in 45° steps. A 62dp photo centred 78dp
                                // from the middle lies mostly within the 76–120dp band.
                                val a = Math.toRadians((i * 45 - 90).toDouble())
                                Image(
                                    painter = wheelPainters[i], contentDescription = null, contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(62.dp)
                                        .graphicsLayer {
                                            // graphicsLayer translations are in pixels, so the
                                            // radius is converted from dp to keep the ring size.
                                            // The position depends only on i. rotationZ turns each
                                            // photo about its own centre.
                                            translationX = 78.dp.toPx() * cos(a).toFloat(); translationY = 78.dp.toPx() * sin(a).toFloat(); rotationZ = wheelRotation.value
                                            clip = true
                                        }
                                        .clip(RoundedCornerShape(10.dp))
                                        .border(2.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.65f), RoundedCornerShape(10.dp)),
                                )
                            }

                            // pastille centrale (le trou du beigne)
                            Box(Modifier.size(86.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color(0xFFFFE8D2)).border(4.dp, cs.primary, CircleShape), contentAlignment = Alignment.Center) {
                                // Shows the winning slot's photo once a result exists, and a
                                // placeholder otherwise.
                                if (winnerSeg >= 0) Image(wheelPainters[winnerSeg], null, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp).clip(CircleShape))
                                else Text("(・_・)?", fontSize = 22.sp)
                            }
                        }

                        picked?.let { key ->
                            val p = lib.sets[key]
                            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(horizontal = 8.dp)) {
                                // Falls back to the raw set number when the library has no entry
                                // for it.
                                Text("«  ${p?.name ?: key}  »", color = cs.primary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 10.dp), maxLines = 2)
                                // The result actions appear only after the rotation has ended and
                                // a slot is known.
                                if (!spinning && winnerSeg >= 0) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 14.dp)) {
                                        Button(
                                            onClick = { onOpen(key); onDismiss() },
                                            colors = ButtonDefaults.buttonColors(containerColor = cs.primary),
                                        ) { Text("📖 " + androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_open), color = cs.onPrimary) }
                                        // Reshuffles the current segments and spins from 0 through
                                        // eight full turns. It does not go through spin, so the
                                        // saved next class is not updated and the lever does not
                                        // move.
                                        Button(
                                            onClick = { segments = segments.shuffled(); picked = null; winnerSeg = -1; spinning = true
                                                scope.launch {
                                                    wheelRotation.snapTo(0f); wheelScale.snapTo(0f)
                                                    // EaseOutBack overshoots past the end value and
                                                    // settles back on it. The end value, 2880, is a
                                                    // multiple of 360.
                                                    val spinAnim = launch { wheelRotation.animateTo((360 * 8).toFloat(), tween(3800, easing = EaseOutBack)) }
                                                    // Twelve alternating 100ms steps and then a 200ms
                                                    // settle, 1.4s in total, run alongside the rotation.
                                                    launch { repeat(12) { wheelScale.animateTo(if (it % 2 == 0) 1.04f else 0.99f, tween(100)) }; wheelScale.animateTo(1f, tween(200)) }
                                                    // Waits only for the rotation job, not for the scale
                                                    // pulse.
                                                    spinAnim.join()
                                                    // With an end angle of 2880: 2880 % 360 = 0 and (360
                                                    // − 0) % 360 = 0, so the slot is 0. The result is
                                                    // whichever set the shuffle put first.
                                                    winnerSeg = ((360f - (wheelRotation.value % 360f)) % 360f / 45f).toInt()
                                                    picked = segments.getOrNull(winnerSeg)
                                                    spinning = false
                                                }
                                            },
                                            colors = ButtonDefaults.buttonColors(containerColor = cs.primary.copy(alpha = 0.18f)),
                                        ) { Text("🔁 " + androidx.compose.ui.res.stringResource(R.string.roulette_respin), color = cs.onSurface) }
                                    }
                                }
                                if (!spinning && winnerSeg >= 0) {
                                    Text(
                                        androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_choose_again),
                                        color = cs.onSurfaceVariant, fontSize = 11.sp)
                                    Row(
                                        Modifier.fillMaxWidth().padding(top = 6.dp),
                                        horizontalArrangement = Arrangement.SpaceEvenly,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // i and c are equal here, so i also indexes the class in
                                        // the pool and the label lists.
                                        listOf(0, 1, 2).forEachIndexed { i, c ->
                                            val enabled = (pool[c]?.isNotEmpty() == true) && i != activeClass
                                            val letter = listOf("S", "M", "L")[i]
                                            val sizeWord = androidx.compose.ui.res.stringResource(sizeNames[i])
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                Text(
                                                    androidx.compose.ui.res.stringResource(R.string.roulette_respin_hint, letter, sizeWord),
                                                    color = cs.onSurfaceVariant, fontSize = 9.sp)
                                                Button(
                                                    onClick = { activeClass = i; segments = pool[c]!!.shuffled(); winnerSeg = -1; picked = null; spinning = true
                                                        scope.launch {
                                                            wheelRotation.snapTo(0f); wheelScale.snapTo(0f)
                                                            val spinAnim = launch { wheelRotation.animateTo((360 * 8).toFloat(), tween(3800, easing = EaseOutBack)) }
                                                            launch { repeat(12) { wheelScale.animateTo(if (it % 2 == 0) 1.04f else 0.99f, tween(100)) }; wheelScale.animateTo(1f, tween(200)) }
                                                            spinAnim.join()
                                                            // As in the respin button, the rotation ends on a
                                                            // multiple of 360, so the result is segment 0 of the
                                                            // new shuffle.
                                                            winnerSeg = ((360f - (wheelRotation.value % 360f)) % 360f / 45f).toInt(); picked = segments.getOrNull(winnerSeg); spinning = false
                                                        }
                                                    },
                                                    enabled = enabled,
                                                    colors = ButtonDefaults.buttonColors(
                                                        containerColor = androidx.compose.ui.graphics.Color.Transparent,
                                                        disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent),
                                                    elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp),
                                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                                                ) { Text("$letter ${pool[c]?.size ?: 0}", color = if (enabled) cs.onSurfaceVariant else androidx.compose.ui.graphics.Color(0xFF9A8B7F), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
    }
}

/**
 * Lance le tirage : la classe à tirer est la suivante dans la rotation, SAUF si
 * elle est vide — on bascule alors sur la prochaine classe qui a des pièces.
 * `forced` impose la classe de départ.
 */
private fun spin(
    ctx: Context, pool: Map<Int, List<String>>,
    scope: CoroutineScope, spinning: MutableState<Boolean>,
    sizeClass: MutableIntState, segments: MutableState<List<String>>, picked: MutableState<String?>,
    winner: MutableIntState, lever: Animatable<Float, AnimationVector1D>,
    pop: Animatable<Float, AnimationVector1D>, rotation: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback, forced: Int? = null,
) {
    // A draw already in progress is left to finish, and this call changes nothing.
    if (spinning.value) return

    // Classe de départ, puis les suivantes dans la rotation ; la première qui a
    // encore des pièces l'emporte.
    val rawStart = forced ?: nextSize(ctx)
    // Tries rawStart, then the next two classes modulo 3. With rawStart 2 and only classes 0 and 1
    // filled, the order is 2, 0, 1, and class 0 wins.
    val start = (0..2).map { (rawStart + it) % 3 }.firstOrNull { !pool[it].isNullOrEmpty() } ?: run {
        // The -2 case can only occur with an empty pool, and the dialog then shows its empty text.
        sizeClass.intValue = -2          // toutes les classes sont vides
        return
    }
    // The rotation continues from the class actually drawn, not from rawStart: in the example
    // above, drawing class 0 saves 1.
    saveNextSize(ctx, (start + 1) % 3)
    // pool[start] is non-empty here, so the fallback is never used and first() below always has an
    // element.
    val realPool = pool[start] ?: emptyList()
    val candidates = realPool.shuffled()
    // Shuffling and then taking the first element picks the winner uniformly among the class's
    // sets.
    val winCode = candidates.first()

    // Les autres segments reprennent les pièces restantes (ou la gagnante seule
    // s'il n'y en a pas d'autre).
    val others = candidates.drop(1).ifEmpty { listOf(winCode) }
    // Le gagnant est calculé tout de suite ; il occupe un segment tiré au hasard
    // parmi les 8.
    val segs = MutableList(8) { others[it % others.size] }
    val winningSegment = (0 until 8).random()
    segs[winningSegment] = winCode

    // These states are written synchronously before the coroutines start, so the next composition
    // already shows the new segments with no winner and no picked name.
    sizeClass.intValue = start
    segments.value = segs
    picked.value = null
    winner.intValue = -1
    spinning.value = true

    // Le levier descend jusqu'au fond puis remonte avec un ressort à léger rebond.
    scope.launch {
        // 1 is the bottom of the lever's travel and 0 is rest. The spring's low damping ratio
        // gives the rebound.
        lever.animateTo(1f, tween(260))
        lever.animateTo(0f, spring(dampingRatio = 0.35f, stiffness = 180f))
    }

    // Le ralentissement de fin est porté par l'easing de la rotation.
    scope.launch {
        pop.snapTo(0f)
        val seg = 360f / 8f
        // target is the angle that brings the centre of the winning slot under the top marker. For
        // slot 3 this is 360 − (135 + 22.5) = 202.5°.
        val target = (360f - (winningSegment * seg + seg / 2f))   // centre du segment gagnant
        // Keeps the whole turns already made, so the wheel always spins forward from its current
        // angle. For a non-negative angle this is a multiple of 360.
        val currentLap = rotation.value - (rotation.value % 360f)
        // Adding 1800 keeps finalAngle modulo 360 equal to target. The marker formula then gives
        // (360 − 202.5) / 45 = 3.5, which truncates to slot 3, the winner.
        val finalAngle = currentLap + 1800f + target              // + 5 tours
        // This curve rises steeply and flattens near the end, giving the slow-down. Its y control
        // points stay within 0..1, so it does not overshoot.
        rotation.animateTo(finalAngle, tween(3800, easing = CubicBezierEasing(0.12f, 0.8f, 0.2f, 1f)))
        // The result is published only after animateTo returns. If the coroutine is cancelled
        // first, these values are not set.
        winner.intValue = winningSegment
        picked.value = winCode
        spinning.value = false
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The pop animation runs after the result is shown and does not hold up the haptic
        // feedback.
        pop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 300f))
    }
}

/**
 * Portée de la roulette aléatoire, réglée par un curseur à trois positions
 * sous lequel s'affichent les libellés de chaque position.
 */
@Composable
fun RouletteSettingsCard(vm: MainViewModel) {
    val s by vm.settings.collectAsStateWithLifecycle()
    val labels = listOf(
        R.string.roulette_scope_sealed,
        R.string.roulette_scope_both,
        R.string.roulette_scope_boxed,
    )
    SectionCard(title = stringResource(R.string.roulette_title)) {
        Text(
            stringResource(R.string.roulette_scope_explain),
            style = MaterialTheme.typography.bodySmall,
        )
        // steps = 1 adds one stop between the two ends, giving positions 0, 1 and 2.
        Slider(
            value = s.rouletteScope.toFloat(),
            onValueChange = { v ->
                val rounded = v.roundToInt()
                if (rounded != s.rouletteScope) {
                    // roundToInt snaps drag values, so 0.6 becomes 1. A write happens only when
                    // the rounded value changes, so a drag calls updateSettings once per stop
                    // crossed.
                    vm.updateSettings { it.copy(rouletteScope = rounded) }
                }
            },
            valueRange = 0f..2f,
            steps = 1,
            modifier = Modifier.fillMaxWidth().height(36.dp),
        )
        // Libellés des trois positions, celle en cours mise en avant.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The labels follow the scope values RouletteDialog uses: 0 sealed, 1 both, 2 boxed.
            // The one at the current value is bold and in the primary colour.
            labels.forEachIndexed { i, textRes ->
                Text(
                    stringResource(textRes),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (i == s.rouletteScope) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (i == s.rouletteScope) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
