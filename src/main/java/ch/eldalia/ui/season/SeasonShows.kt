package ch.eldalia.ui.season

import androidx.compose.runtime.mutableStateOf
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/** Show de saison en cours. */
object SeasonShows {

    /** Le show qui tourne, null si aucun. */
    val current = mutableStateOf<ShowKind?>(null)

    /** Fin du DERNIER show (cf. [previewAllowed]). */
    var endedAt: Long = 0L

    /**
     * endedAt is left untouched here; while it is still 0, previewAllowed() holds at once.
     */
    fun start(kind: ShowKind) {
        current.value = kind
    }

    /** Aperçu manuel autorisé seulement plus de 3 s après la fin du dernier show. */
    fun previewAllowed(): Boolean =
        System.currentTimeMillis() - endedAt > 3000L
}

/**
 * Mises en scène des jours de fête :
 *
 *  - fête nationale suisse : feux d'artifice, puis une croix suisse en étincelles
 *    qui retombe en pluie dorée.
 *  - 1er avril : le compteur de la collection grimpe jusqu'au million, puis le
 *    poisson d'avril traverse l'écran.
 *
 * Un toucher les ferme.
 */
private val swissRed = Color(0xFFE53935)
private val gold = Color(0xFFFFC107)
private val goldLight = Color(0xFFFFE082)

private val nationalColors = listOf(swissRed, Color.White, gold, swissRed, Color.White, Color(0xFFFF8A80))
private val partyColors = listOf(
    gold, Color(0xFFFF7043), Color(0xFFEC407A), Color(0xFF42A5F5), Color(0xFF66BB6A), Color(0xFFAB47BC), Color.White
)

// ── Le show : plein écran, au-dessus de toute l'application, au toucher pour fermer.

/**
 * Joue le show de [SeasonShows.current] en plein écran ; [onShowing] reçoit vrai au
 * début du show et faux à sa fermeture.
 */
@Composable
fun SeasonShowOverlay(collectionValue: Double, currency: String, onShowing: (Boolean) -> Unit) {
    val context = LocalContext.current
    val kind = SeasonShows.current.value ?: return
    // Animations désactivées dans le système : on montre une image fixe du show.
    val reduceMotion = remember {
        // If the setting can't be read, animations count as on. Only an exact 0 selects the still
        // frame.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            )
        }.getOrDefault(1f) == 0f
    }
    // Keyed on kind, so a new show restarts its clock at 0.
    val start = remember(kind) { System.currentTimeMillis() }
    LaunchedEffect(kind) { onShowing(true) }
    val t by produceState(0f, kind) {
        while (true) {
            value = (System.currentTimeMillis() - start) / 1000f
            // Stops polling once past the end. The last value exceeds kind.seconds, which is what
            // flips endedNow.
            if (value > kind.seconds) break
            delay(16)
        }
    }
    // Fin du show : on note l'instant et on libère l'overlay.
    fun close() {
        SeasonShows.endedAt = System.currentTimeMillis()
        SeasonShows.current.value = null
        onShowing(false)
    }
    val endedNow = t >= kind.seconds
    // Keyed on the crossing, so close() runs once when t passes kind.seconds. The show also closes
    // with reduced motion, because t keeps advancing behind the fixed frame.
    LaunchedEffect(endedNow) { if (t >= kind.seconds) { close() } }
    // Fades in over the first 0.4 s and out over the last 0.7 s. For example, t = 0.2 gives alpha
    // 0.5.
    val alpha = minOf((t / 0.4f).coerceIn(0f, 1f), ((kind.seconds - t) / 0.7f).coerceIn(0f, 1f))
    val hush = remember { MutableInteractionSource() }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .graphicsLayer { this.alpha = alpha }
            .background(Brush.verticalGradient(listOf(Color(0xF0050A1E), Color(0xF0000000))))
            .clickable(interactionSource = hush, indication = null) { close() },
        contentAlignment = Alignment.Center
    ) {
        when (kind) {
            // At 10.6 s, tc = 0.8, so show = 1, fade = 1 and scatter = 0. The frame holds the
            // whole white cross, and the 9.5–10.0 s flash is already over.
            ShowKind.NATIONAL -> Canvas(Modifier.fillMaxSize()) { nationalShow(if (reduceMotion) 10.6f else t) }
            // At 4.5 s the fish is 1.3 s into its run (about 37 % across) and the fool title is
            // fully shown. The titles and fireworks have already ended at 3.6 s and 3.8 s.
            ShowKind.APRIL -> AprilShow(if (reduceMotion) 4.5f else t, collectionValue, currency)
        }
    }
}

/**
 * Feux d'artifice plein écran : 40 bombes échelonnées, une salve serrée à partir
 * de 8,6 s, un éclair à 9,5 s, puis une croix suisse en étincelles qui retombe
 * en pluie dorée.
 */
