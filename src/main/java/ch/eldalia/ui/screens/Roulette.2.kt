package ch.eldalia.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutBack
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.QuietWhile
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch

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
    // While the library is not loaded, nothing is drawn, not even the dialog.
    val lib = libraryState ?: return
    // Scope 1 covers SEALED and BOXED, scope 2 only BOXED, and any other value only SEALED.
    val wantedStatus = when (settings.rouletteScope) { 1 -> setOf("SEALED", "BOXED"); 2 -> setOf("BOXED"); else -> setOf("SEALED") }
    // Map from size class to distinct set numbers. Sets for which setSize returns null are left
    // out. The keys compared by remember are sets, so equal content does not recompute the pool.
    val pool = remember(lib, wantedStatus) {
        lib.owned.filter { it.buildStatus in wantedStatus }.map { it.setNum }.distinct()
            .mapNotNull { n -> setSize(lib.sets[n]?.pieces)?.let { n to it } }
            .groupBy({ it.second }, { it.first })
    }

    val scope = rememberCoroutineScope()
    val wheelRotation = remember { Animatable(0f) }
    val wheelScale = remember { Animatable(0f) }
    // activeClass is a position from 0 to 2 (S, M, L) and not a pool key. −1 means no size has
    // been chosen.
    val activeClassState = remember { mutableIntStateOf(-1) }
    var activeClass by activeClassState
    val segmentsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var segments by segmentsState
    // −1 means no result. Otherwise it is a slot from 0 to 7, read at 242.
    val winnerSegState = remember { mutableIntStateOf(-1) }
    var winnerSeg by winnerSegState
    val pickedState = remember { mutableStateOf<String?>(null) }
    var picked by pickedState
    val spinningState = remember { mutableStateOf(false) }
    var spinning by spinningState
    QuietWhile("roulette", spinning)

    // Le levier : 0 = repos.
    val leverPull = remember { Animatable(0f) }

    // Keyed on Unit: runs only once, with the pool from the first composition. The state holders
    // are passed, not their values, so that spin can write them.
    LaunchedEffect(Unit) {
        spin(ctx, pool, scope, spinningState, activeClassState, segmentsState, pickedState, winnerSegState, leverPull, wheelScale, wheelRotation, haptic)
    }

    // Vibration quand un nouveau segment s'aligne sous le repère, tant que
    // le tirage est en cours.
    LaunchedEffect(Unit) {
        // Gives the index of the segment under the marker. For a rotation of 100°: 360 − 100 =
        // 260, and 260 / 45 = 5.77, truncated to 5. The result always falls in 0..7, even for a
        // negative rotation. snapshotFlow emits only when the index changes, so there is one
        // vibration per segment crossed.
        snapshotFlow { (((360f - (wheelRotation.value % 360f)) % 360f) / 45f).toInt() }
            .collect { _ -> if (spinning) { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) } }
    }

    val wheelColors = wheelPalette()
    val cs = MaterialTheme.colorScheme

    // Always exactly 8 slots, in a fixed order, so that the remember calls inside map keep the
    // same position from one composition to the next. An empty slot gives a null url.
    val wheelPainters = (0 until 8).map { j ->
        val s = segments.getOrNull(j)
        val url = s?.let { lib.sets[it]?.image }
        // Keyed on the url, so the request is rebuilt only when a shuffle changes the set in this
        // slot.
        val req = remember(url) { ImageRequest.Builder(ctx).data(url).size(240).allowHardware(false).build() }
        rememberAsyncImagePainter(req)
    }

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

                    if (pool.isEmpty()) {
                        Text(androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_empty), color = cs.onSurface, fontSize = 13.sp, modifier = Modifier.padding(20.dp))
                    } else
                    if (activeClass < 0) {
                        // Choix de la taille
                        Text(androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_choose_size), color = cs.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The pool keys 2, 3 and 4 map to positions 0, 1 and 2 in sizeNames,
                            // sizeRanges and the letters. Keys outside this list are never
                            // offered.
                            val sizeNums = listOf(2, 3, 4)
                            sizeNums.forEachIndexed { i, c ->
                                val nb = pool[c]?.size ?: 0
                                val enabled = nb > 0
                                val letter = listOf("S", "M", "L")[i]
                                val sizeWord = androidx.compose.ui.res.stringResource(sizeNames[i])
                                Button(
                                    onClick = { if (enabled) { activeClass = i; segments = pool[c]!!.shuffled(); winnerSeg = -1 } },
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
                                        // Back to size choice: resets every result state to its
                                        // empty value.
                                        activeClass = -1
                                        segments = emptyList()
                                        winnerSeg = -1
                                        picked = null
                                        // snapTo suspends, hence the coroutine. The wheel starts
                                        // again from 0 on the next spin.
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
                            Canvas(Modifier.matchParentSize().graphicsLayer { rotationZ = wheelRotation.value }) {
                                val sw = 44.dp.toPx()
                                // 16 arcs of 22.5° close the circle. Arc 0 starts at 90 − 22.5 =
                                // 67.5°.
                                val startOff = 90f - (360f / 16f)
                                for (i in 0 until 16) {
                                    // wheelColors is indexed from 0 to 15 and must hold at least
                                    // 16 entries.
                                    val col = wheelColors[i]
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
                                // Skips slots when the class has fewer than 8 sets. With more than
                                // 8, only the first 8 after the shuffle are shown.
                                if (segments.getOrNull(i) == null) continue
                                // i × 45 − 90 puts segment 0 at the top, since angles grow
                                // clockwise with y pointing down. Example: i = 2 gives 90°, the
                                // bottom.
                                val a = Math.toRadians((i * 45 - 90).toDouble())
                                Image(
                                    painter = wheelPainters[i], contentDescription = null, contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(62.dp)
                                        .graphicsLayer {
                                            // graphicsLayer translations are in pixels, not dp, so
                                            // the photo ring radius changes with screen density.
                                            // The position depends only on i. rotationZ turns each
                                            // photo about its own centre.
                                            translationX = 78f * cos(a).toFloat(); translationY = 78f * sin(a).toFloat(); rotationZ = wheelRotation.value
                                            clip = true
                                        }
                                        .clip(RoundedCornerShape(10.dp))
                                        .border(2.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.65f), RoundedCornerShape(10.dp)),
                                )
                            }

                            // pastille centrale (le trou du beigne)
                            Box(Modifier.size(86.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color(0xFFFFE8D2)).border(4.dp, cs.primary, CircleShape), contentAlignment = Alignment.Center) {
                                // winnerSeg is always from 0 to 7 here, so the index into the 8
                                // painters holds.
                                if (winnerSeg >= 0) Image(wheelPainters[winnerSeg], null, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp).clip(CircleShape))
                                else Text("(・_・)?", fontSize = 22.sp)
                            }
                        }

                        picked?.let { key ->
                            val p = lib.sets[key]
                            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(horizontal = 8.dp)) {
                                // Falls back to the set number when the set is missing from
                                // lib.sets.
                                Text("«  ${p?.name ?: key}  »", color = cs.primary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 10.dp), maxLines = 2)
                                // The actions appear only once the spin is over and a slot has
                                // been drawn.
                                if (!spinning && winnerSeg >= 0) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 14.dp)) {
                                        Button(
                                            onClick = { onOpen(key); onDismiss() },
                                            colors = ButtonDefaults.buttonColors(containerColor = cs.primary),
                                        ) { Text("📖 " + androidx.compose.ui.res.stringResource(ch.eldalia.R.string.roulette_open), color = cs.onPrimary) }
                                        // spinning is set before the launch so that the haptics
                                        // and QuietWhile are active for the whole animation and
                                        // these buttons disappear.
                                        Button(
                                            onClick = { segments = segments.shuffled(); picked = null; winnerSeg = -1; spinning = true
                                                scope.launch {
                                                    // Reset to 0 so that every spin covers the full
                                                    // eight turns and stops at the same angle.
                                                    wheelRotation.snapTo(0f); wheelScale.snapTo(0f)
                                                    // EaseOutBack overshoots past 2880° before settling
                                                    // on it, so the marker crosses a few extra segments
                                                    // at the end.
                                                    val spinAnim = launch { wheelRotation.animateTo((360 * 8).toFloat(), tween(3800, easing = EaseOutBack)) }
                                                    // The pulse lasts 12 × 100 ms + 200 ms = 1.4 s, well
                                                    // within the 3.8 s spin. Only the rotation is joined
                                                    // below.
                                                    launch { repeat(12) { wheelScale.animateTo(if (it % 2 == 0) 1.04f else 0.99f, tween(100)) }; wheelScale.animateTo(1f, tween(200)) }
                                                    spinAnim.join()
                                                    // The rotation always ends at exactly 2880° (8 ×
                                                    // 360), and 2880 % 360 = 0, so this yields 0. The
                                                    // draw is random only through the shuffle done just
                                                    // before the spin, which decides which set sits at
                                                    // index 0.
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
                                        listOf(2, 3, 4).forEachIndexed { i, c ->
                                            val enabled = (pool[c]?.isNotEmpty() == true) && i != activeClass
                                            val letter = listOf("S", "M", "L")[i]
                                            val sizeWord = androidx.compose.ui.res.stringResource(sizeNames[i])
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                Text(
                                                    androidx.compose.ui.res.stringResource(R.string.roulette_respin_hint, letter, sizeWord),
                                                    color = cs.onSurfaceVariant, fontSize = 9.sp)
                                                // Switches class and spins right away, following the
                                                // same sequence as the respin.
                                                Button(
                                                    onClick = { activeClass = i; segments = pool[c]!!.shuffled(); winnerSeg = -1; picked = null; spinning = true
                                                        scope.launch {
                                                            wheelRotation.snapTo(0f); wheelScale.snapTo(0f)
                                                            val spinAnim = launch { wheelRotation.animateTo((360 * 8).toFloat(), tween(3800, easing = EaseOutBack)) }
                                                            launch { repeat(12) { wheelScale.animateTo(if (it % 2 == 0) 1.04f else 0.99f, tween(100)) }; wheelScale.animateTo(1f, tween(200)) }
                                                            spinAnim.join()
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
