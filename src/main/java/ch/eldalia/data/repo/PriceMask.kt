package ch.eldalia.data.repo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** « Mode caché » — masque les valeurs tarifaires. Objet compose-observable,
 *  persisté dans une préférence UI locale (key `price_mask`). */
object PriceMask {
    const val MASK = "•••"
    var hidden by mutableStateOf(false)
        private set

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("price_mask", Context.MODE_PRIVATE)

    /** Lit la préférence persistée. */
    fun load(ctx: Context) {
        // Defaults to visible (not hidden) when nothing has been stored yet.
        hidden = prefs(ctx).getBoolean("hidden", false)
    }

    /**
     * The observable state changes first, so recomposition sees it at once. apply() writes to disk
     * asynchronously, without blocking the caller.
     */
    fun set(ctx: Context, on: Boolean) {
        hidden = on
        prefs(ctx).edit().putBoolean("hidden", on).apply()
    }

    /** [text] si le mode caché est off, [MASK] sinon. */
    fun fmt(text: String): String = if (hidden) MASK else text
}
