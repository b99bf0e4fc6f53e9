package ch.eldalia.data.repo

import ch.eldalia.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil

/**
 * État global du rafraîchissement du parc : fraîcheur des sources (BrickEconomy, BrickLink,
 * recherche des boutiques), budgets, et la liste des sets en retard.
 *
 * LECTURE SEULE : tout vient de la base locale et des préférences.
 *
 * Le délai de rafraîchissement demandé par le réglage peut ÊTRE AUGMENTÉ si le parc est trop
 * gros pour le quota.
 */
data class UpdateReport(
    // --- la collection ---
    val sets: Int,
    val owned: Int,
    val wished: Int,
    val delayDays: Int,
    val minDays: Int,
    val hasBrickEconomy: Boolean,
    val be: Freshness,
    val beViaCollection: Int,  // sets remontés via la collection dans les 3 derniers jours
    val beIndividual: Int,     // sets servis individuellement
    val beShare: Boolean,      // ma collection est-elle partagée
    val bePending: Int,        // sets pas encore envoyés
    val beAutoUsed: Int,
    val beServerLeft: Int,
    val hasBrickLink: Boolean,
    val bl: Freshness,
    // --- la toile ---
    val shops: Freshness,
    val shopErrors: Int,
    val info: Freshness,       // fiches LEGO (catalogue)
    // --- synthèse ---
    val daysToFresh: Int,
    val staleSets: List<StaleSet>
) {
    companion object {
        /**
         * One day in milliseconds. All ages here are wall-clock millisecond differences.
         */
        const val DAY = 86_400_000L
        /** Délai max du réglage. */
        const val MAX_DAYS = 15
        /** Au-delà, un prix de boutique n'est plus "à jour". */
        const val SHOP_MAX_AGE = 36 * 3_600_000L
        /** Âge max d'une fiche LEGO : 30 j. */
        const val INFO_DAYS = 30

        /**
         * Délai minimal (en jours, entre 1 et MAX_DAYS) pour que les sets servis
         * individuellement tiennent dans le budget quotidien : 75 pts, moins 1 si la
         * collection est partagée, moins 1 par tranche de 30 sets remontés via la collection.
         */
        fun minDays(individual: Int, viaCollection: Int, share: Boolean): Int {
            // Example: shared collection and 45 sets via collection give 75 - 1 - 2 = 72 points,
            // so 150 individual sets need ceil(150/72) = 3 days. The floor of 1 keeps the division
            // below from hitting zero.
            val budget = (75 - (if (share) 1 else 0) -
                ceil(viaCollection / 30.0).toInt()).coerceAtLeast(1)
            // No individual sets still give 1 day. The cap keeps the result at or below MAX_DAYS,
            // so the coerceIn in compute always has min ≤ max.
            return ceil(individual.toDouble() / budget).toInt().coerceIn(1, MAX_DAYS)
        }

        private fun fresh(now: Long, maxAge: Long, times: List<Long>): Freshness {
            // Negative timestamps land in none of the three counts.
            val fresh = times.count { it > 0 && now - it <= maxAge }
            val stale = times.count { it > 0 && now - it > maxAge }
            val never = times.count { it == 0L }
            return Freshness(fresh, stale, never)
        }

        suspend fun compute(c: AppContainer): UpdateReport = withContext(Dispatchers.IO) {
            val s = c.settingsStore.current()
            val now = System.currentTimeMillis()
            // Les MOC et les exemplaires disparus sont exclus.
            val copies = c.dao.activeCopies().filter { !it.gone && !it.setNum.startsWith("MOC-", true) }
            val bySet = copies.groupBy { it.setNum }
            val catalog = c.dao.allSets().filter { it.setNum in bySet }
            // Keeps sets whose every active copy is on the wishlist.
            val wishedOnly = bySet.filterValues { list -> list.none { !it.wishlist } }.keys

            // BrickEconomy : le délai effectif est celui du réglage, relevé au minimum
            // qui tient dans le quota.
            val q = c.beQuota
            // The newer of a direct fetch and a collection upload is used.
            fun lastValue(set: String) = maxOf(q.lastFetch(set), q.lastCollection(set))
            val share = c.beSync.shareCollection
            // "Via ma collection" = le set a été remonté par la collection dans les 3 derniers jours.
            val viaCollection = catalog.count { now - q.lastCollection(it.setNum) < 3 * UpdateReport.DAY }
            val individual = catalog.size - viaCollection
            val minDays = minDays(individual, viaCollection, share)
            // The user setting is only ever raised to minDays, never lowered below it.
            val days = s.priceMaxAgeDays.coerceIn(minDays, MAX_DAYS)
            val beMaxAge = days * UpdateReport.DAY
            val beTime = catalog.associate { it.setNum to lastValue(it.setNum) }
            val beFresh = fresh(now, beMaxAge, catalog.map { beTime[it.setNum] ?: 0L })

            // BrickLink : on ne suit que les PRIX.
            val priceFields = setOf("VALUE_NEW", "VALUE_USED")
            val blTime = HashMap<String, Long>()
            c.dao.allFieldValues().asSequence()
                .filter { it.source == "BRICKLINK" && it.field in priceFields && it.setNum in bySet }
                .forEach { blTime[it.setNum] = maxOf(blTime[it.setNum] ?: 0L, it.fetchedAt) }
            // BrickLink reuses the BrickEconomy delay rather than a delay of its own.
            val blFresh = fresh(now, beMaxAge, catalog.map { blTime[it.setNum] ?: 0L })

            // Boutiques : une vérification sans erreur reste à jour pendant SHOP_MAX_AGE.
            val links = c.dao.activeLinks().filter { it.setNum in bySet }
            // Links with an error are left out of all three counts and appear only in shopErrors.
            val shopFresh = links.count { it.lastError.isBlank() && it.lastCheck > 0 && now - it.lastCheck <= SHOP_MAX_AGE }
            val shopStale = links.count { it.lastError.isBlank() && it.lastCheck > 0 && now - it.lastCheck > SHOP_MAX_AGE }
            val shopNever = links.count { it.lastError.isBlank() && it.lastCheck == 0L }
            val shops = Freshness(shopFresh, shopStale, shopNever)
            val shopErrors = links.count { it.lastError.isNotBlank() }

            // Fiches LEGO : à jour pendant INFO_DAYS jours.
            val infoMaxAge = INFO_DAYS * UpdateReport.DAY
            val info = fresh(now, infoMaxAge, catalog.map { it.lastCatalogFetch })

            // détail par set : le set n'est pas à jour si l'UNE des sources cochées l'a en retard
            val stale = catalog.mapNotNull { set ->
                val parts = buildList {
                    if (s.hasBrickEconomy) add(beTime[set.setNum] ?: 0L)
                    if (s.hasBrickLink) add(blTime[set.setNum] ?: 0L)
                }
                // With neither source enabled, the list is empty and the set is never reported
                // late.
                val oldest = parts.minOrNull() ?: return@mapNotNull null
                // A timestamp of 0 means never fetched. Such a set counts as late, and sorting by
                // oldest puts it first.
                if (oldest > 0 && now - oldest <= beMaxAge) null
                else StaleSet(set.setNum, oldest, set.setNum in wishedOnly)
            }.sortedBy { it.oldest }

            // Projection : sets BrickEconomy en retard, hors ceux remontés via la collection,
            // divisés par le budget quotidien → nombre de jours pour tout remettre à jour.
            val staleEconomy = if (s.hasBrickEconomy) catalog.count { set ->
                now - q.lastCollection(set.setNum) >= 3 * UpdateReport.DAY &&
                    !(beTime[set.setNum]?.let { it != 0L && now - it <= beMaxAge } ?: false)
            } else 0
            // Budget quotidien : 75 pts, moins le partage, moins les fenêtres de collection.
            val budgetActif = (75 - (if (share) 1 else 0) -
                kotlin.math.ceil(viaCollection / 30.0).toInt()).coerceAtLeast(1)
            // When late sets exist but none count for BrickEconomy (BrickLink only, or sets fed by
            // the collection), one day is shown.
            val daysToFresh = when {
                stale.isEmpty() -> 0
                staleEconomy > 0 -> kotlin.math.ceil(staleEconomy.toDouble() / budgetActif).toInt().coerceAtLeast(1)
                else -> 1
            }

            UpdateReport(
                sets = catalog.size,
                owned = catalog.size - catalog.count { it.setNum in wishedOnly },
                wished = catalog.count { it.setNum in wishedOnly },
                delayDays = days,
                minDays = minDays,
                hasBrickEconomy = s.hasBrickEconomy,
                be = beFresh,
                beViaCollection = viaCollection,
                beIndividual = individual,
                beShare = share,
                bePending = c.beSync.toSend.coerceAtLeast(0),
                beAutoUsed = q.autoUsed(),
                beServerLeft = q.serverLeft(),
                hasBrickLink = s.hasBrickLink,
                bl = blFresh,
                shops = shops,
                shopErrors = shopErrors,
                info = info,
                daysToFresh = daysToFresh,
                staleSets = stale
            )
        }
    }
}
