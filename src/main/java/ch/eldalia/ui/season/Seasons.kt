/*
 * Renders seasonal effects in Compose. SeasonOverlay writes the clock, size, density, origin and
 * corner flag into the shared SeasonFx on each recomposition, starts the effect coroutines, and
 * then draws the decor and events, the swapped photos and a per-season tap target. The hidden
 * targets, the yearly gift and the first-set anniversary store "done" markers in the "seasons"
 * prefs, keyed by day or year. Static mode freezes time at 3.2s and leaves the accelerometer off.
 * Small canvas icons and a countdown helper complete the file.
 */
package ch.eldalia.ui.season

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.theme.LocalDarkTheme
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.Duration
import kotlinx.coroutines.delay

/** The season currently shown, or null when none is provided. */
val LocalSeason = compositionLocalOf<Season?> { null }

/**
 * True when animations should stay off: system animator scale 0 ("remove animations")
 * or battery saver. In static mode t stays fixed and the accelerometer isn't used.
 */
private fun staticOnly(ctx: Context): Boolean {
    // If reading the setting throws, the scale falls back to 1, so animations stay on.
    val global = runCatching {
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }.getOrDefault(1f)
    // The safe cast yields null when no PowerManager is available, and then the power-save test is
    // false.
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
    return global == 0f || pm?.isPowerSaveMode == true
}

/** Central prefs file for all "already seen / already done" keys of the seasonal effects. */
internal fun prefs(ctx: Context) = ctx.getSharedPreferences("seasons", Context.MODE_PRIVATE)

// ───────────────────────── Coordinator ─────────────────────────

/**
 * Draws all season effects and stays hit-test transparent (hidden hotspots are the exception).
 */
