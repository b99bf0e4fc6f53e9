/*
 * Holds the live state for seasonal visual effects: a scene clock set from outside, a list of
 * timed events, per-key timestamps and flags, and card, icon and photo bounds reported by the
 * modifiers at the end. Taps, accelerometer shakes, fast scrolls and the scheduled Advent prank
 * are turned into new events or timestamp marks, depending on `season`. Daily quotas and one-shot
 * flags are stored in SharedPreferences. Tap and shake read `clock`, `season`, `w`, `h`, `dens`,
 * `barBottom` and `origin`, so these must be kept current. Card and photo bounds are stored in
 * root coordinates and shifted by `origin` when read back.
 */
package ch.eldalia.ui.season

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.delay
import kotlin.math.max

/** Live, tap-driven visual effects, rendered natively in Compose. */
class SeasonFx(private val context: Context) {
    /**
     * The getter looks up the private "seasons" preferences again on every access.
     */
    private val prefs get() = context.getSharedPreferences("seasons", Context.MODE_PRIVATE)
    /** Per-session random seed. */
    val sessionSeed = Random(System.nanoTime()).nextInt(1_000_000)
    /** Per-key persisted daily counters (capped easter eggs). */
    private fun quotaKey(name: String) = "q_${name}_${java.time.LocalDate.now()}"
    /**
     * The key includes today's date, so counts start again at 0 each new day. Older keys are left
     * in place.
     */
    fun used(name: String) = prefs.getInt(quotaKey(name), 0)
    /**
     * Checks the count, then increments it. With max 2, the first two calls on a given day return
     * true and the third returns false.
     */
    fun take(name: String, max: Int): Boolean {
        val u = used(name)
        if (u >= max) return false
        prefs.edit().putInt(quotaKey(name), u + 1).apply()
        return true
    }
    /** One-shot persisted flag (true the first time only). */
    fun once(key: String): Boolean {
        // After the first call stores true, every later call for the same key returns false,
        // across sessions too.
        if (prefs.getBoolean(key, false)) return false
        prefs.edit().putBoolean(key, true).apply(); return true
    }
    /** Time-of-day accumulation 0.15..1.0. */
    fun accumulation(): Float {
        val t = java.time.LocalTime.now()
        // At 14:30 this gives (14.5 − 6) / 16 = 0.53. At 05:00 it is negative and is clamped to
        // 0.15, and at 23:00 it is 1.06 and is clamped to 1.
        val frac = (t.hour + t.minute / 60f - 6f) / 16f   // 6h→22h
        return frac.coerceIn(0.15f, 1f)
    }
    val flags = mutableStateMapOf<String, Boolean>()     // candles_out, ...
    var tiltCount by androidx.compose.runtime.mutableIntStateOf(0)   // april-fool counter
    val times = mutableStateMapOf<String, Float>()
    /** Records the current clock for a key. */
    fun mark(key: String) { times[key] = clock }
    /**
     * A key that was never marked reads as infinitely long ago, so any cap that depends on it
     * stays at full accumulation.
     */
    fun since(key: String): Float = times[key]?.let { clock - it } ?: Float.MAX_VALUE
    private val tapLog = HashMap<String, MutableList<Float>>()
    /**
     * Keeps only taps from the last `within` clock units. Taps at 0, 1 and 2 return true and clear
     * the list, so a fourth tap starts a new count. Taps at 0, 3 and 4 return false, because the
     * tap at 0 has been dropped.
     */
    fun multiTap(key: String, n: Int = 3, within: Float = 2.5f): Boolean {
        val l = tapLog.getOrPut(key) { mutableListOf() }
        l.add(clock); l.removeAll { clock - it > within }
        return if (l.size >= n) { l.clear(); true } else false
    }
    /** Snow accumulation limited by the time since the last Christmas shake
     *  and, for cards, since the last fast scroll. */
    fun snowAcc(cards: Boolean): Float = minOf(accumulation(), minOf(since("snow_all"), if (cards) since("snow_cards") else Float.MAX_VALUE) / 900f)
    /**
     * Snow level captured just before a Christmas shake. `seasonIcon` lets a falling cap start
     * from at least this level.
     */
    var capAccAtShake = 0f
    var corner = false
    /**
     * Scene size, density and bar bottom. Tap targets and shake positions are scaled from these
     * values.
     */
    var w = 0f; var h = 0f; var dens = 1f; var barBottom = 0f
    /**
     * Root-space position of the canvas. It is subtracted in `cards()` and `imagesNow()`.
     */
    var origin = Offset.Zero
    /** Leaf accumulation, limited by the time since the last autumn shake. */
    fun leafAcc(): Float = minOf(accumulation(), since("leaves") / 900f)
    /** Card rects in canvas space. */
    fun cards(): List<Rect> = anchors.values.map { it.translate(-origin) }
    // --- shared cross-layer anchor geometry ---
    val anchors = mutableStateMapOf<Any, Rect>()       // card bounds (global)
    /**
     * Each `seasonIcon` takes the next value once, as its stable index. `reset` does not clear it.
     */
    var iconCount = 0
    /**
     * Keyed by a per-modifier identity object, so entries survive recomposition and are removed on
     * dispose.
     */
    val images = mutableStateMapOf<Any, Pair<Rect, String?>>()  // photo bounds (global) + cache key
    /** Photos as canvas-space rects + urls. */
    fun imagesNow(): List<Pair<Rect, String?>> =
        images.values.map { (r, u) -> r.translate(-origin) to u }
    /** Scene clock. */
    var clock = 0f
    /**
     * When null, tap and shake trigger no season-specific effect.
     */
    var season: Season? = null
    /**
     * When false, tap, shake, fastScroll and scheduledFarce all return at once.
     */
    var animated = true

