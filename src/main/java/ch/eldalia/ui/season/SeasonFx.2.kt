package ch.eldalia.ui.season

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.max

val LocalSeasonFx: ProvidableCompositionLocal<SeasonFx?> = compositionLocalOf<SeasonFx?> { null }

/** Ancre de « neige au sol » : bord haut d'une fiche. Aucun effet sans SeasonFx fourni. */
fun Modifier.seasonAnchor(): Modifier = composed {
    val fx = LocalSeasonFx.current ?: return@composed this
    val key = remember { Any() }
    // Scroll très rapide (vitesse du bord au-delà de 2600 dp/s) → fx.fastScroll().
    // Détection au (re)positionnement de la fiche.
    val last = remember { floatArrayOf(Float.NaN, 0f) }  // [bord précédent, t précédent]
    // Removing by the remembered key keeps a departed card's bounds out of anchors.
    DisposableEffect(fx) { onDispose { fx.anchors.remove(key) } }
    onGloballyPositioned { c ->
        val r = c.boundsInRoot()
        val now = System.nanoTime() / 1e9f
        if (!last[0].isNaN()) {
            val dt = now - last[1]
            // Samples under 4 ms apart would inflate the speed, and samples over 100 ms apart are
            // stale, so both are skipped. With dens 3 the threshold is 7800 px/s, so a 16 ms frame
            // trips it past about 125 px.
            if (dt in 0.004f..0.1f &&
                abs(r.top - last[0]) / dt > fx.dens * 2600f) fx.fastScroll()
        }
        last[0] = r.top; last[1] = now
        fx.anchors[key] = r
    }
}

/** Posé sur une icône, n'a d'effet qu'à Noël (no-op sinon ou hors saison) :
 *  dessine un cap de neige sur l'icône, qui tombe pendant 2 s quand « snow_all » change. */
fun Modifier.seasonIcon(): Modifier = composed {
    val fx = LocalSeasonFx.current ?: return@composed this
    if (LocalSeason.current != Season.CHRISTMAS) return@composed this
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Taken once per icon, so its index stays fixed across recompositions.
    val index = remember { fx.iconCount++ }
    // compteur incrémenté toutes les 20 s
    val tick by produceState(0) { while (true) { delay(20_000L); value++ } }
    // Chute au déclenchement de « snow_all » ; le cap part de la masse relevée avant la chute.
    val shakeMark = fx.times["snow_all"]
    var fallT by remember { mutableFloatStateOf(-1f) }
    val before = remember { floatArrayOf(0f) }
    // A new shakeMark cancels any running fall and restarts it at t = 0; fallT stays -1 while at
    // rest.
    LaunchedEffect(shakeMark) {
        if (shakeMark == null) return@LaunchedEffect
        val t0 = withFrameNanos { it }
        while (true) {
            val t = (withFrameNanos { it } - t0) / 1e9f
            fallT = t
            if (t > 2f) { fallT = -1f; break }
        }
    }
    this.drawWithContent {
        drawContent()
        // tick never goes below 0; reading it here makes each increment redraw.
        if (tick < 0) return@drawWithContent // redessin périodique des flocons
        val t = fallT
        if (t >= 0f) snowCapFall(this, max(before[0], fx.capAccAtShake), dark, index, t)
        else {
            // Updated only at rest, so during a fall this holds the mass measured just before it.
            before[0] = fx.snowAcc(false)  // masse au repos, figée à la chute
            snowCap(this, before[0], dark, index)
        }
    }
}

fun Modifier.seasonImage(url: String): Modifier = composed {
    val fx = LocalSeasonFx.current ?: return@composed this
    val key = remember { Any() }
    DisposableEffect(fx) { onDispose { fx.images.remove(key) } }
    onGloballyPositioned { c ->
        fx.images[key] = c.boundsInRoot() to url
    }
}