@Composable
fun SeasonOverlay(
    season: Season,
    route: String?,
    pages: List<String>,
    fx: SeasonFx,
    onMessage: (String) -> Unit,
    onAdvent: () -> Unit,
    preview: Boolean = false,
    onYearGift: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val dark = LocalDarkTheme.current
    // This is true only for a non-null route listed in pages. It gates the hotspots below and is
    // also handed to decor and fx.
    val corner = route != null && route in pages
    // This is evaluated once per season. A battery-saver change is not noticed until the season
    // changes or the overlay leaves composition.
    val static = remember(season) { staticOnly(ctx) }

    // season change → reset the effect state
    if (fx.season != season) fx.reset()
    // These writes run on every recomposition. The comparison above must see the old fx.season
    // before it is overwritten here.
    fx.season = season
    fx.animated = !static

    // Monotonic time base in seconds for all animations. In static mode t stays
    // at 3.2s.
    val t by produceState(initialValue = if (static) 3.2f else 0f, season, static) {
        if (static) return@produceState
        // The first frame timestamp is the zero point. A frame 2_500_000_000 ns later gives t =
        // 2.5f.
        val start = frame()
        while (true) {
            value = (frame() - start) / 1_000_000_000f
            fx.clock = value
            // Updates come about every 40 ms, so roughly 25 per second. produceState cancels this
            // loop when season or static changes.
            delay(40L)
        }
    }

    val statusPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val density = LocalDensity.current
    // The status-bar inset plus 64dp, converted to px. For example, a 24dp inset at density 2.75
    // gives 88 × 2.75 = 242px.
    val barBottom = with(density) { (statusPad + 64.dp).toPx() }
    // Strings are resolved here because stringResource is composable and can't be called in the
    // Canvas draw lambda below.
    val countdownTpl = stringResource(R.string.season_ny_countdown)
    val birthdayText = stringResource(
        R.string.season_brick_birthday_msg, LocalDate.now().year - 1958)
    // This passes resolved strings to decor by key, since decor also runs in draw scope.
    val texts = mapOf("brick_birthday" to birthdayText)
    val foolNews = stringResource(R.string.season_fool_news)

    // Accelerometer → gravity direction
    DisposableEffect(season, static) {
        // The listener is registered only when animating and the device has an accelerometer. A
        // SensorListenerDisposable is returned in every case, because DisposableEffect needs a
        // result.
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = SeasonAccelListener(fx)
        if (!static && sensor != null)
            sm?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        SensorListenerDisposable(sm, listener)
    }

    // the overlay's position in the root, used to translate card anchors
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { fx.origin = it.positionInRoot() }) {
        val w = maxWidth
        val h = maxHeight
        // Two views of one size: the Dp values place the hotspots, and the px values feed fx and
        // the effect coroutines.
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        fx.w = wPx; fx.h = hPx
        fx.dens = density(ctx)
        fx.corner = corner
        fx.barBottom = barBottom

        // Advent farce for the current screen size
        LaunchedEffect(season, static) { adventFarce(season, static, fx, wPx, hPx) }
        // Seasonal events for this season (also in preview)
        LaunchedEffect(season, static) { seasonShow(static, season, preview, fx, wPx, hPx, ctx) }

        // 1) Canvas: background tints, events, particle systems
        Canvas(Modifier.fillMaxSize()) {
            val cards = fx.cards()
            // Autumn passes leaf accumulation and other seasons pass snowAcc(false). snowAcc(true)
            // goes separately in DecorCtx, and times are turned into ages (t minus start).
            val leafPts = if (season == Season.AUTUMN) fx.leafAcc() else fx.snowAcc(false)
            // This is recomputed on every draw and is null outside the last two hours of the year.
            val countdown = newYearCountdown(countdownTpl)
            decor(
                season, t, dark, corner,
                DecorCtx(cards, barBottom, leafPts, countdown, texts,
                         fx.flags.toMap(), fx.snowAcc(true), fx.times.mapValues { t - it.value })
            )
            // The events are copied to a list, so drawing iterates a snapshot.
            drawEvents(fx.events.toList(), t, dark)
        }

        // 1b) Swap: photos drawn over the swapped cards
        SwapPhotos(fx, t)

        // 1c) Gift of the year (Christmas)
        if (season == Season.CHRISTMAS) BigGift(preview, t, onYearGift)

        // 2) Hidden hotspots only on corner pages
        if (corner) when (season) {
            // The !! holds because corner is only true when route is non-null.
            Season.EASTER -> EasterEggs(route!!, pages, w, h, onMessage)
            Season.ADVENT -> AdventBox(w, h, t, onAdvent)
            Season.APRIL_FOOL -> PaperFishOnCard(fx, onMessage)
            Season.LEGO_BIRTHDAY -> CakeCandles(fx, h, onMessage)
            else -> {}
        }
    }
}

/**
 * Density comes from the display metrics, not from LocalDensity.
 */
private fun density(ctx: Context): Float =
    ctx.resources.displayMetrics.density

// ───────────────────────── UI pieces in SeasonOverlay ─────────────────────────

