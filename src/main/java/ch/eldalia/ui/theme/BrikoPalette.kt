/*
 * Defines the brand colours once and builds from them a light and a dark Material 3 colour scheme,
 * plus a matching BrikoExtra for each. BrikoTheme picks light with lightExtra or dark with
 * darkExtra from a single dark flag, so any new colour role needs a value in both schemes and both
 * extras. Brand constants feed several roles at once, so changing one shifts every role that
 * references it.
 */
package ch.eldalia.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Palette Brikothèque.
 */
object BrikoPalette {
    // --- Couleurs de marque ---
    val Orange = Color(0xFFF57C1F)      // orange brique vif
    /**
     * Within this palette it serves only as the dark scheme's inversePrimary.
     */
    val OrangeDeep = Color(0xFFB84A0A)  // orange brique profond
    val Blue = Color(0xFF2E6FD8)        // bleu
    val Yellow = Color(0xFFFFC21A)      // jaune vif
    val Ink = Color(0xFF2B2118)         // encre quasi-noire
    val Cream = Color(0xFFFFF6EC)       // blanc cassé chaud
    /**
     * Serves as background, surface and inverseOnSurface of the dark scheme, and as the cream
     * field of darkExtra.
     */
    val Night = Color(0xFF0E1430)       // fond sombre principal
    /**
     * Fills surfaceVariant, surfaceContainerHigh and surfaceContainerHighest in the dark scheme,
     * so those three roles look identical.
     */
    val NightCard = Color(0xFF19214A)   // surface sombre
    /**
     * Shared by the dark surfaceContainer, surfaceContainerLowest and surfaceDim, and by the
     * relief of darkExtra.
     */
    val NightDeep = Color(0xFF0A0F25)   // surface sombre profonde
    val NightLine = Color(0xFF2A3566)   // séparateurs sombres
    /**
     * Dark primary and surfaceTint, and also the base of the dark halo at 16% alpha.
     */
    val Glow = Color(0xFFFF8A2A)        // lueur orange

    /** Thème clair. */
    val light = lightColorScheme(
        primary = Orange,
        onPrimary = Ink,
        primaryContainer = Color(0xFFFFE3D0),
        onPrimaryContainer = Color(0xFF5A2600),
        inversePrimary = Color(0xFFFFB27A),

        secondary = Blue,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFDCE8FF),
        onSecondaryContainer = Color(0xFF0F2E66),

        tertiary = Yellow,
        onTertiary = Ink,
        tertiaryContainer = Color(0xFFFFF0B8),
        onTertiaryContainer = Color(0xFF4A3600),

        background = Cream,
        onBackground = Ink,

        surface = Cream,
        onSurface = Ink,
        surfaceVariant = Color(0xFFF7E8D8),
        onSurfaceVariant = Color(0xFF6E5A4A),
        surfaceTint = Orange,
        inverseSurface = Ink,
        inverseOnSurface = Cream,

        error = Color(0xFFC62828),
        onError = Color.White,
        errorContainer = Color(0xFFFFDAD6),
        onErrorContainer = Color(0xFF410002),

        outline = Color(0xFFD9BFA6),
        outlineVariant = Color(0xFFF1DCC6),
        scrim = Color.Black,
        surfaceBright = Color.White,
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color.White,
        surfaceContainerHighest = Color.White,
        surfaceContainerLow = Color(0xFFFFFBF7),
        surfaceContainerLowest = Color.White,
        surfaceDim = Color(0xFFF1E3D4),
    )

    /** Thème sombre. */
    val dark = darkColorScheme(
        primary = Glow,
        onPrimary = Color(0xFF1A1206),
        primaryContainer = Color(0xFF3A2A1E),
        onPrimaryContainer = Color(0xFFFFD9BF),
        inversePrimary = OrangeDeep,

        secondary = Color(0xFF5B8CFF),
        onSecondary = Color(0xFF0A1433),
        secondaryContainer = Color(0xFF22305F),
        onSecondaryContainer = Color(0xFFDCE6FF),

        tertiary = Color(0xFFFFC94A),
        onTertiary = Color(0xFF1F1600),
        tertiaryContainer = Color(0xFF4A3A10),
        onTertiaryContainer = Color(0xFFFFE9A8),

        background = Night,
        onBackground = Color(0xFFEEF1FF),

        surface = Night,
        onSurface = Color(0xFFEEF1FF),
        surfaceVariant = NightCard,
        onSurfaceVariant = Color(0xFFA9B1D6),
        surfaceTint = Glow,
        inverseSurface = Color(0xFFEEF1FF),
        inverseOnSurface = Night,

        error = Color(0xFFFF8A80),
        onError = Color(0xFF3A0905),
        errorContainer = Color(0xFF5C1A14),
        onErrorContainer = Color(0xFFFFDAD6),

        outline = Color(0xFF3A4578),
        outlineVariant = NightLine,
        scrim = Color.Black,
        surfaceBright = Color(0xFF232C5C),
        surfaceContainer = NightDeep,
        surfaceContainerHigh = NightCard,
        surfaceContainerHighest = NightCard,
        surfaceContainerLow = Color(0xFF141B3D),
        surfaceContainerLowest = NightDeep,
        surfaceDim = NightDeep,
    )

    /**
     * The light relief repeats the light outlineVariant value, and a transparent halo makes
     * anything drawn with brixHalo invisible in light mode. This object is also the default of
     * LocalBrikoExtra outside BrikoTheme.
     */
    val lightExtra = BrikoExtra(relief = Color(0xFFF1DCC6), brixHalo = Color.Transparent, cream = Cream)
    /**
     * In dark mode the cream field holds Night rather than Cream, so code reading cream gets the
     * dark background, not a light tint.
     */
    val darkExtra = BrikoExtra(relief = NightDeep, brixHalo = Glow.copy(alpha = 0.16f), cream = Night)
}
