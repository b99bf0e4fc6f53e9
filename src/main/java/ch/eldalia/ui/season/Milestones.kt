package ch.eldalia.ui.season

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import ch.eldalia.R
import kotlinx.coroutines.delay
import kotlin.math.PI

// Couleurs des feux d'artifice, dominées par l'or.
private val gold = Color(0xFFFFC107)
private val goldLight = Color(0xFFFFE082)
private val fireColors = listOf(
    gold, Color(0xFFFF7043), Color(0xFFEC407A), Color(0xFF42A5F5),
    Color(0xFF66BB6A), Color(0xFFAB47BC), Color.White,
)

// Surveille le nombre de sets et déclenche la célébration dès qu'un palier (multiple de 50) est
// franchi (jamais au lancement). [onShowing] signale le début/la fin pour que l'écran
// appelant puisse suspendre son défilement automatique pendant l'affichage.
@Composable
fun MilestoneCelebration(
    count: Int?,
    onShowing: (Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    // A plain array rather than Compose state, so updating the last seen total never triggers
    // recomposition. The value -1 means no count has been seen yet, so the first count is only
    // recorded and never celebrated.
    val lastTotal = remember { IntArray(1) { -1 } } // -1 = encore au lancement (jamais de fête)
    val current = remember { mutableStateOf<Pair<Int, MilestoneLevel>?>(null) }
    val startedAt = remember { mutableStateOf(0L) }

    // Détecte le palier franchi (jamais au 1er calcul) et l'affiche.
    LaunchedEffect(count) {
        val total = count ?: return@LaunchedEffect
        val previous = lastTotal[0]
        lastTotal[0] = total
        // The total is stored before this check, so a drop or an unchanged count still becomes the
        // new baseline.
        if (previous < 0 || total <= previous) return@LaunchedEffect
        // Example: previous 148, total 203 gives milestone 200, shown as BIG. Jumping past several
        // milestones at once shows only the highest. Previous 200, total 210 gives 200 again,
        // which is not above previous, so nothing is shown.
        val milestone = (total / 50) * 50
        if (milestone <= previous || milestone <= 0) return@LaunchedEffect
        val level = when {
            // Every multiple of 500 is also a multiple of 100, so the 500 test has to come first.
            milestone % 500 == 0 -> MilestoneLevel.HUGE
            milestone % 100 == 0 -> MilestoneLevel.BIG
            else -> MilestoneLevel.SMALL
        }
        current.value = milestone to level
        startedAt.value = System.currentTimeMillis()
        onShowing(true)
    }

    // While no milestone is set, nothing below is composed.
    val milestone = current.value?.first ?: return
    val level = current.value!!.second

    // Respect « Supprimer les animations » : pas de feux d'artifice, juste congrats + nombre fixe.
    val noMotion = remember {
        runCatching {
            // A scale of 0 means animations are turned off. If reading the setting fails,
            // animations stay on.
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        }.getOrDefault(false)
    }

    // Temps écoulé depuis le déclenchement (ticker dédié, indépendant du défilement).
    val t by produceState(initialValue = 0f, startedAt.value) {
        while (true) {
            value = (System.currentTimeMillis() - startedAt.value) / 1000f
            if (value > level.seconds) break
            delay(16)
        }
    }
    // Keyed on the Boolean rather than on t, so this runs once when the time limit is crossed, not
    // on every frame.
    LaunchedEffect(t >= level.seconds) {
        if (t >= level.seconds) {
            current.value = null
            onShowing(false)
        }
    }
    // Fondu entrant rapide, fondu sortant à la fin.
    val alpha = minOf((t / 0.4f).coerceIn(0f, 1f), ((level.seconds - t) / 0.6f).coerceIn(0f, 1f))

    // Plein écran, semi-transparent : les défilements voisins restent visibles. Touche pour fermer.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha }
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { current.value = null; onShowing(false) },
        contentAlignment = Alignment.Center,
    ) {
        if (!noMotion) {
            Canvas(Modifier.fillMaxSize()) { drawFireworksShow(t, level, milestone) }
        }
        // Chiffre géant, ajusté à 85 % de la largeur selon son nombre de chiffres.
        val text = String.format("%,d", milestone)
        val digits = milestone.toString().length
        // Treats each digit as about 0.62 em wide. Example: at 360 dp width and a font scale of 1,
        // 3 digits give 306 / 1.86 ≈ 164 sp.
        val heroFit = with(LocalDensity.current) {
            (maxWidth.toPx() * 0.85f / (digits * 0.62f)).toSp()
        }.value
        val fit = heroFit
        val baseSp = when (level) {
            MilestoneLevel.SMALL -> 56f
            MilestoneLevel.BIG -> 72f
            MilestoneLevel.HUGE -> 96f
        }
        // Croît un peu avec le palier, jamais au-delà du rentrage.
        val heroSp = minOf(baseSp + milestone / 25f, fit)
        // Rebond amorti du chiffre qui se dilate puis se stabilise.
        val pulseT = t
        // Held at 1 for the first 0.2 s, then damped. At t = 0.2 the amplitude is 0.25 × e^-0.6 ≈
        // 0.14.
        val pulse = if (noMotion) 1f
        else 1f + 0.25f * kotlin.math.exp(-pulseT * 3f) *
            kotlin.math.cos(pulseT * 14f) * (if (pulseT < 0.2f) 0f else 1f)
        // Apparition du chiffre (zoom doux au départ, stable ensuite).
        val popIn = if (noMotion) 1f else (t / 0.35f).coerceIn(0f, 1f)
        // Lueur dorée autour du texte.
        val glow = Shadow(color = gold.copy(alpha = 0.8f), offset = Offset.Zero, blurRadius = 24f)
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                stringResource(R.string.celebrate_congrats),
                color = goldLight,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                style = TextStyle(shadow = glow),
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer { scaleX = popIn; scaleY = popIn },
            )
            Text(
                text,
                color = gold,
                fontSize = heroSp.sp,
                fontWeight = FontWeight.ExtraBold,
                style = TextStyle(shadow = glow),
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer {
                    scaleX = pulse * popIn; scaleY = pulse * popIn
                },
            )
            Text(
                stringResource(R.string.celebrate_sets),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

private fun DrawScope.drawFireworksShow(t: Float, level: MilestoneLevel, seed: Int) {
    val d = density
    val (count, spacing, skyTop) = when (level) {
        MilestoneLevel.SMALL -> Triple(7, 0.4f, 0.35f)
        MilestoneLevel.BIG -> Triple(20, 0.25f, 0.55f)
        MilestoneLevel.HUGE -> Triple(40, 0.2f, 0.6f)
    }
    for (i in 0 until count) {
        // Les tirs s'enchaînent à période fixe, décalés chacun d'au plus 0,2 s.
        val start = i * spacing + rnd(seed + i, 71) * 0.2f
        val life = 1.8f
        val localT = (t - start) / life
        // Each shot is drawn only during its 1.8 s life.
        if (localT < 0f || localT > 1f) continue
        val x = (0.08f + rnd(seed + i, 73) * 0.84f) * size.width
        val y = (0.08f + rnd(seed + i, 75) * skyTop) * size.height
        val color = fireColors[(i + seed) % fireColors.size]
        val burstR = (60f + 50f * rnd(i, 77)) * d * (if (level == MilestoneLevel.SMALL) 0.8f else 1.1f)
        drawFirework(Offset(x, y), localT, color, burstR, particleCount = 26)
    }
    // Bouquet final de feux dorés pour les paliers HUGE.
    if (level == MilestoneLevel.HUGE && t > 8f) {
        val gt = t - 8f
        repeat(6) { i ->
            val localT = (gt - i * 0.15f) / 1.6f
            if (localT in 0f..1f) {
                drawFirework(
                    Offset(size.width * (0.5f + i) / 6f, size.height * 0.25f), localT,
                    gold, 110f * d, particleCount = 36,
                )
            }
        }
        // Étincelles descendantes dorées.
        repeat(90) { i ->
            val fall = (t - 8f) * (220f + 200f * rnd(i, 85)) * d
            val x = rnd(i, 81) * size.width
            // Wraps over the height plus 40 dp, shifted by 20 dp, so sparks re-enter just above
            // the top and leave just below the bottom.
            val y = (rnd(i, 83) * size.height + fall) % (size.height + 40f * d) - 20f * d
            drawCircle(goldLight.copy(alpha = 0.85f), radius = (1.5f + 2f * rnd(i, 87)) * d, center = Offset(x, y))
        }
    }
}

// Un feu complet : traînée montante puis gerbe de particules qui tombent (gravité).
private fun DrawScope.drawFirework(center: Offset, t: Float, color: Color, radius: Float, particleCount: Int) {
    val d = density
    // Phase de montée (0 → 0.18) : la traînée rejoint le centre depuis le bas.
    if (t < 0.18f) {
        val u = t / 0.18f
        val startY = size.height
        val y = startY - (startY - center.y) * u
        drawLine(color.copy(alpha = 0.7f), Offset(center.x, y + 24f * d), Offset(center.x, y), strokeWidth = 2.5f * d)
        return
    }
    // Maps the remaining 82 % onto 0..1. The ease-out reaches 0.75 of the radius at u = 0.5. The
    // gravity drop grows with u² up to 30 dp.
    val u = (t - 0.18f) / 0.82f
    val ease = 1f - (1f - u) * (1f - u)
    val r = radius * ease
    val alpha = (1f - u).coerceIn(0f, 1f)
    val gravity = 30f * d * (u * u)
    for (i in 0 until particleCount) {
        val angle = (i.toFloat() / particleCount) * 2f * PI.toFloat()
        val dist = r
        val p = Offset(center.x + kotlin.math.cos(angle) * dist, center.y + kotlin.math.sin(angle) * dist + gravity)
        drawLine(
            color.copy(alpha = alpha * 0.5f),
            Offset(center.x + kotlin.math.cos(angle) * dist * 0.75f, center.y + kotlin.math.sin(angle) * dist * 0.75f + gravity * 0.8f),
            p, strokeWidth = 1.5f * d,
        )
        drawCircle(color.copy(alpha = alpha), radius = 2.8f * d, center = p)
        // Every third particle gets a white core.
        if (i % 3 == 0) drawCircle(Color.White.copy(alpha = 0.8f * alpha), radius = 1.4f * d, center = p)
    }
    // The central flash fades out over the first quarter of the burst.
    if (u < 0.25f) {
        drawCircle(Color.White.copy(alpha = (1f - u / 0.25f) * 0.7f), radius = 10f * d, center = center)
    }
}
