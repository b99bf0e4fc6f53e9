package ch.eldalia.ui.theme

import android.content.Context

import androidx.compose.runtime.mutableStateOf

/** Préférence d'apparence de l'utilisateur : suit le système par défaut. */
object ThemePrefs {
    const val AUTO = "AUTO"    // suit le système
    const val LIGHT = "LIGHT"
    const val DARK = "DARK"

    // Compose observe ce state directement (lecture dans un contexte @Composable).
    val mode = mutableStateOf(AUTO)

    private var app: Context? = null

    fun bind(ctx: Context) {
        // The application context is kept so that this long-lived object does not retain an
        // Activity.
        app = ctx.applicationContext
        mode.value = ctx.getSharedPreferences("ui_theme", Context.MODE_PRIVATE)
            .getString("mode", AUTO) ?: AUTO
    }

    fun set(m: String) {
        // Before bind, `app` is null: the state changes but nothing is persisted.
        mode.value = m
        app?.getSharedPreferences("ui_theme", Context.MODE_PRIVATE)
            ?.edit()?.putString("mode", m)?.apply()
    }

    fun isDark(mode: String, systemDark: Boolean): Boolean = when (mode) {
        DARK -> true
        LIGHT -> false
        else -> systemDark
    }
}