private fun DrawScope.nationalShow(t: Float) {
    val d = density
    val w = size.width
    val h = size.height
    // — montées et éclatements échelonnés
    for (i in 0 until 40) {
        val launch = i * 0.22f + rnd(i, 11) * 0.25f
        // Burst style: 1 is 9 thick sparks, 2 is long-lived gold, 3 is an even ring, 4 crackles,
        // and 0 is 38 sparks.
        val kind = i % 5
        val target = Offset((0.1f + 0.8f * rnd(i, 13)) * w, (0.12f + 0.38f * rnd(i, 15)) * h)
        val color = nationalColors[(i + kind) % nationalColors.size]
        shellPann(t - launch, Offset(target.x + (rnd(i, 17) - 0.5f) * 60f * d, h), target, kind, color, i, 1f)
    }
    // — salve serrée sur toute la largeur
    for (j in 0 until 14) {
        val launch = 8.6f + j * 0.08f
        // Centres of 14 equal columns. j = 0 sits at w/28.
        val target = Offset((j + 0.5f) * w / 14f, (0.15f + 0.2f * rnd(j, 21)) * h)
        // Seeds 100+ keep the salvo's randomness apart from the 40 bombs (0–39) and the April
        // bombs (200+).
        shellPann(t - launch, Offset(target.x, h), target, j % 3, nationalColors[j % nationalColors.size], j + 100, 1.15f)
    }
    // — éclair blanc, puis la croix suisse en étincelles
    val ti = t - 9.5f
    if (ti in 0f..0.5f) drawRect(Color.White.copy(alpha = (1f - ti / 0.5f) * 0.35f))
    val tc = t - 9.8f
    if (tc > 0f) {
        val center = Offset(w / 2f, 0.38f * h)
        // Arm is 11 % of the shorter side. The cross spans 6 arms in each direction, and each bar
        // is 2 arms thick.
        val arm = minOf(w, h) * 0.11f
        val show = (tc / 0.6f).coerceIn(0f, 1f)
        // Full for 1.9 s after tc = 0, then gone by 2.7 s, which is t = 12.5.
        val fade = ((2.7f - tc) / 0.8f).coerceIn(0f, 1f)
        // halo rouge derrière la croix
        drawCircle(
            brush = Brush.radialGradient(
                listOf(swissRed.copy(alpha = 0.55f * show * fade), Color.Transparent),
                center = center,
                radius = arm * 4.2f
            ),
            radius = 4.2f * arm,
            center = center
        )
        // points de la croix : barre verticale, puis les bras horizontaux hors de la barre
        val step = arm / 6f
        val particles = buildList {
            var y = -arm * 3f; while (y <= arm * 3f) { var x = -arm; while (x <= arm) { add(Offset(x, y)); x += step }; y += step }
            // Skips |x| ≤ arm so points already drawn by the vertical bar aren't drawn twice.
            var x = -arm * 3f; while (x <= arm * 3f) { var yy = -arm; while (yy <= arm) { if (abs(x) > arm) add(Offset(x, yy)); yy += step }; x += step }
        }
        particles.forEachIndexed { i, rel ->
            // la croix se dévoile depuis le centre
            val r = sqrt(rel.x * rel.x + rel.y * rel.y) / (arm * 3.2f)
            if (r > show) return@forEachIndexed
            val twinkle = 0.65f + 0.35f * sin(25f * t + i)
            // The cross holds for 1.6 s, then drifts. The fall is quadratic: at scatter 1 it is
            // 180 dp × (0.7 + 0.6·rnd).
            val scatter = (tc - 1.6f).coerceAtLeast(0f)
            val at = center + rel + Offset(
                (rnd(i, 31) - 0.5f) * 30f * d * scatter,
                (0.7f + 0.6f * rnd(i, 33)) * (180f * d * scatter * scatter)
            )
            val c = if (scatter > 0f) goldLight else Color.White // la croix se défait en pluie dorée
            drawCircle(c.copy(alpha = twinkle * fade), (rnd(i, 35) + 2.2f) * d, at)
        }
    }
}

