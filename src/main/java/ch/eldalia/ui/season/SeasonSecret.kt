package ch.eldalia.ui.season

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import ch.eldalia.R

import kotlin.collections.ArrayDeque

/**
 * Thèmes secrets : déverrouillés par [TAPS] taps rapides (en moins de [WINDOW_MS] ms) ;
 * l'état est mémorisé dans les préférences.
 */
object SeasonSecret {

    private const val TAPS = 15
    private const val WINDOW_MS = 6_000L // "rapides"

    // Chargé une seule fois depuis les préférences.
    private var loaded = false
    fun load(ctx: Context) {
        if (loaded) return
        // Set before reading, so later calls never reload; tap() and hide() keep the state and the
        // preferences in step.
        loaded = true
        unlocked.value = prefs(ctx).getBoolean("unlocked", false)
    }
    private var toast: Toast? = null
    /** Thèmes secrets déverrouillés. */
    val unlocked = mutableStateOf(false)
    /** Déverrouillage tout juste survenu : célébration et défilement vers la carte. */
    val celebrating = mutableStateOf(false)
    val scrollToCard = mutableStateOf(false)

    private val taps = ArrayDeque<Long>()

    fun tap(ctx: Context) {
        load(ctx)
        // Once unlocked, taps are ignored and the queue stops growing.
        if (unlocked.value) return
        val now = System.currentTimeMillis()
        taps.addLast(now)
        // Drops taps older than 6 s, so all 15 taps must fall within one 6-second span.
        while (taps.isNotEmpty() && now - taps.first() > WINDOW_MS) taps.removeFirst()
        val n = taps.size
        when {
            n >= TAPS -> {
                taps.clear()
                toast?.cancel()
                unlocked.value = true
                prefs(ctx).edit().putBoolean("unlocked", true).apply()
                celebrating.value = true
                scrollToCard.value = true
            }
            // From tap 10, a toast shows the taps left (5 at tap 10, 1 at tap 14); the previous
            // toast is cancelled so they do not queue.
            n >= 10 -> {
                toast?.cancel()
                toast = Toast.makeText(ctx, ctx.getString(R.string.secret_more, TAPS - n), Toast.LENGTH_SHORT)
                    .also { it.show() }
            }
        }
    }

    /** Re-cache les thèmes secrets. */
    fun hide(ctx: Context) {
        unlocked.value = false
        prefs(ctx).edit().putBoolean("unlocked", false).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("season_secret", Context.MODE_PRIVATE)
}
