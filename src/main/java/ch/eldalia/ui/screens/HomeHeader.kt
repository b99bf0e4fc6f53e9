/*
 * Builds the top of the home screen and the collection value card in Compose. HomeHeader takes the
 * Library and the view model's service statuses and derives the set counts, a greeting and a mood
 * level. The mood level sets the Brix mascot's pose and speech bubble. The header then shows three
 * stat bricks and a foldable row of the next sets to build. Two SharedPreferences files keep state
 * beyond composition: "brix" stores the quiet-until time set by tapping a bored Brix, and
 * "collection" stores whether the next-sets row is open. ValueCard, reliefBox, StatBrick and
 * Sparkline draw the value card and the offset shadows under cards and bricks.
 */
package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.eldalia.ui.components.SetImage
import ch.eldalia.util.UpdateRules
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.BuildInfo
import ch.eldalia.R
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.PriceMask
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.StatusRules
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixCostume
import ch.eldalia.ui.brix.BrixLogic
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.ui.theme.BrikoPalette
import ch.eldalia.ui.theme.LocalBrikoExtra
import ch.eldalia.ui.theme.LocalDarkTheme
import ch.eldalia.util.BrixMoodRules
import ch.eldalia.util.testMark
import ch.eldalia.work.BrixWidgets
import java.time.LocalDateTime
import kotlinx.coroutines.delay

/** Partie HEADER de l'accueil : salut de Brix, stats et prochains Lego à construire
 *  (repli mémorisé). */
