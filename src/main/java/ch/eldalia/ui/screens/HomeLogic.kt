package ch.eldalia.ui.screens

/**
 * Calculs de fond de l'accueil, isolés du Compose : salutation par heure,
 * variation du mois, file « Suivant à monter ».
 */
object HomeLogic {

    /** Salutation selon l'heure locale : matin (5–11), journée (11–18), soir. */
    enum class Greeting { MORNING, DAY, EVENING }

    /**
     * Ranges are inclusive whole hours: 5–10 is morning, 11–17 is day, and 0–4 and 18–23 are
     * evening.
     */
    fun greeting(hour: Int): Greeting = when (hour) {
        in 5..10 -> Greeting.MORNING
        in 11..17 -> Greeting.DAY
        else -> Greeting.EVENING
    }

    /**
     * Variation du mois, en % : valeur du dernier point du graphe
     * hebdomadaire rapportée à celle du point de 4 semaines avant. Null
     * s'il manque de recul ou si la valeur de départ est nulle ou négative.
     */
    fun monthChange(weekly: List<Double>): Double? {
        if (weekly.size < 5) return null
        val now = weekly.last()
        // Four points before the last one. With exactly 5 points this is index 0.
        val before = weekly[weekly.size - 5]
        if (before <= 0.0) return null
        // Example: before 100, now 102.8 gives 2.8.
        return (now - before) / before * 100.0
    }

    /** « +2,8 % » / « −2,8 % » (1 décimale sous 10 %). */
    fun changeText(pct: Double): String {
        val sign = if (pct >= 0) "+" else "−"
        val a = Math.abs(pct)
        // Both suffixes are stripped because the decimal separator depends on the locale, so 2.0
        // prints "2".
        val n = if (a < 10.0) "%.1f".format(a).removeSuffix(",0").removeSuffix(".0")
        else "%.0f".format(a)
        return "$sign$n %"
    }

    /**
     * File « Suivant à monter » : les sets de la liste d'attente, le plus
     * longtemps attendu d'abord, un seul exemplaire par set.
     */
    data class Waiting(val setNum: String, val since: Long)

    fun nextToBuild(waiting: List<Waiting>, max: Int = 10): List<String> =
        waiting.groupBy { it.setNum }
            .map { (setNum, it) -> setNum to it.minOf { w -> w.since } }
            .sortedBy { it.second }
            .take(max)
            .map { it.first }
}
