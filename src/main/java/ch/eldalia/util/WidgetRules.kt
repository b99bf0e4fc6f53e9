package ch.eldalia.util

import ch.eldalia.ui.brix.BrixCostume
import ch.eldalia.ui.brix.BrixLogic
import ch.eldalia.ui.brix.BrixPose
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object WidgetRules {

    /**
     * The seed uses the ordinal, so reordering these changes which set is picked in each period.
     */
    enum class Period { MORNING, DAY, EVENING, NIGHT }

    /** Cosa raccontare. */
    enum class Story {
        EMPTY, MORNING, DAY, EVENING, NIGHT,
        BUILT, ALL_BUILT, PAUSE, SAD, MELT, CALM, CRUSH, ERROR,
    }

    /** Come si dicono i contatori. */
    enum class Counter { ALL_BUILT, ONE, MANY }

    // Sfondi dei periodi.
    const val DAY_BG = 0xFF6C4FC9L
    const val MORNING_BG = 0xFF1E9E92L
    const val EVENING_BG = 0xFFC9457CL
    const val NIGHT_BG = 0xFF1B2556L

    // Sfondi d'umore.
    const val BUILT_BG = 0xFFFFC21AL
    const val SAD_BG = 0xFFA83A68L
    const val MELT_BG = 0xFF7D2E55L
    const val CRUSH_BG = 0xFFE5396BL

    // Inchiostri e piastrini sui colori della scena.
    private const val INK_DARK = 0xFF2B2118L
    private const val INK_LIGHT = 0xFFFFFFFFL
    private const val CHIP_ON_YELLOW = 0x1F2B2118L
    private const val CHIP_ON_COLOR = 0x38FFFFFFL

    /**
     * Di che periodo è l'ora: mattina dalle 7, giorno dalle 12,
     * sera dalle 18, notte dalle 22 fino alle 7.
     */
    fun period(hour: Int): Period = when (hour) {
        in 7..11 -> Period.MORNING
        in 12..17 -> Period.DAY
        in 18..21 -> Period.EVENING
        else -> Period.NIGHT
    }

    /** Giorni tra l'ultimo pezzo costruito e oggi: 0 se è oggi, null se non è mai capitato. */
    fun daysSince(lastBuild: LocalDate?, today: LocalDate): Int? =
        lastBuild?.let { ChronoUnit.DAYS.between(it, today).toInt().coerceAtLeast(0) }

    /** Chiave di rotazione: cambia con il giorno e con ciascun periodo. */
    fun seed(today: LocalDate, hour: Int): Long =
        today.toEpochDay() * 4L + period(hour).ordinal

    /** Le ore in cui cambia il periodo; 0 e 24 chiudono la giornata. */
    private val CHANGES = listOf(0, 7, 12, 18, 22, 24)

    /** Quanti minuti mancano al prossimo confine, più uno. */
    fun minutesToNextChange(hour: Int, minute: Int): Long {
        val now = hour * 60 + minute
        // Always finds a boundary for hours 0 to 23, since 24 * 60 is above any such time; an hour
        // of 24 or more throws NoSuchElementException.
        val next = CHANGES.first { it * 60 > now }
        // The extra minute lands past the boundary rather than on it. At 17:30, now is 1050 and
        // the next boundary is 1080, so this returns 31.
        return (next * 60 - now + 1).toLong()
    }

    /** Quale set proporre, scelto dal seme; null se la lista è vuota. */
    fun pickSet(waiting: List<String>, seed: Long): String? =
        if (waiting.isEmpty()) null else waiting[BrixLogic.pick(waiting.size, seed)]

    /**
     * I colori del widget: sfondo, inchiostro, linea, piastrini
     * (il normale e quello del primo) e la striscia.
     */
    data class Paint(
        val bg: Long,
        val ink: Long,
        val line: Long?,
        val chip: Long,
        val chipInk: Long,
        val chipFirst: Long,
        val chipFirstInk: Long,
        val stripe: Long?,
    )

    /**
     * Matches the enum name exactly, case included; null or an unknown name falls back to COLORE.
     */
    fun colorsOf(name: String?): Colors =
        Colors.entries.firstOrNull { it.name == name } ?: Colors.COLORE

    /**
     * Tre modi di colorare la scena:
     *  - colore: sfondo e inchiostro dalla scena, piastrini velati.
     *  - sobrio: sfondo, inchiostro, linea e piastrini dal tema chiaro o scuro.
     *  - accent: come sobrio, ma il piastrino del primo e la striscia
     *    prendono il colore della scena.
     */
    fun paint(s: Scene, colors: Colors, dark: Boolean): Paint {
        val pal = s.bg
        val ink = if (s.darkInk) INK_DARK else INK_LIGHT
        val chip = if (s.darkInk) CHIP_ON_YELLOW else CHIP_ON_COLOR
        val chipInk = ink
        return when (colors) {
            // No line and no stripe, and the first chip looks like the others.
            Colors.COLORE -> Paint(pal, ink, null, chip, chipInk, chip, chipInk, null)

            Colors.SOBRE -> {
                val b = if (dark) THEME_DARK_BG else THEME_LIGHT_BG
                val i = if (dark) THEME_DARK_INK else THEME_LIGHT_INK
                val l = if (dark) THEME_DARK_LINE else THEME_LIGHT_LINE
                val c = if (dark) THEME_DARK_CHIP else THEME_LIGHT_CHIP
                Paint(b, i, l, c, i, c, i, null)
            }

            // In accent il piastrino del primo e la striscia sono del colore della scena.
            Colors.ACCENT -> {
                val b = if (dark) THEME_DARK_BG else THEME_LIGHT_BG
                val i = if (dark) THEME_DARK_INK else THEME_LIGHT_INK
                val l = if (dark) THEME_DARK_LINE else THEME_LIGHT_LINE
                val c = if (dark) THEME_DARK_CHIP else THEME_LIGHT_CHIP
                // The first chip keeps the scene ink so its text stays readable on the scene
                // colour, not on the theme.
                Paint(b, i, l, c, i, pal, ink, pal)
            }
        }
    }

    const val THEME_LIGHT_BG = 0xFFFFFFFFL
    const val THEME_LIGHT_INK = 0xFF2B2118L
    const val THEME_LIGHT_LINE = 0xFFF1DCC6L
    const val THEME_LIGHT_CHIP = 0xFFF7EADDL

    const val THEME_DARK_BG = 0xFF19214AL
    const val THEME_DARK_INK = 0xFFEEF1FFL
    const val THEME_DARK_LINE = 0xFF2A3566L
    const val THEME_DARK_CHIP = 0xFF232C5CL

    /** Quali colori usa il widget. */
    enum class Colors { SOBRE, ACCENT, COLORE }

    data class Scene(val story: Story, val pose: BrixPose, val bg: Long, val darkInk: Boolean, val costume: BrixCostume)

    /**
     * Il livello lo sceglie [BrixMoodRules]; qui diventa storia, posa,
     * sfondo e costume della scena.
     */
    fun scene(
        hour: Int,
        owned: Int,
        toBuild: Int,
        days: Int?,
        calm: Boolean,
        costume: BrixCostume = BrixCostume.NONE,
        crush: Boolean = false,
        error: Boolean = false,
    ): Scene {
        val period = period(hour)
        val bg = when (period) {
            Period.MORNING -> MORNING_BG
            Period.DAY -> DAY_BG
            // Evening and night share a background here; only the NIGHT level uses NIGHT_BG.
            Period.EVENING, Period.NIGHT -> EVENING_BG
        }
        // Di mattina, senza costume, Brix porta la fascia.
        val travestito = if (period == Period.MORNING && costume == BrixCostume.NONE)
            BrixCostume.BAND else costume

        // La priorità vive in BrixMoodRules.
        return when (BrixMoodRules.level(period == Period.NIGHT, error, owned, toBuild, days, crush, calm)) {
            // Night and melt ignore the costume passed in: night always wears PILLOW, melt wears
            // none.
            BrixMoodRules.Level.NIGHT -> Scene(Story.NIGHT, BrixPose.SLEEP, NIGHT_BG, false, BrixCostume.PILLOW)
            // Error, party, sad and pause keep the caller's costume, so they never get the morning
            // band.
            BrixMoodRules.Level.ERROR -> Scene(Story.ERROR, BrixPose.WORRY, bg, false, costume)
            // The only scene with dark ink, because its background is the yellow BUILT_BG. This
            // makes paint pick INK_DARK and CHIP_ON_YELLOW.
            BrixMoodRules.Level.PARTY -> Scene(Story.BUILT, BrixPose.PARTY, BUILT_BG, true, costume)
            BrixMoodRules.Level.CRUSH -> Scene(Story.CRUSH, BrixPose.LOVE, CRUSH_BG, false, travestito)
            BrixMoodRules.Level.ALL_BUILT -> Scene(Story.ALL_BUILT, BrixPose.LOVE, bg, false, travestito)
            BrixMoodRules.Level.CALM -> Scene(Story.CALM, BrixPose.NEUTRAL, bg, false, travestito)
            BrixMoodRules.Level.MELT -> Scene(Story.MELT, BrixPose.MELT, MELT_BG, false, BrixCostume.NONE)
            BrixMoodRules.Level.SAD -> Scene(Story.SAD, BrixPose.SAD, SAD_BG, false, costume)
            BrixMoodRules.Level.PAUSE -> Scene(Story.PAUSE, BrixPose.PAUSE, EVENING_BG, false, costume)
            // Senza set saluta, altrimenti racconta il periodo.
            BrixMoodRules.Level.HELLO -> when {
                // Zero or negative owned counts both take the greeting.
                owned <= 0 -> Scene(Story.EMPTY, BrixPose.HELLO, bg, false, travestito)
                period == Period.MORNING -> Scene(Story.MORNING, BrixPose.NEUTRAL, bg, false, travestito)
                // The else branch also covers the night period if the level comes back HELLO.
                period == Period.DAY -> Scene(Story.DAY, BrixPose.CURIOUS, bg, false, travestito)
                else -> Scene(Story.EVENING, BrixPose.TIP, bg, false, travestito)
            }
        }
    }

    /** Come si dicono i contatori, da quanti sono i pezzi da costruire. */
    fun counter(toBuild: Int): Counter = when {
        // Negative counts read as all built.
        toBuild <= 0 -> Counter.ALL_BUILT
        toBuild == 1 -> Counter.ONE
        else -> Counter.MANY
    }

    /** Il contatore dei giorni si dice solo dove ha senso. */
    fun showDays(s: Story): Boolean = s != Story.NIGHT && s != Story.ERROR

    /** Di quanto alzare Brix: solo nella posa MELT. */
    fun raise(pose: BrixPose): Float = if (pose == BrixPose.MELT) 9f / 64f else 0f
}
