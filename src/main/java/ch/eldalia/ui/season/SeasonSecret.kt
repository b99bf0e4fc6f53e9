package ch.eldalia.ui.season

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import ch.eldalia.R

import kotlin.collections.ArrayDeque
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Thèmes secrets : déverrouillés par [TAPS] taps rapides (en moins de [WINDOW_MS] ms) ;
 * l'état est mémorisé dans les préférences.
 */
object SeasonSecret {

    private const val TAPS = 15
    private const val WINDOW_MS = 6_000L // "rapides"

    // Chargé une seule fois depuis les préférences.
    private var loaded = false
    fun load(ctx: Context) {
        if (loaded) return
        // Set before reading, so later calls never reload; tap() and hide() keep the state and the
        // preferences in step.
        loaded = true
        unlocked.value = prefs(ctx).getBoolean("unlocked", false)
    }
    private var toast: Toast? = null
    /** Thèmes secrets déverrouillés. */
    val unlocked = mutableStateOf(false)
    /** Déverrouillage tout juste survenu : célébration et défilement vers la carte. */
    val celebrating = mutableStateOf(false)
    val scrollToCard = mutableStateOf(false)

    private val taps = ArrayDeque<Long>()

    fun tap(ctx: Context) {
        load(ctx)
        // Once unlocked, taps are ignored and the queue stops growing.
        if (unlocked.value) return
        val now = System.currentTimeMillis()
        taps.addLast(now)
        // Drops taps older than 6 s, so all 15 taps must fall within one 6-second span.
        while (taps.isNotEmpty() && now - taps.first() > WINDOW_MS) taps.removeFirst()
        val n = taps.size
        when {
            n >= TAPS -> {
                taps.clear()
                toast?.cancel()
                unlocked.value = true
                prefs(ctx).edit().putBoolean("unlocked", true).apply()
                celebrating.value = true
                scrollToCard.value = true
            }
            // From tap 10, a toast shows the taps left (5 at tap 10, 1 at tap 14); the previous
            // toast is cancelled so they do not queue.
            n >= 10 -> {
                toast?.cancel()
                toast = Toast.makeText(ctx, ctx.getString(R.string.secret_more, TAPS - n), Toast.LENGTH_SHORT)
                    .also { it.show() }
            }
        }
    }

    /** Re-cache les thèmes secrets. */
    fun hide(ctx: Context) {
        unlocked.value = false
        prefs(ctx).edit().putBoolean("unlocked", false).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("season_secret", Context.MODE_PRIVATE)
}

// Durée totale de la célébration, en secondes.
private const val EGG_SECONDS = 4.2f

@Composable
fun SeasonEggCelebration() {
  val context = LocalContext.current
  val active by SeasonSecret.celebrating
  // This returns before any remember, so a later celebration starts with a fresh start time and
  // re-reads the animation setting.
  if (!active) return
  // Accessibilité : si les animations système sont désactivées, l'œuf est
  // dessiné figé sur une image fixe.
  val reduceMotion = remember {
    // If the setting cannot be read, full animation is used.
    try {
      Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
      ) == 0f
    } catch (_: Throwable) { false }
  }

  val start = remember { System.currentTimeMillis() }
  val t by produceState(0f) {
    // Temps écoulé en secondes, mis à jour toutes les ~16 ms jusqu'à la fin.
    while (true) {
      value = (System.currentTimeMillis() - start) / 1000f
      // The loop stops only once the value is past EGG_SECONDS, so the last value flips the
      // LaunchedEffect key and close() runs exactly once.
      if (value > EGG_SECONDS) break
      delay(16)
    }
  }
  // Fermeture automatique une fois l'animation terminée.
  LaunchedEffect(t >= EGG_SECONDS) { if (t >= EGG_SECONDS) close() }

