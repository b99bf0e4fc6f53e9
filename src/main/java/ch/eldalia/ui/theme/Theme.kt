/*
 * Assembles the app theme from three parts: a Nunito typography built on the default Material 3
 * sizes, a set of rounded shapes, and BrikoTheme. BrikoTheme turns the saved appearance mode into
 * one dark flag. That flag picks the colour scheme and the BrikoExtra together and is exposed
 * through LocalDarkTheme, so composables below can branch on it.
 */
package ch.eldalia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.eldalia.R

/** true quand le thème effectif est sombre. */
val LocalDarkTheme = staticCompositionLocalOf { false }

/** Couleurs additionnelles adaptées au thème courant. */
val LocalBrikoExtra = staticCompositionLocalOf { BrikoPalette.lightExtra }

// --------- Typographie ------------------------------------------------
private fun nunito(w: Int) = Font(
    resId = R.font.nunito,
    weight = FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/**
 * All six entries load the same font resource. Each is tied to its weight both by FontWeight and
 * by a weight variation setting, so a variable font renders the requested weight.
 */
val Nunito = FontFamily(nunito(400), nunito(500), nunito(600), nunito(700), nunito(800), nunito(900))

private val base = Typography()
/**
 * Keeps the style's own weight when none is given and always switches the family to Nunito. For
 * example, titleMedium.withNunitoWeight(800) keeps titleMedium's size and spacing but draws at
 * weight 800.
 */
private fun TextStyle.withNunitoWeight(weight: Int? = null) =
    copy(fontWeight = weight?.let { FontWeight(it) } ?: fontWeight, fontFamily = Nunito)

/**
 * Weights descend with emphasis: 900 for display, headline and titleLarge, 800 for the other
 * titles and labelLarge, 700 for the smaller labels and 600 for body text.
 */
val BrikoTypography = Typography(
    displayLarge = base.displayLarge.withNunitoWeight(900),
    displayMedium = base.displayMedium.withNunitoWeight(900),
    displaySmall = base.displaySmall.withNunitoWeight(900),
    headlineLarge = base.headlineLarge.withNunitoWeight(900),
    headlineMedium = base.headlineMedium.withNunitoWeight(900),
    headlineSmall = base.headlineSmall.withNunitoWeight(900),
    titleLarge = base.titleLarge.withNunitoWeight(900),
    titleMedium = base.titleMedium.withNunitoWeight(800),
    titleSmall = base.titleSmall.withNunitoWeight(800),
    bodyLarge = base.bodyLarge.withNunitoWeight(600),
    bodyMedium = base.bodyMedium.withNunitoWeight(600),
    bodySmall = base.bodySmall.withNunitoWeight(600),
    labelLarge = base.labelLarge.withNunitoWeight(800),
    labelMedium = base.labelMedium.withNunitoWeight(700),
    labelSmall = base.labelSmall.withNunitoWeight(700),
)

// --------- Formes -----------------------------------------------------
val BrikoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun BrikoTheme(content: @Composable () -> Unit) {
    // Reading the state through the delegate subscribes this composable, so ThemePrefs.set
    // recomposes the theme at once. Until ThemePrefs.bind has run, the mode stays AUTO.
    val mode by ThemePrefs.mode
    // For example, AUTO with a dark system gives true, while LIGHT gives false whatever the system
    // says.
    val dark = ThemePrefs.isDark(mode, isSystemInDarkTheme())
    CompositionLocalProvider(
        LocalDarkTheme provides dark,
        LocalBrikoExtra provides if (dark) BrikoPalette.darkExtra else BrikoPalette.lightExtra,
    ) {
        MaterialTheme(
            colorScheme = if (dark) BrikoPalette.dark else BrikoPalette.light,
            shapes = BrikoShapes,
            typography = BrikoTypography,
            content = content,
        )
    }
}