    val events = mutableStateListOf<FxEvent>()

    private val rnd = Random(System.nanoTime())

    /**
     * Expired events are pruned before each insert, so the list only keeps live effects. Each
     * event records `clock` as its start and gets a random seed from 0 to 999.
     */
    fun add(kind: FxKind, pos: Offset, card: Rect? = null, text: String = "", other: Rect? = null, rects: List<Rect> = emptyList()) {
        events.removeAll { clock - it.start > it.duration }
        events.add(FxEvent(kind, clock, pos, card, rnd.nextInt(1000), text, rects))
        if (other != null) swapOther = other
    }

    /** A tap in free scene space (season-dependent reactive effect). */
    fun tap(pos: Offset) {
        if (!animated) return
        val today = java.time.LocalDate.now()
        // Corner Easter eggs, positions scaled by density.
        val u = dens
        // Corner targets are checked in order. A branch that returns consumes the tap, so the
        // season effects below do not also fire. At dens 2, this target is a 60 px radius around
        // (56, h − 52) and needs three taps within 2.5 units.
        if (season == Season.NATIONAL_DAY && corner && near(pos, 28f * u, h - 26f * u, 30f * u) && multiTap("swiss")) {
            SeasonShows.start(ShowKind.NATIONAL)
        }
        if (season == Season.STAR_DAY && corner) {
            // Flee is allowed only when the last "brick_flee" mark is older than the last
            // "brick_walk" mark.
            brickMascotPos(since("brick_walk"), since("brick_flee"), w, h, u)?.let { bp ->
                if (near(pos, bp.x, bp.y - 16f * u, 34f * u) && since("brick_flee") > since("brick_walk")) {
                    mark("brick_flee"); return }
            }
        }
        if (season == Season.STAR_DAY && corner && near(pos, 26f * u, h - 30f * u, 30f * u)) {
            // A missing flag counts as false, so the first tap sets "saber_off" to true.
            flags["saber_off"] = flags["saber_off"] != true
            if (SaberSound.allowed(context)) SaberSound.play()
            return
        }
        if (season == Season.AUTUMN && corner) {
            // An acorn can appear at most once per 12 clock units.
            squirrelPos(clock, w, h, u)?.let { sq ->
                if (near(pos, sq.x, sq.y - 12f * u, 30f * u) && since("acorn") > 12f) {
                    mark("acorn"); add(FxKind.ACORN, Offset(sq.x + 15f * u, sq.y - 13f * u)); return
                }
            }
        }
        if (season == Season.CHRISTMAS && corner && near(pos, 32f * u, h - 34f * u, 34f * u) && multiTap("tree")) {
            mark("garland_party"); return
        }
        if (season == Season.BRICK_BIRTHDAY) {
            val g = giantBrickRect(clock, barBottom, w, u)
            // The burst fires once until `reset` clears the flag. The hit box is enlarged by 10
            // density units.
            if (g != null && flags["brick_burst"] != true && g.inflate(10f * u).contains(pos) && multiTap("giant")) {
                flags["brick_burst"] = true
                add(FxKind.BRICK_BURST, g.center, g); return
            }
        }
        // The 25% roll and the permission check run before `take`, so the daily quota of 3 only
        // counts sounds that actually play.
        if (season == Season.STAR_DAY && rnd.nextFloat() < 0.25f && SaberSound.allowed(context) && take("saber", 3)) {
            SaberSound.play()
        }
        when (season) {
            // One cork per calendar year, and only in January.
            Season.NEW_YEAR -> if (today.monthValue == 1 && once("cork_${today.year}")) add(FxKind.CORK, pos)
            Season.ADVENT -> if (rnd.nextFloat() < 0.12f && take("farce", 2)) add(FxKind.ELF_RUN, pos)
            // Notes are throttled to one per 0.9 clock units.
            Season.SUMMER -> if (clock - lastNotes > 0.9f) { lastNotes = clock; add(FxKind.NOTES, pos) }
            Season.HOLIDAYS -> if (rnd.nextFloat() < 0.3f) add(FxKind.SPLASH, pos)
            else -> {}
        }
    }

