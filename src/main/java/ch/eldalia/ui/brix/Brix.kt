/*
 * Draws the Brix mascot and shows a popup bubble at the top of the screen with a line for the
 * current moment. Brix checks once whether animations are allowed. If they are not, it draws a
 * still frame; otherwise one infinite transition drives a slow phase, a fast shake and a blink
 * value, which each pose maps into a BrixAnim for BrixArt.drawBrix. BrixPopup collects
 * BrixCenter.current and shows each entry for about seven seconds. It then hides the bubble and
 * calls BrixCenter.dismiss once the exit animation has had time to play.
 */
package ch.eldalia.ui.brix

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.ui.season.LocalSeason
import ch.eldalia.ui.theme.LocalBrikoExtra
import ch.eldalia.util.BrixMoodRules
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** No animation for reduced motion or battery saver. */
private fun animationsOn(ctx: Context): Boolean {
    // If reading the setting throws, the scale falls back to 1f, so animations count as on. Only a
    // scale of exactly 0 turns them off.
    val scale = runCatching {
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }.getOrDefault(1f)
    // If the service is missing or is not a PowerManager, power is null and powerSave stays false.
    val power = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val powerSave = power?.isPowerSaveMode == true
    return scale > 0f && !powerSave
}

/** Brix drawn on a canvas, idle-animated when animations are on. Costume follows the season by default. */
@Composable
fun Brix(pose: BrixPose, modifier: Modifier = Modifier, size: Dp = 96.dp,
         costume: BrixCostume? = BrixLogic.costumeNow(LocalSeason.current)) {
    val ctx = LocalContext.current
    // Keyed on nothing, so the check runs once while this Brix stays composed; a later change to
    // the setting or to battery saver is not seen.
    val animate = remember { animationsOn(ctx) }
    val halo = LocalBrikoExtra.current.brixHalo
    if (!animate) {
        Canvas(modifier.size(size)) { drawHalo(halo); with(BrixArt) { drawBrix(pose, costume ?: BrixCostume.NONE) } }
        return
    }
    val tr = rememberInfiniteTransition(label = "brix")
    // p sweeps 0 to 2π every 1400 ms, so sin(p) makes one full wave per 1.4 s and sin(p * 2f)
    // makes two.
    val p by tr.animateFloat(0f, 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "phase")
    // This value completes a full 2π cycle every 140 ms and drives the quick shivers.
    val shake by tr.animateFloat(0f, 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(140, easing = LinearEasing)), label = "fast")
    // The value is 0 for most of each 3800 ms loop. It rises to 1 at 3580 ms and is back to 0 by
    // 3700 ms, giving one brief blink per loop.
    val blink by tr.animateFloat(0f, 0f,
        animationSpec = infiniteRepeatable(keyframes {
            durationMillis = 3800; 0f at 3500; 1f at 3580; 0f at 3700 }), label = "blink")
    Canvas(modifier.size(size)) {
        drawHalo(halo)
        val anim = when (pose) {
            // abs(sin(2p)) has period π/2, so there are four hops per 1400 ms. For example, at p =
            // π/4 bob is -10, and at p = π/2 it is back to 0.
            BrixPose.PARTY -> BrixAnim(bob = -abs(sin(p * 2f)) * 10f) // hop
            BrixPose.PANIC -> BrixAnim(shake = sin(shake) * 2.5f) // shiver
            // shake * 0.5f only covers 0 to π, so sin stays between 0 and 1 and pulse moves
            // between 0.5 and 1 and back every 140 ms.
            BrixPose.FIRE -> BrixAnim(bob = sin(p) * 2f, pulse = (sin(shake * 0.5f) + 1f) / 2f)
            BrixPose.MELT -> BrixAnim(bob = sin(p) * 1.5f)
            // (sin + 1) / 2 rescales the wave from -1..1 to 0..1 for hop.
            BrixPose.DANCE -> BrixAnim(bob = -abs(sin(p)) * 6f, shake = sin(p) * 4f, pulse = sin(p * 2f), hop = (sin(p * 2f) + 1f) / 2f)
            // shake * 0.25f covers only 0 to π/2. The shake offset therefore climbs from 0 to 1.2
            // over each 140 ms and restarts from 0.
            BrixPose.WORRY -> BrixAnim(shake = sin(shake * 0.25f) * 1.2f, blink = blink, pulse = sin(p * 2f), look = sin(p * 0.5f))
            BrixPose.SLEEP -> BrixAnim(bob = sin(p * 0.5f) * 1.5f, pulse = sin(p * 0.5f))
            BrixPose.LOVE, BrixPose.PEEK -> BrixAnim(bob = -abs(sin(p)) * 5f, blink = blink, pulse = sin(p * 2f), hop = (sin(p * 2f) + 1f) / 2f)
            BrixPose.FOCUS, BrixPose.CURIOUS -> BrixAnim(bob = sin(p) * 1.5f, blink = blink, pulse = sin(p), look = sin(p * 0.5f))
            BrixPose.POUT, BrixPose.PAUSE, BrixPose.SAD -> BrixAnim(bob = sin(p * 0.5f) * 1f, blink = blink, pulse = sin(p))
            else -> BrixAnim(bob = sin(p) * 3f, blink = blink, pulse = sin(p * 2f))
        }
        with(BrixArt) { drawBrix(pose, costume ?: BrixCostume.NONE, anim) }
    }
}