/** Gift of the year — Christmas, Dec 24 or preview. */
@Composable
private fun BigGift(preview: Boolean, t: Float, onOpen: () -> Unit) {
    val ctx = LocalContext.current
    val today = LocalDate.now()
    // The year in the key lets the gift come back each year.
    val key = "big_gift_${today.year}"
    // In preview the state starts as not done and prefs are never read. Remembering by preview
    // resets it when the mode changes.
    val done = remember(preview) {
        mutableStateOf(!preview && prefs(ctx).getBoolean(key, false))
    }
    if (done.value) return
    // The done check comes first. Outside preview, the gift appears only on December 24.
    if (!preview && (today.monthValue != 12 || today.dayOfMonth != 24)) return
    val spec = remember { GiftSpec(0, 40f, 34f, Color(0xFFC62828), Color(0xFFFFC107), 1, 0) }
    val hint = stringResource(R.string.big_gift_hint)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(220.dp)  // large hit area
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    done.value = true
                    // Opening in preview hides the gift for this composition but writes nothing.
                    if (!preview) prefs(ctx).edit().putBoolean(key, true).apply()
                    onOpen()
                },
            contentAlignment = Alignment.Center,
        ) {
            // The scale oscillates between 0.96 and 1.04. A 64dp icon at 3 × 1.04 is about 200dp,
            // which still fits inside the 220dp hit area.
            val bounce = 1f + kotlin.math.sin(t * 3f) * 0.04f
            Canvas(Modifier.size(64.dp).scale(3f * bounce)) {
                giftOfDay(spec, 24, false, t)
            }
            Text(hint, Modifier.align(Alignment.BottomCenter), style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** April Fools: a paper fish glued onto the card; "detaches" on tap. */
@Composable
private fun PaperFishOnCard(fx: SeasonFx, onMessage: (String) -> Unit) {
    // The flag lives in fx.flags in memory; nothing is read from prefs here.
    if (fx.flags["fish_off"] == true) return
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // pick a wide card below the overlay's top once; keep it while it stays anchored
    val target = remember { mutableStateOf<Any?>(null) }
    // Candidates are anchors wider than 120px whose top lies below the overlay's origin.
    val right = fx.anchors.filterValues { it.width > 120f && it.top - fx.origin.y > 0f }
    // A new card is picked when none is chosen yet or the chosen key has left fx.anchors.
    if (target.value == null || target.value !in fx.anchors) {
        val keys = right.keys.toList()
        // An empty candidate list yields null, and the next line then returns. Otherwise
        // sessionSeed selects an index, so seed 7 with 3 candidates picks index 1.
        target.value = keys.ifEmpty { null }?.get(fx.sessionSeed % keys.size)
    }
    // Anchors are in root coordinates; subtracting the origin moves them into overlay coordinates.
    val rect = target.value?.let { fx.anchors[it] }?.translate(-fx.origin) ?: return
    // The fish is 40dp wide, so a 46dp inset leaves 6dp to the card's right edge.
    val x = with(density) { rect.right.toDp() } - 46.dp
    val y = with(density) { rect.top.toDp() } + 6.dp
    Canvas(
        Modifier
            .offset(x, y).size(40.dp, 26.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                fx.flags["fish_off"] = true
                // This is the fish's center: x = right − 46dp + 20dp = right − 26dp, and y = top +
                // 6dp + 13dp = top + 19dp.
                fx.add(FxKind.FISH_FALL, Offset(rect.right - 26f * density.density, rect.top + 19f * density.density))
                onMessage(ctx.getString(R.string.season_fool))
            }
    ) { paperFish() }
}

/** Lego birthday: blow out the cake candles. */
@Composable
private fun CakeCandles(fx: SeasonFx, h: Dp, onMessage: (String) -> Unit) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // The 56×66dp hit box sits in the overlay's bottom-left corner.
    Box(
        Modifier
            .offset(4.dp, h - 66.dp)
            .size(56.dp, 66.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // This blocks repeat taps within the session. The dated prefs key below is written
                // but not read in this function.
                if (fx.flags["candles_out"] == true) return@clickable
                fx.flags["candles_out"] = true
                prefs(ctx).edit().putBoolean("candles_${LocalDate.now()}", true).apply()
                // confetti above the cake
                val cx = 34f * density.density
                // The confetti starts 34dp from the left and 50dp above the overlay's bottom, in
                // px.
                val by = with(density) { h.toPx() } - 50f * density.density
                fx.add(FxKind.CONFETTI, Offset(cx, by))
                onMessage(ctx.getString(R.string.season_candles))
            }
    )
}

/** During a swap event, each card shows the other card's photo. */
@Composable
private fun SwapPhotos(fx: SeasonFx, t: Float) {
    // This finds the newest SWAP event whose elapsed time t − start lies within [0, duration].
    // Otherwise nothing is drawn.
    val ev = fx.events.lastOrNull { it.kind == FxKind.SWAP && t - it.start in 0f..it.duration } ?: return
    val a = ev.card ?: return
    val b = fx.swapOther ?: return
    val (urlA, urlB) = fx.swapUrls
    val density = LocalDensity.current
    // The URLs cross over: card a shows urlB and card b shows urlA, each on a white background
    // sized to the card's rect.
    listOf(a to urlB, b to urlA).forEach { (rect, url) ->
        SetImage(url,
            Modifier.offset(with(density) { rect.left.toDp() }, with(density) { rect.top.toDp() })
                .size(with(density) { rect.width.toDp() }, with(density) { rect.height.toDp() })
                .background(Color.White))
    }
}

// ───────────────────────── Milestones ─────────────────────────

/** Celebrates the anniversary of the first set once per year. */
@Composable
fun Celebration(ownedSets: Int, firstSet: Pair<String, Long>?, onMessage: (String) -> Unit) {
    val ctx = LocalContext.current
    var celebrateAt by remember { mutableStateOf<Long?>(null) }
    // The check reruns when ownedSets or firstSet changes, after a 2.5s wait, and only if at least
    // one set is owned.
    LaunchedEffect(ownedSets, firstSet) {
        if (ownedSets <= 0) return@LaunchedEffect
        delay(2500L)
        val p = prefs(ctx)
        firstSet?.let { (name, createdAt) ->
            val created = Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
            val today = LocalDate.now()
            // This is the calendar-year difference. It counts as full years because month and day
            // must also match, so a set created on February 29 only matches in leap years.
            val years = today.year - created.year
            if (years >= 1 && created.monthValue == today.monthValue &&
                created.dayOfMonth == today.dayOfMonth &&
                p.getInt("first_set_year", 0) < today.year) {
                p.edit().putInt("first_set_year", today.year).apply()
                celebrateAt = System.currentTimeMillis()
                onMessage(ctx.getString(R.string.celebrate_first_set, years, name))
            }
        }
    }
    val start = celebrateAt ?: return
    // el is seconds since celebrateAt, sampled every 30ms until it reaches 4.
    val el by produceState(0f, start) {
        while (value < 4f) { value = (System.currentTimeMillis() - start) / 1000f; delay(30L) }
    }
    // The bursts stop after 4s, while celebrateAt stays set.
    if (el >= 4f) return
    Canvas(Modifier.fillMaxSize()) {
        val burst = FxEvent(FxKind.CONFETTI, 0f, Offset(size.width / 2f, size.height * 0.35f), seed = 7)
        // Alpha stays at 1 until 3.2s, then fades linearly. For example, el = 3.6 gives 0.4 / 0.8
        // = 0.5.
        val alpha = ((4f - el) / 0.8f).coerceIn(0f, 1f)
        // Three bursts use fixed seeds: one at the upper center and two at the left and right
        // halves of the middle.
        drawExtraEvent(burst, el, alpha, false)
        drawExtraEvent(burst.copy(pos = Offset(size.width * 0.25f, size.height * 0.5f), seed = 11), el, alpha, false)
        drawExtraEvent(burst.copy(pos = Offset(size.width * 0.75f, size.height * 0.5f), seed = 13), el, alpha, false)
    }
}

// ───────────────────────── Locally drawn icons ─────────────────────────

@Composable
fun GlassesOnDot(size: Dp) {
    Canvas(Modifier.size(size)) {
        // All coordinates are fractions of the width, including the vertical ones, so the drawing
        // assumes a square canvas.
        val w = this.size.width
        val c = Color(0xFF212121)
        drawRoundRect(c, Offset(w * .02f, w * .30f), Size(w * .42f, w * .32f), CornerRadius(w * .12f))
        drawRoundRect(c, Offset(w * .56f, w * .30f), Size(w * .42f, w * .32f), CornerRadius(w * .12f))
        // This is the bridge joining the two lenses.
        drawLine(c, Offset(w * .40f, w * .38f), Offset(w * .60f, w * .38f), w * .08f)
        // light reflex
        drawCircle(Color.White.copy(alpha = .6f), w * .05f, Offset(w * .14f, w * .38f))
    }
}

@Composable
fun PumpkinDot(size: Dp) {
    Canvas(Modifier.size(size)) { pumpkinIcon() }
}

@Composable
fun HatOnDot(size: Dp) {
    // The hat is centered in the canvas and given the canvas width.
    Canvas(Modifier.size(size)) { santaHat(Offset(this.size.width / 2f, this.size.height / 2f), this.size.width) }
}

// ───────────────────────── Helpers ─────────────────────────

/** Countdown text for the last two hours of the year, otherwise null. */
private fun newYearCountdown(tpl: String): String? {
    val now = LocalDateTime.now()
    // This applies only on December 31 from 22:00 onwards.
    if (now.monthValue != 12 || now.dayOfMonth != 31 || now.hour < 22) return null
    // Seconds until the next midnight. At 22:15:30 this is 6270, which formats as "1:44:30"
    // (6270/3600 = 1, 104 % 60 = 44, 6270 % 60 = 30).
    val s = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).seconds
    return tpl.format(String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60))
}

