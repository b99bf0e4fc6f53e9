package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.ui.theme.LocalDarkTheme
import kotlin.math.cos
import kotlin.math.sin

private val unusedWheelColors = listOf(
    Color(0xFFD32F2F), Color(0xFFFFC107), Color(0xFF1976D2), Color(0xFF388E3C),
    Color(0xFFF57C00), Color(0xFF7B1FA2), Color(0xFF0097A7), Color(0xFF5D4037),
)

/** Classe de taille d'après le nombre de pièces : 0 (< 300), 1 (≤ 1000), 2 au-delà ; null si inconnu. */
fun setSize(pieces: Int?): Int? = when {
    pieces == null || pieces <= 0 -> null
    pieces < 300 -> 0
    pieces <= 1000 -> 1
    else -> 2
}

/** Durée lisible d'un nombre de jours : « 3 jours », « 4 mois », « 1 an et 2 mois ». */
@Composable
fun durationText(days: Int): String {
    // Negative input is shown as zero days.
    val d = days.coerceAtLeast(0)
    // Anything under 60 days stays in days, so 45 days reads as "45 jours" rather than one month.
    if (d < 60) return stringResource(if (d == 1) R.string.dur_day else R.string.dur_days, d)
    // Months are counted as 30 days and truncated, e.g. 200 days gives 6 months.
    val months = d / 30
    if (months < 12) return stringResource(if (months == 1) R.string.dur_month else R.string.dur_months, months)
    val years = d / 365
    // Leftover months after whole 365-day years, e.g. 400 days gives 1 year and (400 - 365) / 30 =
    // 1 month.
    val rest = (d - years * 365) / 30
    val y = stringResource(if (years == 1) R.string.dur_year else R.string.dur_years, years)
    return if (rest == 0) y
    else stringResource(R.string.dur_and, y, stringResource(if (rest == 1) R.string.dur_month else R.string.dur_months, rest))
}

/**
 * Returns 0 until a value has been saved under "next".
 */
private fun nextSize(ctx: Context): Int =
    ctx.getSharedPreferences("roulette", Context.MODE_PRIVATE).getInt("next", 0)

/**
 * apply() writes to disk asynchronously, and the new value is readable at once from the same
 * preferences.
 */
private fun saveNextSize(ctx: Context, v: Int) = ctx.getSharedPreferences("roulette", Context.MODE_PRIVATE)
    .edit().putInt("next", v).apply()

val RouletteIcon: ImageVector by lazy {
    val cx = 12.0f; val cy = 10.5f; val ro = 8.6f; val ri = 7.0f
    ImageVector.Builder(
        name = "Roulette",
        defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
        viewportWidth = 24.0f, viewportHeight = 24.0f // 1 unité = 1 px
    ).apply {
        val black = SolidColor(Color.Black)
        // Pied du plateau
        path(fill = black) {
            moveTo(9.5f, 17.5f); lineTo(14.5f, 17.5f)
            lineTo(16.5f, 22.8f); lineTo(7.5f, 22.8f); close()
        }
        // Plateau — contour seul (trait 1.3)
        path(stroke = black, strokeLineWidth = 1.3f) {
            // The circle is drawn as two half arcs because an arc whose start and end points
            // coincide draws nothing.
            moveTo(cx - ro, cy)
            arcTo(ro, ro, 0f, true, true, cx + ro, cy)
            arcTo(ro, ro, 0f, true, true, cx - ro, cy)
            close()
        }
        // Secteurs alternés (un sur deux), en partant du haut (-90°)
        for (k in 0 until 12 step 2) {
            val a0 = -90f + k * 30f; val a1 = a0 + 30f
            val (x1, y1) = point(cx, cy, ri, a0); val (x2, y2) = point(cx, cy, ri, a1)
            path(fill = black) {
                moveTo(cx, cy); lineTo(x1, y1); arcTo(ri, ri, 0f, false, true, x2, y2); close()
            }
        }
        // Centre (rayon 1,6)
        path(fill = black) {
            moveTo(cx - 1.6f, cy)
            arcTo(1.6f, 1.6f, 0f, true, true, cx + 1.6f, cy)
            arcTo(1.6f, 1.6f, 0f, true, true, cx - 1.6f, cy)
            close()
        }
        // Pointe fixe (triangle plein, en haut)
        path(fill = black) {
            moveTo(9.6f, 0.0f); lineTo(14.4f, 0.0f); lineTo(12.0f, 4.4f); close()
        }
    }.build()
}

/**
 * The y axis points down, so -90° is straight up and increasing angles turn clockwise, e.g. (12,
 * 10.5, 7, -90°) gives (12, 3.5).
 */
private fun point(cx: Float, cy: Float, r: Float, deg: Float): Pair<Float, Float> {
    val a = Math.toRadians(deg.toDouble())
    return (cx + r * cos(a)).toFloat() to (cy + r * sin(a)).toFloat()
}

/** Palette de la roue (fond, texte), variante sombre ou claire selon le thème ; 8 paires. */
@Composable
private fun wheelPalette(): List<Pair<Color, Color>> {
    val ink = Color(0xFF2B2118)
    return if (LocalDarkTheme.current) listOf(
        Color(0xFFFF8A2A) to Color(0xFF1A1206),
        Color(0xFF5B8CFF) to Color(0xFF0A1433),
        Color(0xFFFFC94A) to Color(0xFF1F1600),
        Color(0xFF4CC98A) to Color(0xFF0B2A1A),
        Color(0xFFF26A97) to Color(0xFF2A0A17),
        Color(0xFFA383FF) to Color(0xFF160A33),
        Color(0xFFFFC94A) to Color(0xFF1F1600),
        Color(0xFF5B8CFF) to Color(0xFF0A1433),
    ) else listOf(
        Color(0xFFF57C1F) to ink,
        Color(0xFF2E6FD8) to Color.White,
        Color(0xFFFFC21A) to ink,
        Color(0xFF3BB273) to ink,
        Color(0xFFE8457C) to Color.White,
        Color(0xFF8A5CF6) to Color.White,
        Color(0xFFFFC21A) to ink,
        Color(0xFF2E6FD8) to Color.White,
    )
}
