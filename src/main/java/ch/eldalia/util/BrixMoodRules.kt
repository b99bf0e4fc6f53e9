package ch.eldalia.util

import ch.eldalia.ui.brix.BrixPose
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Die reine Logik fürs Brix-Mood, ohne Android-Klassen.
 *
 * Entscheidungsreihenfolge in level() (erste passende Regel gewinnt):
 *   1. Nacht → NIGHT        4. Crush → CRUSH              6. gelangweilt (ab PAUSE_DAYS)
 *   2. Fehler → ERROR       5. alles gebaut → ALL_BUILT   7. sonst HELLO
 *   3. heute gebaut → PARTY
 */
object BrixMoodRules {

    /** Vollbild-Stufen, in Rangfolge. PAUSE/SAD/MELT = gelangweilt. */
    enum class Level { NIGHT, ERROR, PARTY, CRUSH, ALL_BUILT, HELLO, CALM, PAUSE, SAD, MELT }

    // — Test-Stunde, wirkt nur bei aktiven TestHooks —
    @Volatile var testHour: Int? = null
    /**
     * Without active TestHooks, or with testHour null, the real hour is used.
     */
    fun hourOr(real: Int) = if (TestHooks.active) testHour ?: real else real

    /** Die Entscheidung. */
    fun level(
        night: Boolean, realError: Boolean, owned: Int, toBuild: Int,
        days: Int?, crush: Boolean, calm: Boolean
    ): Level = when {
        night -> Level.NIGHT
        realError -> Level.ERROR
        // "Today" is the UTC day, because day() uses UTC.
        days == 0 -> Level.PARTY
        crush -> Level.CRUSH
        owned > 0 && toBuild <= 0 -> Level.ALL_BUILT
        // Never built (days null) or owning nothing falls through to HELLO.
        owned > 0 && days != null && days >= PAUSE_DAYS ->
            when {
                // calm wins over the day thresholds, so SAD and MELT never show while calm is set.
                calm -> Level.CALM
                days >= MELT_DAYS -> Level.MELT
                days >= SAD_DAYS -> Level.SAD
                else -> Level.PAUSE
            }
        else -> Level.HELLO
    }

    /** Die Pose fürs Vollbild. */
    fun pose(l: Level) = when (l) {
        Level.NIGHT -> BrixPose.SLEEP
        Level.ERROR -> BrixPose.WORRY
        Level.PARTY -> BrixPose.PARTY
        Level.CRUSH -> BrixPose.LOVE
        Level.ALL_BUILT -> BrixPose.LOVE
        Level.HELLO -> BrixPose.HELLO
        Level.CALM -> BrixPose.NEUTRAL
        Level.PAUSE -> BrixPose.PAUSE
        Level.SAD -> BrixPose.SAD
        Level.MELT -> BrixPose.MELT
    }

    /** Nur die drei gelangweilten Stufen. */
    fun bored(l: Level): Boolean = l == Level.PAUSE || l == Level.SAD || l == Level.MELT

    // — Tage —

    fun day(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

    /** Tage seit dem jüngsten Bauen, 0 = heute. Null = noch nie gebaut. */
    fun daysSinceBuild(buildDates: List<Long>, today: LocalDate): Int? =
        buildDates.maxOrNull()?.let { ChronoUnit.DAYS.between(day(it), today).toInt().coerceAtLeast(0) }

    // Höchstzahl neuer Einträge in den letzten 48 h, die noch als Crush zählt.
    const val CRUSH_MAX_ADDS = 4

    /** Crush: ein Kauf heute oder gestern, oder 1 bis CRUSH_MAX_ADDS neue Einträge
     *  in den letzten 48 Stunden. */
    fun crush(purchaseDates: List<Long>, createdAts: List<Long>, today: LocalDate, now: Long): Boolean {
        val buy = purchaseDates.any {
            // Purchase dates in the future give d < 0 and are ignored.
            val d = ChronoUnit.DAYS.between(day(it), today)
            d in 0..1 // Kauf heute oder gestern
        }
        // 172_800_000 ms = 48 h. Future timestamps give a negative difference and don't count.
        // More than CRUSH_MAX_ADDS adds means no crush from adds.
        val adds = createdAts.count { now - it in 0 until 172_800_000L }
        return buy || adds in 1..CRUSH_MAX_ADDS
    }

    // — Sync-Tipp höchstens alle SYNC_TIP_DAYS Tage —
    const val SYNC_TIP_DAYS = 7
    const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * A lastSync of 0 or less counts as never synced and always allows the tip.
     */
    fun syncTipAllowed(lastSync: Long, now: Long): Boolean =
        lastSync <= 0L || now - lastSync >= SYNC_TIP_DAYS * DAY_MS

    // Schwellen der gelangweilten Stufen in Tagen.
    const val PAUSE_DAYS = 3
    const val SAD_DAYS = 7
    const val MELT_DAYS = 21
    // Ruhezeit in Tagen.
    const val QUIET_DAYS = 7

    fun quietUntil(now: Long): Long = now + QUIET_DAYS * DAY_MS
    /**
     * Rounds up: 1 ms left gives 1 day, exactly 7 × DAY_MS gives 7.
     */
    fun quietDaysLeft(until: Long, now: Long): Int =
        if (until <= now) 0 else ((until - now + DAY_MS - 1) / DAY_MS).toInt()
}