/**
 * The halo is skipped when its colour is fully transparent. On a 96 dp canvas the radius is about
 * 44 dp, centred at x 48 dp and y about 55.7 dp.
 */
private fun DrawScope.drawHalo(color: Color) {
    if (color.alpha > 0f) {
        drawCircle(color, radius = size.minDimension * 0.46f,
            center = Offset(size.width / 2f, size.height * 0.58f))
    }
}

/** Shows one random line for the current moment; moments older than two minutes are dropped, tap the bubble to dismiss. */
@Composable
fun BrixPopup(firstName: String, lastSync: Long = 0L) {
    val ctx = LocalContext.current
    val shown by BrixCenter.current.collectAsState()
    var visible by remember { mutableStateOf(false) }
    // last keeps the most recent entry after shown changes, so the exit animation still has text
    // and a pose to render.
    var last by remember { mutableStateOf<BrixCenter.Shown?>(null) }
    // The effect is keyed on the entry, so a new entry cancels the pending delays and restarts the
    // timing. A null entry returns at once and leaves last unchanged.
    LaunchedEffect(shown) {
        val s = shown ?: return@LaunchedEffect
        // Entries stamped more than 120 000 ms ago are dismissed without ever becoming visible.
        if (System.currentTimeMillis() - s.at > 120_000L) { BrixCenter.dismiss(); return@LaunchedEffect }
        last = s; visible = true
        delay(7000)      // glide back up by itself
        visible = false
        // This 400 ms pause gives the slide-out and fade-out time to run before the entry is
        // cleared.
        delay(400)
        BrixCenter.dismiss()
    }
    // Nothing is composed until at least one entry has been accepted.
    val s = last ?: return
    val name = BrixLogic.cleanName(firstName).ifBlank { ctx.getString(R.string.brix_no_name) }
    val pool = BrixCenter.lines(s.moment)
    // For TIP moments, brix_tip_8 is removed from the pool whenever BrixMoodRules.syncTipAllowed
    // rejects lastSync at the entry's time.
    val filtered = if (s.moment == BrixMoment.TIP && !BrixMoodRules.syncTipAllowed(lastSync, s.at))
        pool - R.string.brix_tip_8 else pool
    val phrase =
        filtered[BrixLogic.pick(filtered.size, s.seed)]
    // Each phrase is formatted with the cleaned name and the detail, using an empty string when
    // detail is null.
    val text = ctx.getString(phrase, name, s.detail ?: "")
    Box(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        AnimatedVisibility(visible,
            enter = slideInVertically { -it } + fadeIn(),   // slides in from the top
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            Card(
                Modifier.widthIn(max = 560.dp).fillMaxWidth().clickable { visible = false },
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer,
                    MaterialTheme.colorScheme.onPrimaryContainer),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            ) {
                Row(Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // GIFT moments force the gift costume; every other moment keeps the season
                    // costume default.
                    if (s.moment == BrixMoment.GIFT) Brix(s.moment.pose, Modifier, 72.dp, BrixCostume.GIFT)
                    else Brix(s.moment.pose, Modifier, 72.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        // Only DEAL and RETIRING repeat the detail as its own smaller line, capped
                        // at three lines.
                        if (s.moment == BrixMoment.DEAL || s.moment == BrixMoment.RETIRING) {
                            s.detail?.let {
                                Text(
                                    it, style = MaterialTheme.typography.bodySmall,
                                    maxLines = 3,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