    /**
     * Strict Euclidean distance test, so a point exactly on the radius misses.
     */
    private fun near(pos: Offset, x: Float, y: Float, r: Float) =
        (pos - Offset(x, y)).getDistance() < r

    var swapOther: Rect? = null     // second photo for a SWAP event
    /** The two swap photos' cache keys for the current event. */
    var swapUrls: Pair<String?, String?> = null to null

    /**
     * Clears the session state but keeps the anchors, images, persisted quotas, clock, lastSaber,
     * capAccAtShake, tiltCount and swapUrls.
     */
    fun reset() { events.clear(); times.clear(); flags.clear(); tapLog.clear(); lastShake = -100f; lastFast = -100f; lastNotes = 0f; swapOther = null }

    // --- shake: per-season effect, global cooldown ---
    private var lastShake = -100f
    private var lastSaber = -100f
    /** Rate-limited saber sound. */
    fun playSaber() {
        // Has its own 4-unit cooldown, separate from the shake cooldown.
        if (clock - lastSaber > 4f && SaberSound.allowed(context)) {
            lastSaber = clock; SaberSound.play()
        }
    }
    /**
     * Wall-clock times in milliseconds of the accepted acceleration peaks.
     */
    private val peaks = ArrayDeque<Long>()
    private var lastFast = -100f
    fun onAccel(x: Float, y: Float, z: Float) {
        val mag = kotlin.math.sqrt(x * x + y * y + z * z)
        // A magnitude is never negative, so only readings above 20.81 pass this check.
        if (abs(mag - 9.81f) < 11f) return            // ignore gravity-only rest
        val now = System.currentTimeMillis()
        // A peak within 120 ms of the last one is dropped and not recorded, so it does not extend
        // the burst.
        if (peaks.isNotEmpty() && now - peaks.last() < 120) return   // same burst
        peaks.addLast(now)
        // Two peaks 120–600 ms apart, for example at 0 and 300 ms, count as a shake.
        while (peaks.isNotEmpty() && now - peaks.first() > 600) peaks.removeFirst()
        if (peaks.size >= 2) {
            peaks.clear(); shake()
        }
    }

