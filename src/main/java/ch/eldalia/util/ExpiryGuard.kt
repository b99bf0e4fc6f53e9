package ch.eldalia.util

import android.content.Context
import android.content.SharedPreferences

/** Persistance de l'heure la plus haute observée (anti-triche). */
object ExpiryGuard {
    private fun prefs(c: Context) = c.getSharedPreferences("expiry", Context.MODE_PRIVATE)

    /** Enregistre une heure vue (monotone). */
    fun noteTime(c: Context, ms: Long) {
        val p = prefs(c)
        // The value is written only when larger, so it never decreases. apply() updates the
        // in-memory value at once, so the read below sees it.
        if (ms > p.getLong("max_seen", 0L)) p.edit().putLong("max_seen", ms).apply()
    }

    @Volatile var testOverride: Expiry.State? = null   // tests unitaires

    /** Note l'heure de l'appareil et retourne l'état d'expiration courant. */
    fun state(c: Context): Expiry.State {
        // The override returns before noteTime, so tests record no device time.
        testOverride?.let { return it }
        val device = System.currentTimeMillis()
        noteTime(c, device)
        val now = Expiry.effectiveNow(device, prefs(c).getLong("max_seen", 0L))
        return Expiry.state(Expiry.builtMs("21.11.2026 16:25"), now)
    }

    fun expired(c: Context): Boolean = state(c) is Expiry.State.Expired
}
