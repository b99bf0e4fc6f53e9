package ch.eldalia.ui.season

import android.content.Context
import androidx.compose.ui.geometry.Offset
import java.time.LocalDate
import java.time.LocalTime
import kotlin.random.Random
import kotlinx.coroutines.delay

internal suspend fun seasonShow(
    still: Boolean,
    season: Season,
    preview: Boolean,
    fx: SeasonFx,
    wPx: Float,
    hPx: Float,
    ctx: Context,
) {
    if (still) return
    when (season) {
        // Show une fois par jour (après ~1,5 s, 8 s de show)
        Season.APRIL_FOOL -> {
            delay(1500)
            // The key carries today's date, so each day gets a fresh key; preview skips it only
            // when allowed.
            if ((preview && SeasonShows.previewAllowed()) || fx.once("fool_${LocalDate.now()}")) SeasonShows.start(ShowKind.APRIL)
        }
        // Show fin de soirée (≥ 21h) en l'honneur du 1er août (12,5 s)
        Season.NATIONAL_DAY -> {
            delay(1500)
            // The hour is checked before once, so an earlier call leaves the day's key unused.
            if ((preview && SeasonShows.previewAllowed()) || (LocalTime.now().hour >= 21 && fx.once("aug1_show_${LocalDate.now()}"))) {
                SeasonShows.start(ShowKind.NATIONAL)
            }
        }
        // Star Day : passage de la brique, puis retours toutes les 30–60 s
        Season.STAR_DAY -> {
            delay(Random.nextLong(4_000, 9_000))
            // Waits out the 6.2 s walk before the saber check or the next mark.
            fx.mark("brick_walk"); delay(6_200) // apparition → disparition
            while (true) {
                // Sabre selon l'écart entre fuite et passage
                if (fx.since("brick_flee") > fx.since("brick_walk")) fx.playSaber()
                delay(Random.nextLong(30_000, 60_000))
                fx.mark("brick_walk"); delay(6_200)
            }
        }
        // Holidays : éclaboussure toutes les 18–40 s
        Season.HOLIDAYS -> {
            delay(Random.nextLong(18_000, 40_000))
            while (true) {
                // The splash lands within 15–85 % of width and 25–75 % of height, clear of the
                // edges.
                fx.add(FxKind.SPLASH, Offset(wPx * (0.15f + Random.nextFloat() * 0.7f), hPx * (0.25f + Random.nextFloat() * 0.5f)))
                delay(Random.nextLong(18_000, 40_000))
            }
        }
        // LEGO Birthday : bougies déjà soufflées aujourd'hui
        Season.LEGO_BIRTHDAY -> { if (prefs(ctx).getBoolean("candles_${LocalDate.now()}", false)) fx.flags["candles_out"] = true }
        else -> {}
    }
}