  // Fondu d'entrée (0–0,3 s) puis sortie (3,7–4,2 s).
  val a = minOf((t / 0.3f).coerceIn(0f, 1f), ((EGG_SECONDS - t) / 0.5f).coerceIn(0f, 1f))
  val interactionSource = remember { MutableInteractionSource() }
  BoxWithConstraints(
    modifier = Modifier
      .fillMaxSize()
      .graphicsLayer { alpha = a }
      .background(Color.Black.copy(alpha = 0.6f))
      // Un tap n'importe où ferme la célébration, sans effet visuel.
      .clickable(interactionSource = interactionSource, indication = null) { close() },
    contentAlignment = Alignment.Center,
  ) {
    // With reduced motion the egg stays frozen at 2.5 s, which is in the burst phase (0.9 s after
    // the burst), while the fade and auto-close still follow the real clock.
    Canvas(modifier = Modifier.fillMaxSize()) { egg(if (reduceMotion) 2.5f else t) }
    // The text appears between 1.6 and 2.0 s, scaling from 0.8 to 1.0.
    val reveal = ((t - 1.6f) / 0.4f).coerceIn(0f, 1f)
    Column(
      modifier = Modifier.graphicsLayer { alpha = reveal; scaleX = reveal * 0.2f + 0.8f; scaleY = 0.2f * reveal + 0.8f },
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        stringResource(R.string.secret_found),
        style = TextStyle(
          color = Color(0xFFFFE082), // jaune pâle éclairé
          fontSize = 30.sp, fontWeight = FontWeight.Bold,
          shadow = Shadow(color = Color(0xFFFFC107), blurRadius = 20f), textAlign = TextAlign.Center,
        ),
      )
      Text(stringResource(R.string.secret_found_sub),
        style = TextStyle(color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center))
    }
  }
}

private fun close() { SeasonSecret.celebrating.value = false }

// Briques façon LEGO, teintes classiques du jouet.
private val brickColors = listOf(
  Color(0xFFD32F2F), // rouge
  Color(0xFFFFC107), // jaune
  Color(0xFF1976D2), // bleu
  Color(0xFF388E3C), // vert
  Color(0xFFF57C00), // orange
  Color(0xFF7B1FA2), // violet
  Color(0xFFFFFFFF), // blanc
)

/**
 * L'œuf : forme ovoïde remplie de briques colorées qui grossit, tremble,
 * se fissure puis éclate en briques qui retombent à l'écran.
 */