    fun shake() {
        // A single 1.5-unit cooldown applies to all seasons, whether the shake comes from the
        // sensor or a direct call.
        if (!animated || clock - lastShake < 1.5f) return
        lastShake = clock
        val u = dens
        when (season) {
            // Four splashes land inside the middle 70% of the width and 20–80% of the height.
            Season.SUMMER, Season.HOLIDAYS -> repeat(4) {
                add(FxKind.SPLASH, Offset(w * (.15f + rnd.nextFloat() * .7f), h * (.2f + rnd.nextFloat() * .6f)))
            }
            Season.NEW_YEAR -> add(FxKind.BUBBLES, Offset(w / 2f, h))
            Season.HALLOWEEN -> { mark("collapse"); mark("bats_flee") }
            Season.STAR_DAY -> {
                add(FxKind.FLASH, Offset(w * (.2f + rnd.nextFloat() * .6f), barBottom)); playSaber()
            }
            Season.CHRISTMAS -> {
                // Must be read before `mark("snow_all")`. After the mark, `since` is 0 and snowAcc
                // drops to 0, then grows back over 900 units. For example, 450 units later with
                // accumulation 0.8, the level is min(0.8, 0.5) = 0.5.
                capAccAtShake = snowAcc(false)   // pre-shake toppings
                val hb = snowAcc(true)
                // Visible cards plus the scene floor.
                val rs = cards().filter { it.bottom > 0 && it.top < h } +
                    Rect(0f, h - 10f * u, w, h)
                // No falling snow is added when 0.05 or less has built up.
                if (hb > 0.05f) add(FxKind.SNOW_FALL, Offset.Zero, rects = rs)
                mark("snow_all")
            }
            Season.AUTUMN -> {
                // The level is computed before `mark` resets it. It is formatted with Locale.ROOT
                // so the text always uses a '.' decimal point.
                add(FxKind.LEAVES_FLY, Offset.Zero, text = String.format(Locale.ROOT, "%.3f", leafAcc()))
                mark("leaves")
            }
            Season.WINTER -> mark("swirl")
            Season.VALENTINE -> add(FxKind.HEART_BLOOM, Offset(w / 2f, h * 0.45f))
            Season.EASTER -> { add(FxKind.EGGS_FALL, Offset.Zero); mark("rabbit_startle") }
            Season.APRIL_FOOL -> tiltCount++
            Season.LEGO_BIRTHDAY -> { flags["candles_out"] = false; prefs.edit().remove("candles_${java.time.LocalDate.now()}").apply() }   // relight
            else -> {}
        }
    }

    private var lastNotes = 0f

    /** Christmas fast scroll: snow falls from the visible cards. */
    fun fastScroll() {
        // Has a 2-unit cooldown. snowAcc(true) is also capped by the time since the last
        // "snow_cards" mark.
        if (!animated || season != Season.CHRISTMAS || clock - lastFast < 2f) return
        lastFast = clock
        if (snowAcc(true) > 0.05f) add(FxKind.SNOW_FALL, Offset.Zero, rects = cards().filter { it.bottom > 0 && it.top < h })
        mark("snow_cards")
    }

    // --- scheduled Advent prank (daily quota) ---
    fun scheduledFarce(width: Float, height: Float) {
        // Shares the "farce" daily quota of 2 with Advent taps. Filtering below uses `height`, not
        // `h`.
        if (!animated || season != Season.ADVENT || !take("farce", 2)) return
        // Only cards/photos well inside the screen.
        val cs = cards().filter { it.top > 80f && it.bottom < height - 40f && it.width > 40f }
        val imgs = imagesNow().filter { it.second != null && it.first.top > 80f && it.first.bottom < height - 20f }
        // Toilet paper and footprints are always candidates, and every kind in the list is equally
        // likely.
        val kinds = buildList {
            add(FxKind.TOILET_PAPER); add(FxKind.FOOTPRINTS)
            if (cs.isNotEmpty()) { add(FxKind.ELF_HANG); add(FxKind.HAT_ON_CARD) }
            if (imgs.size >= 2) add(FxKind.SWAP)
        }
        val k = kinds[rnd.nextInt(kinds.size)]
        val pos = Offset(width * (0.2f + rnd.nextFloat() * 0.6f), height * (0.3f + rnd.nextFloat() * 0.4f))
        if (k == FxKind.SWAP) {
            // Draws j from size − 1 values and skips past i, so the two indices always differ. For
            // example, with size 3 and i = 1, j = 0 stays 0 and j = 1 becomes 2.
            val i = rnd.nextInt(imgs.size); var j = rnd.nextInt(imgs.size - 1); if (j >= i) j++
            swapUrls = imgs[i].second to imgs[j].second
            add(k, pos, card = imgs[i].first, other = imgs[j].first); return
        }
        // For kinds chosen without any eligible card, the target is null.
        val target = if (cs.isNotEmpty()) cs[rnd.nextInt(cs.size)] else null
        add(k, pos, target)
    }
}

