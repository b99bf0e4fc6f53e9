package ch.eldalia.ui.season

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import ch.eldalia.util.IconRules
import ch.eldalia.util.TechLog
import ch.eldalia.work.BrixWidgets

import java.time.LocalDate
import java.time.LocalTime

import kotlin.random.Random

/**
 * Icône de lanceur du jour : choisit via [IconRules] entre saison, humeur et icône habituelle,
 * active l'alias voulu puis désactive les autres.
 */
object SeasonIcon {

    /** Alias considéré comme actif tant que son état est celui par défaut. */
    private const val DEFAULT = "IconDefault"
    /**
     * DEFAULT comes first, so it is what firstOrNull returns whenever it reads as on; distinct()
     * drops the alias shared by ADVENT and CHRISTMAS.
     */
    private val ALL: List<String> = listOf(DEFAULT) + Season.entries.mapNotNull { it.icon }.distinct() +
        IconRules.ALL_BRIX

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("seasons", Context.MODE_PRIVATE)

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("icon", false)
    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("icon", on).apply()

    /** Icône selon l'humeur ; désactivée par défaut. */
    fun moodEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("mood_icon", false)
    fun setMoodEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("mood_icon", on).apply()

    /** Faits retenus pour calculer l'humeur ([moodNow]). */
    fun saveFacts(ctx: Context, lastBuildDay: Long, toBuild: Int, crush: Boolean = false) = prefs(ctx).edit()
        .putLong("last_build_day", lastBuildDay)
        .putInt("to_build", toBuild)
        .putBoolean("crush", crush)
        .apply()

    /** L'humeur actuelle, d'après l'heure, les faits enregistrés et le calme demandé. */
    fun moodNow(ctx: Context): IconRules.Mood {
        // last_build_day -1 and to_build 0 are what IconRules gets when saveFacts has never run.
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // Last deal time comes from the separate "brix" file; 0 when never stored.
        val lastDeal = ctx.getSharedPreferences("brix", Context.MODE_PRIVATE).getLong("at_DEAL", 0L)
        return IconRules.mood(
            LocalTime.now().hour,
            LocalDate.now().toEpochDay(),
            p.getLong("last_build_day", -1L),
            p.getInt("to_build", 0),
            lastDeal,
            now,
            BrixWidgets.calm(ctx) || BrixWidgets.quiet(ctx, now),
            p.getBoolean("crush", false),
        )
    }

    fun setThemesOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("themes_on", on).apply()

    /**
     * The alias is appended to "ch.eldalia.", so it must match the alias class name exactly.
     */
    private fun component(ctx: Context, alias: String) = ComponentName(ctx.packageName, "ch.eldalia.$alias")

    /**
     * Bascule l'icône si besoin. Renvoie la ligne de journal du changement, ou `null` si rien n'a
     * changé (déjà en place, refus du système ou erreur). [force] : ne tient pas compte d'un
     * changement fait dans la dernière minute.
     */
    fun apply(ctx: Context, reason: String = "départ de l'appli", force: Boolean = false): String? {
        val pm = ctx.packageManager
        // Themes count as on until setThemesOn writes false; a season alias needs both this and
        // enabled().
        val themesOn = prefs(ctx).getBoolean("themes_on", true)
        val season = if (enabled(ctx) && themesOn) Season.of(LocalDate.now())?.icon else null
        val moodOn = moodEnabled(ctx)
        val old = ALL.firstOrNull { isOn(pm, ctx, it) }
        val now = System.currentTimeMillis()
        // Dernier changement il y a moins d'une minute (ignoré si [force]).
        val recent = !force && now - prefs(ctx).getLong("changed_at", 0L) in 0L until 60_000L
        val wanted = IconRules.choose(
            season, if (moodOn) moodNow(ctx) else null, old, recent,
            Random.nextDouble(), DEFAULT,
        )
        // Déjà dans l'état voulu → on ne bouge pas (pas d'écriture).
        if (isOn(pm, ctx, wanted) && ALL.none { it != wanted && isOn(pm, ctx, it) }) return null
        // The label shows which inputs were switched on, not which one choose() picked.
        val why = "${season?.let { "saison" } ?: if (moodOn) "humeur" else "habituelle"}, $reason"
        // commit() : l'heure du changement est écrite avant de toucher aux composants.
        prefs(ctx).edit().putLong("changed_at", now).commit()
        return runCatching {
            pm.setComponentEnabledSetting(
                component(ctx, wanted),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // Si le système a refusé l'activation, on ne désactive pas les autres alias,
            // sinon l'appli pourrait n'avoir plus aucune icône.
            if (!isOn(pm, ctx, wanted)) {
                TechLog.warn(ctx, "icone", "icône refusée par le système : ${IconRules.name(wanted)} ($reason)")
                // runCatching is inline, so this returns null from apply itself and onFailure is
                // not reached.
                return null
            }
            ALL.filter { it != wanted }.forEach { alias ->
                pm.setComponentEnabledSetting(
                    component(ctx, alias),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
            val line = IconRules.logLine(old, wanted, why)
            TechLog.tag(ctx, "icone", line)
            line
        }.onFailure {
            TechLog.warn(ctx, "icone", "icône pas changée ($reason) : ${it.javaClass.simpleName}")
        }.getOrNull()
    }

    /**
     * État effectif d'un alias : `IconDefault` compte comme actif tant que son état est celui par
     * défaut ; une erreur de lecture vaut l'état par défaut.
     */
    private fun isOn(pm: PackageManager, ctx: Context, alias: String): Boolean {
        val state = runCatching { pm.getComponentEnabledSetting(component(ctx, alias)) }.getOrDefault(0)
        return when (state) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> alias == DEFAULT
            // Disabled states, including user-disabled ones, fall through to false.
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            else -> false
        }
    }
}