private fun DrawScope.egg(t: Float) {
  val d = density
  val center = Offset(size.width / 2f, size.height * 0.4f)
  val radius = 120f * d
  val eggHeight = 150f * d
  // 0–0,4 s : l'œuf apparaît / grossit ; dès 0,5 s il tremble de plus en plus.
  // 0,9–1,6 s : une fissure en zigzag se trace à travers l'œuf.
  // 1,2–1,6 s : un halo s'intensifie.
  // ensuite : éclatement en briques colorées qui tombent à l'écran.
  if (t < 1.6f) {
    val grow = (t / 0.4f).coerceIn(0f, 1f)
    // The angle is in degrees. The amplitude grows as 6 × (t − 0.5), reaching about 6.6° just
    // before the burst.
    val shake = if (t > 0.5f) sin(((t - 0.5f) * 40f + 30f) * t) * 6f * (t - 0.5f) else 0f
    rotate(shake, center) {
      // The curves reach a half-width of about 0.41 × eggW (0.75 × 0.55). At full size that is
      // about 49.5 dp, so bricks spanning ±radius/2 (±60 dp) cover it before clipping.
      val eggW = radius * grow
      val eggH = eggHeight * grow
      // Corps de l'œuf : ovoïde plein de briques alternées en damier.
      val eggPath = Path().apply {
        moveTo(center.x, center.y - eggH / 2)
        cubicTo(center.x + eggW * 0.55f, center.y - eggH / 2, center.x + eggW * 0.55f, center.y + eggH / 2, center.x, center.y + eggH / 2)
        cubicTo(center.x - eggW * 0.55f, center.y + eggH / 2, center.x - eggW * 0.55f, center.y - eggH / 2, center.x, center.y - eggH / 2)
        close()
      }
      // Remplissage par bandes horizontales sur la taille finale, ajusté à la courbe de l'œuf par le clip.
      clipPath(eggPath) {
        val rows = 9
        // 150 / 9 ≈ 16.7 dp per row. A brick is 1.8 rows wide, with a 1.5 dp gap.
        val rowH = eggHeight / rows
        for (row in 0 until rows) {
          val y = center.y - eggHeight / 2 + row * rowH
          // 0.9 × rowH is half a brick width, since a brick is 1.8 × rowH.
          val offset = if (row % 2 == 0) 0f else rowH * 0.9f // décalage d'une rangée sur l'autre, comme un mur de briques
          var x = center.x - radius / 2 - offset
          var col = 0
          while (x < center.x + radius / 2) {
            val color = brickColors[(row * 3 + col) % (brickColors.size - 1)] // sans le blanc (dernier de la liste)
            drawRect(color, topLeft = Offset(x, y), size = Size(rowH * 1.8f - d * 1.5f, rowH - d * 1.5f))
            // Deux tenons circulaires par brique.
            drawCircle(Color.White.copy(alpha = 0.25f), radius = rowH * 0.18f, center = Offset(x + rowH * 0.45f, y + rowH * 0.30f))
            drawCircle(Color.White.copy(alpha = 0.25f), radius = rowH * 0.18f, center = Offset(x + rowH * 1.30f, y + rowH * 0.30f))
            x += rowH * 1.8f
            col++
          }
        }
      }
      // Contour de l'œuf, trait blanc semi-transparent.
      drawPath(eggPath, Color.White.copy(alpha = 0.6f), style = Stroke(width = 2.5f * d))
      // Fissure en zigzag qui se trace progressivement de gauche à droite.
      val stripeProgress = ((t - 0.9f) / 0.7f).coerceIn(0f, 1f)
      if (stripeProgress > 0f) {
        val stripePath = Path().apply {
          moveTo(center.x - radius * 0.45f, center.y)
          val segments = 8
          for (i in 1..segments) {
            // All eight vertices are always drawn. Progress scales the zigzag's span from 0 to 0.9
            // × radius.
            val x = center.x - radius * 0.45f + radius * 0.9f * i / segments * stripeProgress
            // Odd vertices sit 10 dp below the centre line and even ones 10 dp above.
            val y = center.y + if (i % 2 == 0) -10f * d else 10f * d
            lineTo(x, y)
          }
        }
        drawPath(stripePath, Color.White, style = Stroke(width = 3f * d))
      }
      if (t > 1.2f) {
        // Halo qui s'intensifie juste avant l'éclatement.
        val pre = ((t - 1.2f) / 0.4f).coerceIn(0f, 1f)
        drawCircle(Color(0xFFFFF59D).copy(alpha = pre * 0.5f), radius = radius * 0.7f, center = center)
      }
    }
    // Before 1.6 s only the egg is drawn, never the bricks.
    return
  }
  // Éclat : briques qui tombent à l'écran (rectangle et deux tenons,
  // chaque brique a sa direction, sa vitesse et sa rotation propres).
  val e = t - 1.6f
  // Petit flash central à l'impact (0–0,25 s) avant la dispersion.
  if (e < 0.25f) {
    val flash = 1f - e / 0.25f
    // The flash radius grows from 0.6 × radius to 1.6 × radius over 0.25 s.
    drawCircle(Color.White.copy(alpha = flash * 0.8f), radius = radius * (4f * e + 0.6f), center = center)
  }
  // The bricks stay opaque until e = 1.8 and fade to 0 at e = 2.6, which is t = 4.2, matching
  // EGG_SECONDS.
  val fade = ((2.6f - e) / 0.8f).coerceIn(0f, 1f)
  repeat(70) { i ->
    val ang = (rnd(i, 91) * 2f) * PI.toFloat()
    val speed = (220f + rnd(i, 93) * 520f) * d
    val vx = cos(ang) * speed
    // This drop grows with e². For example, at e = 1 s a brick has fallen an extra 420 dp.
    val gravityOffset = 420f * d * e * e
    val x = center.x + vx * e
    val y = center.y + (sin(ang) * speed * e) + gravityOffset
    // Unlike the egg's fill, the burst cycles through all colours, white included.
    val color = brickColors[i % brickColors.size].copy(alpha = fade)
    val size = (7f + rnd(i, 95) * 9f) * d
    // Even-indexed bricks spin one way and odd-indexed bricks the other.
    val spin = (200f + rnd(i, 97) * 500f) * e * (if (i % 2 == 0) 1 else -1)
    rotate(spin, pivot = Offset(x, y)) {
      // Chaque brique est un petit rectangle avec deux tenons circulaires.
      drawRect(color, topLeft = Offset(x - size, y - size * 0.5f), size = Size(size * 2f, size))
      // The stud centres sit 0.1 × size above the rectangle's top edge, so the studs straddle it.
      drawCircle(color, radius = size * 0.32f, center = Offset(x - size * 0.5f, y - size * 0.6f))
      drawCircle(color, radius = size * 0.32f, center = Offset(x + size * 0.5f, y - size * 0.6f))
    }
  }
}
