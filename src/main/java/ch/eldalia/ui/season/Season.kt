/*
 * Maps a calendar date to a festive period, or to null when none applies, and computes Easter
 * Sunday for a given year. `of` tests month and day windows in a fixed order and takes the first
 * match. It builds the Easter window from easterSunday for the date's own year. Each entry holds a
 * string resource id, and five of them also hold a launcher icon alias name.
 */
package ch.eldalia.ui.season

import ch.eldalia.R

import java.time.LocalDate

/**
 * Saisons et fêtes du calendrier ; [icon] est l'alias d'icône de lanceur associé, s'il y en a un.
 * La date de Pâques change chaque année : elle est calculée (algorithme de Meeus).
 */
enum class Season(val label: Int, val icon: String? = null) {
    NEW_YEAR(R.string.season_new_year),
    BRICK_BIRTHDAY(R.string.season_brick_birthday),
    VALENTINE(R.string.season_valentine),
    EASTER(R.string.season_easter, "IconEaster"),
    APRIL_FOOL(R.string.season_april_fool),
    STAR_DAY(R.string.season_star_day),
    SUMMER(R.string.season_summer),
    HOLIDAYS(R.string.season_holidays),
    NATIONAL_DAY(R.string.season_national_day, "IconNational"),
    LEGO_BIRTHDAY(R.string.season_lego_birthday),
    AUTUMN(R.string.season_autumn),
    HALLOWEEN(R.string.season_halloween, "IconHalloween"),
    WINTER(R.string.season_winter),
    ADVENT(R.string.season_advent, "IconChristmas"),
    CHRISTMAS(R.string.season_christmas, "IconChristmas"),
    ;

    companion object {
        /** La saison d'un jour donné, ou null hors périodes. */
        fun of(d: LocalDate): Season? {
            val m = d.monthValue
            val day = d.dayOfMonth
            val easter = easterSunday(d.year)
            return when {
                (m == 12 && day == 31) || (m == 1 && day <= 2) -> NEW_YEAR
                m == 1 && day == 28 -> BRICK_BIRTHDAY
                m == 2 && day == 14 -> VALENTINE
                // Good Friday through Easter Monday, inclusive; this is tested before APRIL_FOOL,
                // so in 2018, with Easter on 1 April, that day maps to EASTER.
                !d.isBefore(easter.minusDays(2)) && !d.isAfter(easter.plusDays(1)) -> EASTER
                m == 4 && day == 1 -> APRIL_FOOL
                m == 5 && day == 4 -> STAR_DAY
                m == 6 && day == 21 -> SUMMER
                m == 7 && day in 14..20 -> HOLIDAYS
                (m == 7 && day == 31) || (m == 8 && day == 1) -> NATIONAL_DAY
                m == 8 && day == 10 -> LEGO_BIRTHDAY
                m == 9 && day in 22..28 -> AUTUMN
                (m == 10 && day >= 25) || (m == 11 && day == 1) -> HALLOWEEN
                // Covers 25 to 30 November; in December, days 24 to 26 map to CHRISTMAS, 27 to 30
                // to null, and 31 to NEW_YEAR.
                m == 11 && day >= 25 -> WINTER
                m == 12 && day <= 23 -> ADVENT
                m == 12 && day in 24..26 -> CHRISTMAS
                else -> null
            }
        }

        /**
         * Pâques (dimanche) — algorithme de Meeus/Jones/Butcher.
         */
        fun easterSunday(y: Int): LocalDate {
            val a = y % 19
            val b = y / 100
            val c = y % 100
            val d = b / 4
            val e = b % 4
            val f = (b + 8) / 25
            val g = (b - f + 1) / 3
            val h = (19 * a + b - d - g + 15) % 30
            val i = c / 4
            val k = c % 4
            val l = (32 + 2 * e + 2 * i - h - k) % 7
            val m = (a + 11 * h + 22 * l) / 451
            // Month is 3 or 4, from the shared sum, and day is that sum's remainder plus one; for
            // 2024: a=10, h=4, l=5, m=0, sum 123, giving 31 March.
            val month = (h + l - 7 * m + 114) / 31
            val day = (h + l - 7 * m + 114) % 31 + 1
            return LocalDate.of(y, month, day)
        }
    }
}