/**
 * Defaults to null, which makes every modifier below return itself unchanged.
 */
val LocalSeasonFx: ProvidableCompositionLocal<SeasonFx?> = compositionLocalOf<SeasonFx?> { null }

/** Ancre de « neige au sol » : bord haut d'une fiche. Aucun effet sans SeasonFx fourni. */
fun Modifier.seasonAnchor(): Modifier = composed {
    val fx = LocalSeasonFx.current ?: return@composed this
    // A per-instance identity object used as this card's key in `anchors`.
    val key = remember { Any() }
    // Scroll très rapide (vitesse du bord au-delà de 2600 dp/s) → fx.fastScroll().
    // Détection au (re)positionnement de la fiche.
    val last = remember { doubleArrayOf(Double.NaN, 0.0) }  // [bord précédent, t précédent]
    // Removes this card's rectangle when the modifier leaves composition or `fx` changes.
    DisposableEffect(fx) { onDispose { fx.anchors.remove(key) } }
    onGloballyPositioned { c ->
        val r = c.boundsInRoot()
        // Current time in seconds.
        val now = System.nanoTime() / 1e9
        if (!last[0].isNaN()) {
            val dt = now - last[1]
            // The 4–100 ms window discards the first sample and stale samples. At dens 3 the
            // threshold is 7800 px/s, so moving 100 px in 10 ms (10000 px/s) triggers fastScroll.
            if (dt in 0.004..0.1 &&
                abs(r.top - last[0]) / dt > fx.dens * 2600f) fx.fastScroll()
        }
        // The edge and time are updated on every callback, whether or not the speed was tested.
        last[0] = r.top.toDouble(); last[1] = now
        fx.anchors[key] = r
    }
}

/** Posé sur une icône, n'a d'effet qu'à Noël (no-op sinon ou hors saison) :
 *  dessine un cap de neige sur l'icône, qui tombe pendant 2 s quand « snow_all » change. */
fun Modifier.seasonIcon(): Modifier = composed {
    val fx = LocalSeasonFx.current ?: return@composed this
    if (LocalSeason.current != Season.CHRISTMAS) return@composed this
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Evaluated only on the first composition, so each icon keeps its index.
    val index = remember { fx.iconCount++ }
    // compteur incrémenté toutes les 20 s
    val tick by produceState(0) { while (true) { delay(20_000L); value++ } }
    // Chute au déclenchement de « snow_all » ; le cap part de la masse relevée avant la chute.
    val shakeMark = fx.times["snow_all"]
    var fallT by remember { mutableFloatStateOf(-1f) }
    val before = remember { floatArrayOf(0f) }
    // Also runs on first composition if a mark already exists.
    LaunchedEffect(shakeMark) {
        if (shakeMark == null) return@LaunchedEffect
        // Counts seconds from the first frame. fallT returns to −1 after 2 s, which switches
        // drawing back to the resting cap.
        val t0 = withFrameNanos { it }
        while (true) {
            val t = (withFrameNanos { it } - t0) / 1e9f
            fallT = t
            if (t > 2f) { fallT = -1f; break }
        }
    }
    this.drawWithContent {
        drawContent()
        // Reading `tick` here makes the draw observe it, so the icon redraws every 20 s.
        if (tick < 0) return@drawWithContent // redessin périodique des flocons
        val t = fallT
        // Falls from the larger of the last resting level and the level captured at the shake.
        if (t >= 0f) snowCapFall(max(before[0], fx.capAccAtShake), dark, index, t)
        else {
            // Refreshed on every resting draw, so a fall starts from the most recent drawn level.
            before[0] = fx.snowAcc(false)  // masse au repos, figée à la chute
            snowCap(before[0], dark, index)
        }
    }
}

/**
 * Registers the photo's root bounds together with its url in `images`, under a per-instance key,
 * on the same pattern as seasonAnchor.
 */
fun Modifier.seasonImage(url: String): Modifier = composed {
    val fx = LocalSeasonFx.current ?: return@composed this
    val key = remember { Any() }
    // Removes the entry when the modifier leaves composition or `fx` changes.
    DisposableEffect(fx) { onDispose { fx.images.remove(key) } }
    onGloballyPositioned { c ->
        fx.images[key] = c.boundsInRoot() to url
    }
}
