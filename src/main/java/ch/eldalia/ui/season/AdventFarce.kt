package ch.eldalia.ui.season

import kotlin.random.Random
import kotlinx.coroutines.delay

internal suspend fun adventFarce(
    season: Season,
    still: Boolean,
    fx: SeasonFx,
    wPx: Float,
    hPx: Float,
) {
    // Advent farce : délai initial court (25–80 s), puis 4–10 min entre deux
    if (season == Season.ADVENT && !still) {
        delay(Random.nextLong(25_000, 80_000))
        // Runs until the calling coroutine is cancelled; each delay is a cancellation point.
        while (true) {
            fx.scheduledFarce(wPx, hPx)
            delay(Random.nextLong(240_000, 600_000))
        }
    }
}
