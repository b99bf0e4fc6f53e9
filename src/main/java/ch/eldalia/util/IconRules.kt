package ch.eldalia.util

/**
 * Règles de choix de l'icône de l'appli : humeur de Brix, variantes par
 * humeur et noms lisibles des alias.
 */
object IconRules {

    /** Humeurs de Brix, chacune avec l'alias de son icône principale. */
    enum class Mood(val alias: String) {
        /**
         * Each alias must equal the first entry of its list in VARIANTS: wanted() returns it and
         * name() matches it.
         */
        CALM("IconBrixCalm"),     // au repos
        PARTY("IconBrixParty"),   // il fait la fête
        SLEEP("IconBrixSleep"),   // il dort
        LOVE("IconBrixLove"),     // il a les yeux en cœur
        MELT("IconBrixMelt");     // il fond d'ennui
    }

    /**
     * Variantes Brix par humeur ; la première de chaque liste est l'alias
     * principal de l'humeur.
     */
    val VARIANTS: Map<Mood, List<String>> = mapOf(
        Mood.CALM to listOf(
            "IconBrixCalm", "IconBrixCalmCurious", "IconBrixCalmShades",
            "IconBrixCalmBand", "IconBrixCalmPeek", "IconBrixCalmTip",
        ),
        Mood.PARTY to listOf(
            "IconBrixParty", "IconBrixPartyBand", "IconBrixPartyDance",
        ),
        Mood.LOVE to listOf(
            "IconBrixLove", "IconBrixLoveGift", "IconBrixLoveSurprise",
        ),
        Mood.MELT to listOf(
            "IconBrixMelt", "IconBrixMeltSad", "IconBrixMeltPout", "IconBrixMeltPause",
        ),
        Mood.SLEEP to listOf(
            "IconBrixSleep", "IconBrixSleepPillow",
        ),
    )

    /** Tout le pool de Brix (référence). */
    val ALL_BRIX: List<String> = VARIANTS.values.flatten()

    /**
     * Humeur d'un alias de Brix, ou null si ce n'est pas un alias d'humeur.
     * Teste CHAQUE alias de la liste, pas par préfixe.
     */
    fun moodOf(alias: String?): Mood? =
        VARIANTS.entries.find { (_, pool) -> alias in pool }?.key

    /** Choisit une variante de l'humeur, différente de [current] si possible. */
    fun pick(mood: Mood, current: String?, r: Double): String {
        // getValue throws for a mood with no entry, so each Mood needs a list in VARIANTS.
        val pool = VARIANTS.getValue(mood)
        // If current is the only alias in the pool, the whole pool is used again, so the list is
        // never empty. If current is not in the pool, every variant can be drawn.
        val others = pool.filter { it != current }.ifEmpty { pool }
        // r is meant to lie in [0, 1). coerceIn still keeps 1.0 or more on the last index and a
        // negative r on 0. With 5 others, r = 0.99 gives index 4, and r = 1.0 gives 5, clamped to
        // 4.
        return others[(others.size * r).toInt().coerceIn(0, others.size - 1)]
    }

    /**
     * Choisit l'icône : la saison d'abord, sinon [default] s'il n'y a pas
     * d'humeur, sinon l'icône actuelle si elle est récente, sinon une
     * variante tirée de l'humeur.
     */
    fun choose(
        season: String?,
        mood: Mood?,
        current: String?,
        recent: Boolean,
        r: Double,
        default: String,
    ): String {
        if (season != null) return season
        if (mood == null) return default
        // A recent current icon is kept even if it belongs to another mood's pool.
        if (recent && current != null) return current
        return pick(mood, current, r)
    }

    /**
     * Humeur selon l'heure, le dernier jour de construction, les lots à
     * construire et le calme. Ordre de priorité : nuit > construit
     * aujourd'hui > amour ([crush]) > moins d'un jour après un deal >
     * lassitude ([MELT_DAYS] jours sans construire, s'il reste des lots et
     * sans calme) > repos.
     */
    fun mood(
        hour: Int,
        today: Long,
        lastBuildDay: Long,
        toBuild: Int,
        dealAt: Long,
        now: Long,
        calm: Boolean,
        crush: Boolean = false,
    ): Mood = when {
        WidgetRules.period(hour) == WidgetRules.Period.NIGHT -> Mood.SLEEP
        // A negative lastBuildDay means never built. A day after today also counts as built.
        lastBuildDay >= 0L && lastBuildDay >= today -> Mood.PARTY
        crush -> Mood.LOVE
        // The window is [dealAt, dealAt + DAY_MS): a deal 23 h ago gives LOVE, one 24 h ago or in
        // the future does not.
        dealAt > 0L && now >= dealAt &&
            now - dealAt < DAY_MS -> Mood.LOVE
        // A negative lastBuildDay never melts. With today = 30 and lastBuildDay = 9, 21 days have
        // passed, which gives MELT.
        !calm && toBuild > 0 && lastBuildDay >= 0L && today - lastBuildDay >= MELT_DAYS -> Mood.MELT
        else -> Mood.CALM
    }

    /** Jours sans construire avant que Brix ne fonde (3 semaines). */
    const val MELT_DAYS = 21
    private const val DAY_MS = 24L * 3600 * 1000

    /** Une ligne par décision, lisible dans le journal. */
    fun logLine(old: String?, alias: String, why: String): String {
        // A null old gives "inconnue"; an unknown alias reads as "habituelle".
        val oldName = old?.let(::name) ?: "inconnue"
        return "Icône de l'appli : $oldName → ${name(alias)}, $why"
    }

    /** Nom lisible d'un alias. */
    fun name(alias: String): String = when (alias) {
        Mood.CALM.alias -> "Brix au repos"
        Mood.PARTY.alias -> "Brix fait la fête"
        Mood.SLEEP.alias -> "Brix dort"
        Mood.LOVE.alias -> "Brix a les yeux en cœur"
        Mood.MELT.alias -> "Brix fond d'ennui"
        "IconBrixCalmCurious" -> "Brix curieux"
        "IconBrixCalmShades" -> "Brix à lunettes de soleil"
        "IconBrixCalmBand" -> "Brix au bandeau"
        "IconBrixCalmPeek" -> "Brix sort de sa boîte"
        "IconBrixCalmTip" -> "Brix a une idée"
        "IconBrixPartyBand" -> "Brix fait la fête au bandeau"
        "IconBrixPartyDance" -> "Brix danse"
        "IconBrixLoveGift" -> "Brix et son cadeau"
        "IconBrixLoveSurprise" -> "Brix surpris"
        "IconBrixMeltSad" -> "Brix triste"
        "IconBrixMeltPout" -> "Brix boude"
        "IconBrixMeltPause" -> "Brix en pause"
        "IconBrixSleepPillow" -> "Brix dort sur son oreiller"
        "IconHalloween" -> "Halloween"
        "IconChristmas" -> "Noël"
        "IconNational" -> "fête nationale"
        "IconEaster" -> "Pâques"
        else -> "habituelle"
    }

    /**
     * Alias voulu : celui de la saison s'il y en a un, sinon celui de
     * l'humeur si les humeurs sont actives, sinon [default].
     */
    fun wanted(seasonAlias: String?, moodOn: Boolean, mood: Mood, default: String): String =
        seasonAlias ?: if (moodOn) mood.alias else default
}
