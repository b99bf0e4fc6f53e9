package ch.eldalia.ui.brix

import ch.eldalia.ui.season.Season
import java.util.Calendar

/**
 * Garde-fous et décisions du moteur de Brix — PUR (pas de contexte Android).
 *
 *  - spam guard  : intervalle mini PAR MOMENT + cooldown GLOBAL entre réactions
 *    (MISSED exempté du cooldown global) ;
 *  - costume     : saison d'abord, sinon dérive douce par heure/mois ;
 *  - furtivité   : zzz la nuit, réaction au tap.
 */
object BrixLogic {

    private const val HOUR = 60L * 60 * 1000
    private const val DAY = 24 * HOUR

    /** Seuil d'absence, en jours. */
    const val MISSED_DAYS = 7

    /** Intervalle mini qui évite le spam, propre à chaque moment. */
    fun minGap(m: BrixMoment): Long = when (m) {
        // This when has no else, so a new BrixMoment will not compile until it gets a gap here.
        BrixMoment.SYNC -> DAY
        BrixMoment.DEAL -> 2 * HOUR
        // A zero gap leaves only the global 10-minute cooldown, which MISSED skips too.
        BrixMoment.GIFT -> 0L
        BrixMoment.BOUGHT -> 0L
        BrixMoment.RETIRING -> DAY
        BrixMoment.MISSED -> 0L
        BrixMoment.TIP -> 3 * DAY
    }

    /**
     * Vrai si l'échange est autorisé : pas trop proche du même moment, et pas
     * dans les 10 min qui suivent N'IMPORTE quelle réaction de Brix (pas de
     * rafale). MISSED échappe à ce cooldown global.
     */
    fun allowed(m: BrixMoment, lastOfKind: Long, lastAny: Long, now: Long): Boolean {
        // A timestamp of zero or less means "never happened", so that check is skipped. Example:
        // DEAL last seen 90 min ago, 90 min < 2 h, gives false. If that check passes, lastAny is
        // then tested against the 10-minute global cooldown.
        if (lastOfKind > 0 && now - lastOfKind < minGap(m)) return false
        // MISSED passe toujours le cooldown global.
        return m == BrixMoment.MISSED || lastAny <= 0 || now - lastAny >= 10L * 60 * 1000
    }

    /** Jours pleins écoulés depuis la dernière ouverture (0 si première). */
    fun daysAway(lastOpen: Long, now: Long): Int =
        if (lastOpen > 0 && now > lastOpen) ((now - lastOpen) / DAY).toInt() else 0

    /**
     * Costume de saison : la saison l'EMPORTE ; sinon une dérive DOUCE par
     * heure/mois. `hour` 0..23, `month` 1..12.
     */
    fun costumeFor(season: Season?, hour: Int, month: Int): BrixCostume {
        // The season check comes first, so any seasonal costume wins over the clock. The dawn rule
        // is tested before the month rules, so from 6 to 7 h the band shows even in summer or
        // winter.
        val saison = costumeFor(season)
        if (saison != BrixCostume.NONE) return saison
        return when {
            hour in 6..7 -> BrixCostume.BAND                                 // aube : bandeau dès 6 h
            month in 6..8 && hour in 12..16 -> BrixCostume.SHADES            // été jour
            (month == 12 || month in 1..2) -> BrixCostume.BEANIE             // hiver
            else -> BrixCostume.NONE
        }
    }

    /** Costume de la saison seule. Hors saison → aucun. */
    fun costumeFor(season: Season?): BrixCostume = when (season) {
        Season.HALLOWEEN -> BrixCostume.PUMPKIN
        Season.NEW_YEAR, Season.WINTER, Season.ADVENT, Season.CHRISTMAS -> BrixCostume.SANTA
        Season.EASTER -> BrixCostume.BUNNY
        else -> BrixCostume.NONE
    }

    /** Heures de sommeil de Brix : de 22 h à 5 h. */
    fun sleepyHour(hour: Int): Boolean = hour >= 22 || hour < 5

    /**
     * Geste sur le légo : 4 tapes en 3 s et il fait la gueule ; endormi, il est
     * surpris, sinon une risette. [taps] = horodatages des tapes récents (mutée).
     */
    fun tapReaction(taps: MutableList<Long>, now: Long, sleeping: Boolean): BrixPose {
        // This changes the caller's list. A tap exactly 3000 ms old is still kept and counts
        // toward the four.
        taps.removeAll { now - it > 3000 }      // seules les tapes récentes comptent
        return when {
            taps.size >= 4 -> BrixPose.POUT    // 4 tapes en 3 s : Brix n'en peut plus
            sleeping -> BrixPose.SURPRISE      // réveillé en sursaut
            else -> BrixPose.LOVE              // « arrête, ça chatouille »
        }
    }

    /** Costume contextuel à l'instant présent (impur seulement par le temps ; tests sur [costumeFor]). */
    fun costumeNow(season: Season?): BrixCostume {
        // Uses the device's default time zone. Calendar.MONTH counts from 0, hence the +1 to match
        // 1..12.
        val c = Calendar.getInstance()
        return costumeFor(season, c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MONTH) + 1)
    }

    /** Nettoie un surnom : trim, espaces repliés, plafond, 1re lettre en majuscule. */
    fun cleanName(raw: String): String {
        // The second trim drops a space left at the 24-character cut. For example, "  ana   maria
        // " becomes "Ana maria".
        val s = raw.trim().replace(Regex("\\s+"), " ").take(24).trim()
        return if (s.isEmpty()) s else s.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

    /** Index choisi dans [count] formules, piloté par [seed] (stable pour une même graine). */
    fun pick(count: Int, seed: Long): Int =
        if (count <= 0) 0 else Math.floorMod(seed, count.toLong()).toInt()
}