/** Une bombe : montée de 0,7 s de [from] vers [to], puis éclatement selon [kind]. */
private fun DrawScope.shellPann(
    e: Float, from: Offset, to: Offset, kind: Int, color: Color, seed: Int, scale: Float
) {
    // Not launched yet, so nothing is drawn.
    if (e < 0f) return
    val d = density
    val rise = 0.7f
    if (e < rise) { // montée : traînée + lueur
        val f = e / rise
        // Rises fast, then slows. For example, f = 0.5 gives k = 0.75.
        val k = 1f - (1f - f) * (1f - f)       // ease-out
        val head = Offset(from.x + (to.x - from.x) * k, from.y + (to.y - from.y) * k)
        // The trail lags 0.08 of the progress and is clamped so it never starts below from.
        val tail = Offset(from.x + (to.x - from.x) * (k - 0.08f).coerceAtLeast(0f),
            from.y + (to.y - from.y) * (k - 0.08f).coerceAtLeast(0f))
        drawLine(goldLight.copy(alpha = 0.8f), tail, head, 2.5f * d)
        drawCircle(Color.White, 2.5f * d, head)
        return
    }
    val bt = e - rise
    val life = if (kind == 2) 3.0f else 2.2f
    // A bomb is visible for 0.7 s plus its life (2.2 s, or 3.0 s for kind 2).
    if (bt > life) return
    val f = bt / life
    val fade = (1f - f).coerceIn(0f, 1f)
    if (bt < 0.12f) drawCircle(Color.White.copy(alpha = (1f - bt / 0.12f) * 0.8f), 26f * d * scale, to)
    val count = when (kind) { 1 -> 9; 2 -> 26; 3 -> 32; else -> 38 }
    val speed = (when (kind) { 1 -> 150f; 2 -> 120f; 3 -> 140f; else -> 170f }) * d * scale *
        (0.9f + 0.3f * rnd(seed, 41))
    val gravity = (if (kind == 2) 70f else 55f) * d
    for (j in 0 until count) {
        // Sparks are evenly spaced, and the whole burst is turned by an amount fixed per seed.
        val ang = j * 2 * PI.toFloat() / count + rnd(seed, 43) * 0.5f
        // Kind 3 gives every spark the same speed, so it opens as a clean ring.
        val v = speed * (if (kind == 3) 1f else 0.75f + 0.5f * rnd(seed * 31 + j, 45))
        fun at(tt: Float): Offset {
            val k = (1f - exp(-tt * 2.2f)) * v / 2.2f * 2.2f
            // The outward distance levels off as the exponential decays, while gravity·tt² keeps
            // pulling the spark down.
            return Offset(to.x + cos(ang) * k, to.y + sin(ang) * k + gravity * tt * tt)
        }
        val pos = at(bt)
        val tail = at((bt - if (kind == 2) 0.35f else 0.12f).coerceAtLeast(0f))
        val c = if (kind == 2) gold else color
        drawLine(c.copy(alpha = fade * 0.55f), tail, pos, (if (kind == 1) 3.2f else 1.8f) * d)
        drawCircle(c.copy(alpha = fade), (if (kind == 1) 3.4f else 2.4f) * d, pos)
        // Kind 4 crackles only after 35 % of its life, on about one of every three offsets.
        if (kind == 4 && f > 0.35f && (bt * 20f + j) % 3f < 1f)
            drawCircle(Color.White.copy(alpha = fade), 1.6f * d, pos + Offset(rnd(j, 47) * 8f * d, rnd(j, 49) * 8f * d))
    }
}

// ── 1er avril : poisson + compteur qui file vers le million ───────

