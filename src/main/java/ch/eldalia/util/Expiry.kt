package ch.eldalia.util

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Expiration de l'app (90 jours après la date de build), tout hors-ligne.
 *  Repose sur l'heure la plus haute jamais vue, pour qu'un recul de
 *  l'heure ne puisse pas la prolonger. */
object Expiry {
    private const val DAY_MS = 86_400_000L
    const val DAYS = 90L
    const val WARN_DAYS = 14L

    sealed class State {
        object Ok : State()
        data class Warn(val daysLeft: Int) : State()
        object Expired : State()
    }

    fun builtMs(built: String): Long? = runCatching {
        val f = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        // The build string is read as Zurich local time. A bad format gives null, and state then
        // never expires.
        LocalDateTime.parse(built.trim(), f)
            .atZone(ZoneId.of("Europe/Zurich")).toInstant().toEpochMilli()
    }.getOrNull()

    /**
     * 90 × 86,400,000 = 7,776,000,000 ms after the build time.
     */
    fun expiresAt(builtMs: Long): Long = builtMs + DAYS * DAY_MS

    /** Heure retenue : le max(appareil, plus haute vue) — ne recule jamais. */
    fun effectiveNow(deviceNow: Long, maxSeen: Long): Long = maxOf(deviceNow, maxSeen)

    fun state(builtMs: Long?, now: Long): State {
        if (builtMs == null) return State.Ok       // date de build absente ou illisible → pas de garde
        val left = expiresAt(builtMs) - now
        // Expired from the exact expiry instant onward.
        if (left <= 0) return State.Expired
        // Rounds the time left up to whole days. 1 ms left gives Warn(1), and exactly 14 days left
        // gives Warn(14).
        val days = ((left + DAY_MS - 1) / DAY_MS).toInt()
        return if (days <= WARN_DAYS) State.Warn(days) else State.Ok
    }

    /** Lit la date d'un en-tête HTTP "Date:" → epoch ms GMT, null si absent ou illisible. */
    fun httpDateMs(header: String?): Long? = header?.let {
        runCatching {
            ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
        }.getOrNull()
    }
}
