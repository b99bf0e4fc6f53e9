package ch.eldalia.data.repo

import android.content.Context
import java.time.LocalDate
import java.time.ZoneOffset

/** Selbst geführtes Quoten-Budget für automatische BE-Calls.
 *  Tägliches Limit (UTC-Tag); die vom Server gemeldete Restquote hat Vorrang vor der lokalen Schätzung. */
class BeQuota(context: Context) {
    private val prefs = context.getSharedPreferences("be_quota", Context.MODE_PRIVATE)

    private fun day(): String = LocalDate.now(ZoneOffset.UTC).toString()
    private fun rollDay() {
        // The day key is the ISO date in UTC. When it changes, the auto count resets to 0 and the
        // server value becomes unknown (-1).
        val d = day(); if (prefs.getString("day", "") != d)
            prefs.edit().putString("day", d).putInt("auto", 0).putInt("server_left", -1).apply()
    }

    fun lastFetch(setNum: String): Long = prefs.getLong("f_$setNum", 0L)
    fun markFetched(setNum: String, time: Long = System.currentTimeMillis()) =
        prefs.edit().putLong("f_$setNum", time).apply()

    /** Zeit des letzten Aktiv-Scans (Sammlung) pro Set — für das erhöhte Stale-Intervall. */
    fun lastCollection(setNum: String): Long = prefs.getLong("c_$setNum", 0L)
    fun markCollection(setNum: String, time: Long = System.currentTimeMillis()) =
        prefs.edit().putLong("c_$setNum", time).apply()

    /** Stale-Intervall: innerhalb von MIN_AGE_MS nach einem Sammlungs-Scan 30 Tage, sonst [individualMs]. */
    fun minAge(setNum: String, now: Long = System.currentTimeMillis(), individualMs: Long = MIN_AGE_MS): Long =
        if (now - lastCollection(setNum) < MIN_AGE_MS) 30L * 24 * 3600 * 1000 else individualMs

    fun autoUsed(): Int { rollDay(); return prefs.getInt("auto", 0) }
    fun countAuto() { rollDay(); prefs.edit().putInt("auto", prefs.getInt("auto", 0) + 1).apply() }
    /** Letzte vom Server gemeldete verbleibende Calls heute ( -1 = unbekannt ). */
    fun serverLeft(): Int { rollDay(); return prefs.getInt("server_left", -1) }
    /**
     * Clamps to 0 so a negative server value never reads as unknown (-1).
     */
    fun setServerLeft(left: Int) { rollDay(); prefs.edit().putInt("server_left", left.coerceAtLeast(0)).apply() }
    /** Ein Call wurde ausgeführt: Server-Schätzung dekrementieren. */
    fun spent() { val l = serverLeft(); if (l > 0) prefs.edit().putInt("server_left", l - 1).apply() }
    /** Quote als erschöpft markieren. */
    fun exhausted() = setServerLeft(0)

    /** Verbleibende AUTO-Calls vor dem Automatik-Limit (unterhalb der Reserve stoppen). */
    fun autoLeft(): Int {
        val byAuto = AUTO_LIMIT - autoUsed()
        val left = serverLeft()
        // An unknown server value falls back to the local limit. Otherwise RESERVE stays
        // untouched. Example: server reports 30 left with 10 auto calls used, so byAuto is 65,
        // byServer is 5, and the result is 5.
        val byServer = if (left < 0) byAuto else (left - RESERVE)
        return minOf(byAuto, byServer).coerceAtLeast(0)
    }

    /** Für Anzeige: tatsächliche verbleibende BE-Calls heute (Server-Wert, sonst lokale Schätzung). */
    fun displayLeft(): Int { val left = serverLeft(); return if (left >= 0) left else (DAILY - autoUsed()) }

    companion object {
        const val DAILY = 100        // tägliches BE-Limit
        const val RESERVE = 25       // Reserve, die Auto-Calls nicht verbrauchen
        /**
         * Equals DAILY - RESERVE (100 - 25).
         */
        const val AUTO_LIMIT = 75    // innerhalb DAILY-RESERVE
        /** Standard-Mindestalter; zugleich das Fenster, in dem ein Sammlungs-Scan als aktiv gilt. */
        const val MIN_AGE_MS = 3L * 24 * 3600 * 1000     // 72h
    }
}