@Composable
private fun AprilShow(t: Float, value: Double, currency: String) {
    var shown = value
    val reveal = 3.2f
    Canvas(Modifier.fillMaxSize()) {
        val d = density
        if (t < reveal + 0.6f) {
            // Fireworks and confetti fade out between 3.2 s and 3.8 s.
            val afterglow = if (t > reveal) ((reveal + 0.6f - t) / 0.6f).coerceIn(0f, 1f) else 1f
            for (i in 0 until 14) {
                val launch = i * 0.2f + rnd(i, 61) * 0.15f
                val target = Offset((0.1f + 0.8f * rnd(i, 63)) * size.width, (0.08f + 0.3f * rnd(i, 65)) * size.height)
                if (afterglow > 0.05f)
                    shellPann(t - launch, Offset(target.x, size.height), target,
                        i % 5, partyColors[i % partyColors.size], i + 200, 1f)
            }
            // confettis dorés qui tombent
            for (k in 0 until 80) {
                val x = size.width * rnd(k, 67)
                // Wraps modulo height + 30 dp and shifts up 15 dp, so each dot re-enters just
                // above the top.
                val y = (size.height * rnd(k, 69) + (180f + 160f * rnd(k, 71)) * t * d) %
                    (size.height + 30f * d) - 15f * d
                drawCircle(goldLight.copy(alpha = afterglow * 0.8f), (1.4f + 1.8f * rnd(k, 73)) * d, Offset(x, y))
            }
        }
        // le poisson file d'un bord à l'autre en 3,5 s
        val fish = t - reveal
        if (fish > 0f && fish < 3.5f) {
            // Starts 120 dp left of the screen and ends 120 dp past the right edge.
            val x = -120f * d + (size.width + 240f * d) * (fish / 3.5f)
            val y = size.height * 0.62f + sin(fish * 6f) * 18f * d
            paperFish(Offset(x, y), 2.2f * d, sin(fish * 6f) * 10f)
        }
    }
    val target = 1_000_000.0
    // le compteur grimpe de la valeur de la collection jusqu'au million entre 0,4 s et 2,6 s
    shown = when {
        t < 0.4f -> value
        // Cubic ease-out: k = 0.5 gives e = 0.875. For example, a value of 2000 shows 875 250 at t
        // = 1.5 s.
        t < 2.6f -> { val k = ((t - 0.4f) / 2.2f).coerceIn(0f, 1f); val e = 1f - (1f - k) * (1f - k) * (1f - k); value + (target - value) * e }
        else -> target
    }
    // les titres s'affichent en fondu jusqu'à l'arrivée du poisson
    val goldGlow = Shadow(gold, blurRadius = 28f)
    if (t < reveal + 0.4f) {
        // Fades in over the first 0.4 s and out between 3.2 s and 3.6 s.
        val alpha = (if (t > reveal) (reveal + 0.4f - t) / 0.4f else t / 0.4f).coerceIn(0f, 1f)
        Column(Modifier.padding(horizontal = 20.dp).graphicsLayer { this.alpha = alpha },
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                stringResource(ch.eldalia.R.string.celebrate_congrats),
                style = TextStyle(color = goldLight, fontSize = 32.sp, fontWeight = FontWeight.Bold, shadow = goldGlow, textAlign = TextAlign.Center))
            Text(stringResource(ch.eldalia.R.string.season_fool_worth),
                style = TextStyle(color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center))
            // séparateur des milliers à l'apostrophe : 1'000'000
            Text(
                "%,.0f %s".format(Locale.US, shown, currency).replace(',', '\''),
                modifier = Modifier.graphicsLayer { val bump = if (t > 2.6f) 1f + 0.08f * sin((t - 2.6f) * 12f) else 1f; scaleX = bump; scaleY = bump },
                maxLines = 1,
                style = TextStyle(color = gold, fontSize = 46.sp, fontWeight = FontWeight.ExtraBold, shadow = goldGlow, textAlign = TextAlign.Center))
        }
    }
    // le titre du poisson d'avril apparaît avec un rebond amorti, penché de 6°
    val fool = t - (reveal + 0.3f)
    if (fool > 0f) {
        val alpha = (fool / 0.35f).coerceIn(0f, 1f)
        // Damped wobble: the scale starts at 1.3 and settles to 1.
        val bounce = 1f + 0.3f * kotlin.math.exp(-fool * 4f) * cos(fool * 14f)
        Text(
            stringResource(ch.eldalia.R.string.season_fool),
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .graphicsLayer { this.alpha = alpha; scaleX = alpha * bounce; scaleY = alpha * bounce; rotationZ = -6f },
            style = TextStyle(color = Color(0xFF4FC3F7), fontSize = 54.sp, fontWeight = FontWeight.ExtraBold,
                shadow = Shadow(Color(0xFF0288D1), Offset(0f, 4f), blurRadius = 18f),
                textAlign = TextAlign.Center))
    }
}

/** Poisson d'avril en papier, orienté vers la droite et penché de [tilt] degrés. */
private fun DrawScope.paperFish(c: Offset, s: Float, tilt: Float) {
    withTransform({ rotate(tilt, c) }) {
        val argent = Color(0xFF81D4FA)
        val bord = Color(0xFF0277BD)
        // queue (côté gauche = arrière, puisqu'il file vers la droite)
        val tail = Path().apply {
            moveTo(c.x - 26f * s, c.y); lineTo(c.x - 44f * s, c.y - 14f * s); lineTo(c.x - 44f * s, c.y + 14f * s); close()
        }
        drawPath(tail, argent)
        // corps
        drawOval(argent, Offset(c.x - 30f * s, c.y - 16f * s), Size(62f * s, 32f * s))
        // écailles (trois traits)
        repeat(3) { i ->
            drawLine(bord.copy(alpha = 0.35f), Offset(c.x - 12f * s + i * 12f * s, c.y - 13f * s),
                Offset(c.x - 16f * s + i * 12f * s, c.y + 13f * s), strokeWidth = 1.2f * s)
        }
        // œil
        drawCircle(Color.White, 5f * s, Offset(c.x + 18f * s, c.y - 4f * s))
        drawCircle(Color(0xFF263238), 2.4f * s, Offset(c.x + 19f * s, c.y - 4f * s))
        // sourire
        drawArc(bord, 20f, 120f, false, Offset(c.x + 20f * s, c.y + 1f * s), Size(8f * s, 6f * s), style = Stroke(width = 1.4f * s))
    }
}
