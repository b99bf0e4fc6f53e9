package ch.eldalia.ui

import android.content.Context

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf

/**
 * quiet stays true while any key still holds it; hold(key, false) releases only that key. shownFor
 * returns "" until markShown runs.
 */
object UpdateNews { val requested = mutableStateOf(false); private val quietHolders = mutableStateMapOf<String, Boolean>(); val quiet: Boolean get() = quietHolders.isNotEmpty(); fun hold(key: String, on: Boolean) { if (on) quietHolders[key] = true else quietHolders.remove(key) }; private fun prefs(c: Context) = c.getSharedPreferences("app_update", Context.MODE_PRIVATE); fun shownFor(c: Context) = prefs(c).getString("window_for", "") ?: ""; fun markShown(c: Context, lot: String) = prefs(c).edit().putString("window_for", lot).apply() }