@Composable
fun HomeHeader(
    vm: MainViewModel,
    library: Library,
    onOpenSet: (String) -> Unit,
    onSeeAllToBuild: () -> Unit,
    onRoulette: () -> Unit,
    onOpenSync: () -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    val t = library.settings
    val owned = library.owned
    // A set counts as built only with status "BUILT", while toBuild counts both "SEALED" and
    // "BOXED", so the two figures need not add up to owned.size.
    val built = owned.count { it.buildStatus == "BUILT" }
    val toBuild = owned.count { it.buildStatus == "SEALED" || it.buildStatus == "BOXED" }
    // Only SEALED sets are offered to nextToBuild, so BOXED sets raise toBuild but never appear in
    // the row, and next.size can be smaller than toBuild. Each entry is dated by purchaseDate,
    // falling back to createdAt. Keyed on library, so the list is rebuilt only when a new Library
    // instance arrives.
    val next = remember(library) {
        HomeLogic.nextToBuild(
            owned.filter { it.buildStatus == "SEALED" }
                .map { HomeLogic.Waiting(it.setNum, it.purchaseDate ?: it.createdAt) }
        )
    }
    // The clock is read on every recomposition, so the greeting and mood follow the time only when
    // something else triggers a recomposition.
    val now = LocalDateTime.now()
    val name = BrixLogic.cleanName(t.firstName)
    val hour = BrixMoodRules.hourOr(now.hour)
    // Each greeting has a variant without a name, used when cleanName leaves the first name blank.
    val title = when (HomeLogic.greeting(hour)) {
        HomeLogic.Greeting.MORNING ->
            if (name.isBlank()) stringResource(R.string.home_hello_morning_noname)
            else stringResource(R.string.home_hello_morning, name)
        HomeLogic.Greeting.DAY ->
            if (name.isBlank()) stringResource(R.string.home_hello_day_noname)
            else stringResource(R.string.home_hello_day, name)
        HomeLogic.Greeting.EVENING ->
            if (name.isBlank()) stringResource(R.string.home_hello_evening_noname)
            else stringResource(R.string.home_hello_evening, name)
    }

    // Humeur de Brix : elle décide de la réplique et de l'expression.
    val ctx = LocalContext.current
    val services by vm.services.collectAsStateWithLifecycle()
    // Remembered so the preferences handle is fetched once per composition rather than on every
    // recomposition.
    val brixPrefs = remember { ctx.getSharedPreferences("brix", Context.MODE_PRIVATE) }
    // Starts from the saved timestamp, or 0L when none was saved. It is held as state so that the
    // tap handler's new value recomputes quietLeft and the mood at once.
    var quietUntil by remember { mutableStateOf(brixPrefs.getLong("quiet_until", 0L)) }
    // Only the tap handler sets this. Once it is true, the bubble shows the tapped line instead of
    // the mood line.
    var justTapped by remember { mutableStateOf(false) }
    val nowMs = System.currentTimeMillis()
    val date = now.toLocalDate()
    // Dérivations d'humeur, recalculées seulement quand `library` change.
    val days = remember(library) {
        // Only sets with a build date take part, and the result may be null, which the SAD line
        // later replaces with 7.
        BrixMoodRules.daysSinceBuild(owned.mapNotNull { it.buildDate }, date)
    }
    val crush = remember(library) {
        BrixMoodRules.crush(
            owned.mapNotNull { it.purchaseDate },
            owned.map { it.createdAt },
            date, nowMs,
        )
    }
    // Computed on each recomposition from nowMs and the stored quietUntil, so the countdown
    // shrinks as days pass without any write.
    val quietLeft = BrixMoodRules.quietDaysLeft(quietUntil, nowMs)
    // Remembered with no key, so a change to the widget calm setting shows here only after the
    // header leaves and re-enters composition.
    val calmMode = remember { BrixWidgets.calm(ctx) }
    val sleepy = BrixLogic.sleepyHour(hour)
    val hasDeviceSync = t.hasDeviceSync
    // With no status yet for SYNC_FILE, the health counts as unknown.
    val status = services[Service.SYNC_FILE]
    // With no device sync, or with health unknown, StatusRules decides whether this counts as an
    // error. The result feeds the ERROR level, which also makes the bubble open the sync screen.
    val realError = StatusRules.realSyncError(hasDeviceSync, status?.health ?: Health.UNKNOWN)
    // Calm is forced either by the widget calm mode or by a quiet period still running after a
    // bored tap.
    val level = BrixMoodRules.level(
        night = sleepy,
        realError = realError,
        owned = owned.size,
        toBuild = toBuild,
        days = days,
        crush = crush,
        calm = calmMode || quietLeft > 0,
    )
    val bubble = if (justTapped) stringResource(R.string.home_lv_tapped)
    else {
        // The when covers every Level constant, so no else branch is given.
        @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
        when (level) {
            BrixMoodRules.Level.NIGHT -> stringResource(R.string.home_lv_night)
            BrixMoodRules.Level.ERROR -> stringResource(R.string.home_lv_error)
            BrixMoodRules.Level.PARTY -> stringResource(R.string.home_lv_party)
            BrixMoodRules.Level.CRUSH -> stringResource(R.string.home_lv_crush)
            BrixMoodRules.Level.ALL_BUILT -> if (name.isBlank()) stringResource(R.string.home_lv_all_noname)
                else stringResource(R.string.home_lv_all, name)
            BrixMoodRules.Level.HELLO ->
                if (toBuild <= 0) stringResource(R.string.home_mood_idle)
                else if (toBuild == 1) stringResource(R.string.home_mood_build_one)
                else stringResource(R.string.home_mood_build, toBuild)
            // A running quiet countdown takes precedence over the name. For example, quietLeft 3
            // gives the plural quiet line with 3, 1 gives the singular line, and 0 falls through
            // to the calm line with or without the name.
            BrixMoodRules.Level.CALM -> when {
                quietLeft == 1 -> stringResource(R.string.home_lv_quiet_one)
                quietLeft > 1 -> stringResource(R.string.home_lv_quiet, quietLeft)
                name.isBlank() -> stringResource(R.string.home_lv_calm_noname)
                else -> stringResource(R.string.home_lv_calm, name)
            }
            // PAUSE reuses the same string as HELLO with exactly one set to build.
            BrixMoodRules.Level.PAUSE -> stringResource(R.string.home_mood_build_one)
            // When no build date exists, days is null and the line shows 7.
            BrixMoodRules.Level.SAD -> stringResource(R.string.home_lv_sad, days ?: 7)
            BrixMoodRules.Level.MELT -> stringResource(R.string.home_lv_melt)
        }
    }
    // Ombre de contour sur les cartes / bulle Brix.
    val relief = LocalBrikoExtra.current.relief

    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 1) Salut Brix (réagit aux taps)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Réaction passagère de Brix au tap, qui remplace un moment son expression d'humeur.
            var reaction by remember { mutableStateOf<BrixPose?>(null) }
            // Acts as the key of the effect below. Each tap stores the current milliseconds, which
            // restarts the effect and cancels the pending reset. Two taps in the same millisecond
            // leave the key unchanged, so the timer is not restarted.
            var reactionAt by remember { mutableStateOf(0L) }
            // Plain remembered list, not state: it is mutated in place and passed to tapReaction
            // as the tap history.
            val taps = remember { ArrayList<Long>() }
            LaunchedEffect(reactionAt) {
                // With no reaction there is nothing to expire.
                reaction ?: return@LaunchedEffect
                // Il boude plus longtemps qu'il ne réagit.
                delay(if (reaction == BrixPose.POUT) 10_000L else 1_800L)
                reaction = null
            }
            // A live tap reaction overrides the pose derived from the mood level.
            val pose = reaction ?: BrixMoodRules.pose(level)
            val interaction = remember { MutableInteractionSource() }
            // Order matters here. The tap is recorded before tapReaction reads the history, and a
            // pout empties the history so counting starts over. A bored level then overrides any
            // reaction with LOVE, starts the quiet period and persists it. reactionAt is set last
            // so the restarted effect sees the final reaction.
            val onTap: () -> Unit = {
                val now = System.currentTimeMillis()
                taps += now
                reaction = BrixLogic.tapReaction(taps, now, sleepy)
                if (reaction == BrixPose.POUT) taps.clear() // il boude
                if (BrixMoodRules.bored(level)) {
                    reaction = BrixPose.LOVE
                    quietUntil = BrixMoodRules.quietUntil(now)
                    // apply() writes in the background. The in-memory state above already holds
                    // the new value for this composition.
                    brixPrefs.edit().putLong("quiet_until", quietUntil).apply()
                    BrixWidgets.request(ctx)
                    justTapped = true
                }
                reactionAt = now
            }
            // indication = null removes the press ripple. The test tag carries the current pose
            // name, so it changes with each reaction.
            val brixModifier = Modifier.clickable(interactionSource = interaction,
                indication = null, onClick = onTap)
                .testMark("brix_${pose.name}")
            // Only the sleeping pose gets the pillow costume.
            if (pose == BrixPose.SLEEP) {
                Brix(pose, brixModifier, 64.dp, BrixCostume.PILLOW)
            } else {
                Brix(pose, brixModifier, 64.dp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                Text(bubble, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .then(
                            if (level == BrixMoodRules.Level.ERROR) {
                                // The bubble is clickable only at the ERROR level. onOpenSync
                                // defaults to a no-op.
                                Modifier.clickable(onClick = onOpenSync)
                            } else Modifier
                        )
                        .reliefBox(relief, RoundedCornerShape(4.dp, 16.dp, 16.dp, 16.dp))
                        .background(cs.surfaceContainerHighest,
                            RoundedCornerShape(4.dp, 16.dp, 16.dp, 16.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
        // 3) Statistiques — briques PLEINES sur la vibe de l'accent (valeur + libellé
        // contrastés), ombrées comme les pièces.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The three bricks share the width equally, each pairing a theme color with its
            // matching on-color for contrast.
            StatBrick(owned.size.toString(), stringResource(R.string.home_sets),
                cs.primary, cs.onPrimary, Modifier.weight(1f))
            StatBrick(built.toString(), stringResource(R.string.home_built),
                cs.secondary, cs.onSecondary, Modifier.weight(1f))
            StatBrick(toBuild.toString(), stringResource(R.string.home_tobuild),
                cs.tertiary, cs.onTertiary, Modifier.weight(1f))
        }

        // 4) Prochains Lego à construire — REPLIABLE (l'état plié/déplié est mémorisé).
        if (next.isNotEmpty()) {
            // Read only when there is at least one set to show. The default of false means the row
            // starts folded until the user opens it.
            val prefs = remember { ctx.getSharedPreferences("collection", android.content.Context.MODE_PRIVATE) }
            var nextOpen by remember { mutableStateOf(prefs.getBoolean("next_open", false)) }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClickLabel = stringResource(
                        if (nextOpen) R.string.home_next_fold else R.string.home_next_unfold,
                    )) {
                        // The toggle is written straight back so the folded or open state survives
                        // restarts.
                        nextOpen = !nextOpen
                        prefs.edit().putBoolean("next_open", nextOpen).apply()
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the section label with the number of sealed sets waiting, which may differ
                // from the toBuild stat.
                Text(
                    stringResource(
                        R.string.home_next_count, stringResource(R.string.home_next), next.size,
                    ),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                )
                // Roulette
                TextButton(onClick = onRoulette) { Text(stringResource(R.string.home_pick_for_me)) }
                // Chevron replié/ouvert.
                Icon(
                    if (nextOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                )
            }
            // The see-all button and the thumbnails exist only while the row is open.
            if (nextOpen) {
                // Tout voir
                TextButton(onClick = onSeeAllToBuild, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.home_see_all))
                }

                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Items are keyed by set number, and LazyRow requires keys to be unique, so
                    // next must not list a set number twice.
                    items(next, key = { it }) { setNum ->
                        val meta = library.sets[setNum]
                        Column(
                            modifier = Modifier.reliefBox(relief, RoundedCornerShape(22.dp))
                                .width(84.dp).clip(RoundedCornerShape(22.dp))
                                .clickable { onOpenSet(setNum) }
                                .background(cs.surfaceContainerHighest, RoundedCornerShape(22.dp))
                                .padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // meta is null when the set number is missing from library.sets. The
                            // thumbnail then gets a null url and the label falls back to the raw
                            // set number.
                            SetThumb(meta?.image, size = 72.dp, cornerRadius = 18.dp,
                                modifier = Modifier.padding(top = 4.dp))
                            Text(meta?.name ?: setNum, style = MaterialTheme.typography.labelSmall,
                                maxLines = 2, modifier = Modifier.padding(horizontal = 6.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Carte « valeur » du Home : combien valent mes Lego, et comment ça évolue.
 */
@Composable
fun ValueCard(value: String, weekly: List<Double>) {
    val cs = MaterialTheme.colorScheme
    val relief = LocalBrikoExtra.current.relief
    val dark = LocalDarkTheme.current
    // Null when HomeLogic cannot derive a change from the readings, in which case no change line
    // is shown.
    val change = HomeLogic.monthChange(weekly)
    val hidden = PriceMask.hidden
    Card(
        modifier = Modifier.fillMaxWidth().reliefBox(relief, RoundedCornerShape(22.dp)),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = cs.surfaceContainerHighest),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.home_value), color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Text(value, style = MaterialTheme.typography.headlineMedium)
                // Variation masquée avec les prix.
                if (change != null && !hidden) {
                    // A negative change is drawn in the error color. Zero and positive changes use
                    // primary in dark theme and the deep orange otherwise.
                    Text(
                        stringResource(R.string.home_change, HomeLogic.changeText(change)),
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = if (change < 0.0) cs.error
                        else if (dark) cs.primary else BrikoPalette.OrangeDeep,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // Needs at least two readings, since Sparkline divides the width by size - 1 and calls
            // min and max. Only the last 12 readings are drawn.
            if (weekly.size >= 2 && !hidden) {
                Sparkline(weekly.takeLast(12), cs.primary)
            }
        }
    }
}

/** Ombre de même contour posée SOUS un élément (effet « pièce posée », comme les briques Lego) :
 * un aplat `color` au contour exact du `shape`, légèrement décalé. Utilisée pour les cartes et
 * les stat-bricks. */
fun Modifier.reliefBox(color: Color, shape: Shape): Modifier = this
    .padding(bottom = 4.dp)
    .drawBehind {
        // The outline is built for the area inside the bottom padding, that is, the element's own
        // shape.
        val outline = shape.createOutline(size, layoutDirection, this)
        val mm = 4.dp.toPx()
        // Shifting the copy down by 4 dp places it in the 4 dp bottom padding reserved above, so
        // it shows as a ledge under the element.
        translate(top = mm) { drawOutline(outline, color) }
    }

/** Une « brique Lego » de stat : fond plein (vibe de l'accent) + chiffre/libellé contrastés +
 * ombre marquée dessous (la tranche de la brique en relief). */
@Composable
private fun StatBrick(value: String, label: String, bg: Color, fg: Color, modifier: Modifier) {
    // The shadow is the brick color blended 28 % toward black, so every brick gets a darker edge
    // of its own hue.
    val shadowColor = lerp(bg, Color.Black, 0.28f)
    Column(
        modifier = modifier
            .reliefBox(shadowColor, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(value, style = MaterialTheme.typography.titleLarge, color = fg)
        Text(label, style = MaterialTheme.typography.labelMedium, color = fg)
    }
}

/** Petite courbe d'évolution (les relevés hebdo convertis en une ligne), avec un aplat léger
 * dessous et un point au dernier relevé. */
@Composable
private fun Sparkline(values: List<Double>, color: Color) {
    Canvas(Modifier.fillMaxWidth().height(44.dp)) {
        // min and max throw on an empty list. ValueCard only calls this with two or more values.
        val min = values.min()
        // A flat series has span 0, which is replaced by 1.0. For example, [10, 10] puts every
        // point at the bottom line instead of dividing by zero.
        val span = (values.max() - min).let { if (it > 0) it else 1.0 }
        // The first reading sits at x = 0 and the last at the full width.
        val stepX = size.width / (values.size - 1)
        // Maps the minimum to 4 dp above the bottom and the maximum to 4 dp below the top. At 44
        // dp high, min lands at 40 dp and max at 4 dp.
        fun y(v: Double) = size.height - 4.dp.toPx() -
            ((v - min) / span * (size.height - 8.dp.toPx())).toFloat()
        val line = Path()
        values.forEachIndexed { i, v -> if (i == 0) line.moveTo(0f, y(v)) else line.lineTo(stepX * i, y(v)) }
        // The fill follows the line, then drops to the bottom-right and bottom-left corners and
        // closes, shading the area under the curve.
        val area = Path().apply {
            addPath(line); lineTo(size.width, size.height); lineTo(0f, size.height); close()
        }
        drawPath(area, color.copy(alpha = 0.14f))
        drawPath(line, color, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
        // The dot marks the last reading at the right edge.
        drawCircle(color, radius = 4.dp.toPx(), center = Offset(size.width, y(values.last())))
    }
}

/** Vignette carrée d'un set, coins arrondis. */
@Composable
fun SetThumb(url: String?, size: Dp, cornerRadius: Dp, modifier: Modifier = Modifier) {
    SetImage(url, modifier.size(size).clip(RoundedCornerShape(cornerRadius)))
}

/** Pied de l'accueil : le lot de la build installée, s'il est connu. */
@Composable
fun HomeVersion() {
    // Nothing is shown when UpdateRules rejects the current build lot.
    if (!UpdateRules.showHomeVersion(BuildInfo.LOT)) return
    Text(stringResource(R.string.home_version, BuildInfo.LOT), style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
}