/** Timestamp of the next frame in nanoseconds. */
private suspend fun frame(): Long = withFrameNanos { it }

// ───────────────────────── Easter: hidden eggs ─────────────────────────

@Composable
private fun EasterEggs(route: String, pages: List<String>, w: Dp, h: Dp, onMessage: (String) -> Unit) {
    val ctx = LocalContext.current
    val today = LocalDate.now()
    // The date in the key gives each day a fresh set of found eggs.
    val key = "eggs_$today"
    val found = remember(key) { mutableStateOf(prefs(ctx).getStringSet(key, emptySet()) ?: emptySet()) }
    // which of today's 3 eggs belong to this page
    val leading = (0 until 3).filter { i -> pages.isNotEmpty() && pages[(today.dayOfYear + i) % pages.size] == route }
    leading.forEach { i ->
        if (i.toString() in found.value) return@forEach
        // The seed depends only on the day and the egg index, so an egg sits in the same spot on
        // every visit that day.
        val rx = rnd(today.dayOfYear * 7 + i, 1); val ry = rnd(today.dayOfYear * 7 + i, 2)
        val x = w * (0.12f + 0.72f * rx); val y = h * (0.22f + 0.58f * ry)
        Canvas(
            Modifier
                .offset(x, y).size(22.dp, 28.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    // This builds a new set, adds the egg index, and stores it, so the count below
                    // reflects all three pages.
                    found.value = found.value + i.toString()
                    prefs(ctx).edit().putStringSet(key, found.value).apply()
                    onMessage(if (found.value.size >= 3) ctx.getString(R.string.season_eggs_all)
                              else ctx.getString(R.string.season_egg_found, found.value.size, 3))
                }
        ) { egg(Offset(size.width / 2f, size.height / 2f), density * .9f, today.dayOfYear * 7 + i) }
    }
}

// ───────────────────────── Advent calendar ─────────────────────────

@Composable
private fun AdventBox(w: Dp, h: Dp, t: Float, onAdvent: () -> Unit) {
    val ctx = LocalContext.current
    val today = LocalDate.now()
    // The spec, and with it the slot, is derived from the date alone.
    val spec = remember(today) { giftSpec(today) }
    // A single key holds the last opened date, so the box reads as closed again on the next day.
    val opened = remember(today) { mutableStateOf(prefs(ctx).getString("advent_opened", "") == today.toString()) }
    // Slot 0 is bottom-left, slot 1 is left at mid-height, and any other value is bottom, 38%
    // across.
    val pos = when (spec.slot) {
        0 -> 6.dp to (h - 70.dp)
        1 -> 6.dp to (h * 0.55f)
        else -> (w * 0.38f) to (h - 70.dp)
    }
    Canvas(
        Modifier
            .offset(pos.first, pos.second).size(64.dp, 64.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Each tap stores today and calls onAdvent again; there is no check for an already
                // opened box.
                opened.value = true
                prefs(ctx).edit().putString("advent_opened", today.toString()).apply()
                onAdvent()
            }
    ) { giftOfDay(spec, today.dayOfMonth, opened.value, t) }
}
