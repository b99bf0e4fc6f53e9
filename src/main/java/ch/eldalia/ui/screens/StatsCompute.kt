/*
 * Turns the library and its price snapshots into the figures shown on the statistics screen.
 * computeStats and computeDetailStats both start from lib.owned and use valueOf and paidOf per
 * copy. A copy whose set is unknown, or whose amount can't be converted, adds zero to sums and is
 * left out of records and averages that need the value. valueHistory and shopComparison work
 * directly on snapshot rows, selected by their kind strings. Apart from the clock, the system time
 * zone and the context used for labels, every function depends only on its arguments.
 */
package ch.eldalia.ui.screens

import android.content.Context
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.db.TrackedLinkEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.Money
import ch.eldalia.ui.components.BarItem
import ch.eldalia.ui.formatDate
import ch.eldalia.ui.label
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

// Calculs des statistiques, tous dans la monnaie d'affichage ([Library.display]).

private fun Library.amount(m: Money?): Double? = display(m)?.amount

/** Valeur de remplacement d'un exemplaire : neuf s'il est scellé, occasion sinon (chacune en repli de l'autre). */
internal fun Library.valueOf(c: CopyEntity): Double? {
    // A copy whose set number is missing from sets has no value at all.
    val v = sets[c.setNum] ?: return null
    // Example: a sealed copy with no new value and a used value of 40 is worth 40.
    return if (c.buildStatus == BuildStatus.SEALED.name) amount(v.valueNew) ?: amount(v.valueUsed)
    else amount(v.valueUsed) ?: amount(v.valueNew)
}

/**
 * The purchase price is converted from its own currency; the result is null when no price was
 * recorded or when conversion gives no amount.
 */
internal fun Library.paidOf(c: CopyEntity): Double? = c.purchasePrice?.let { amount(Money(it, c.purchaseCurrency)) }

/**
 * Day boundaries follow the device time zone, so the same instant can fall on different days on
 * phones set to different zones.
 */
private fun Long.toDay(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * Highest value first; equal values keep their map order.
 */
private fun <K> Map<K, Number>.bars(label: (K) -> String): List<BarItem> =
    map { (k, v) -> BarItem(label(k), v.toDouble()) }.sortedByDescending { it.value }

/** Chiffres de la collection possédée (hors liste d'envies, vendus et démontés). */
fun computeStats(lib: Library, ctx: Context): Stats {
    val owned = lib.owned
    // Contains null for each copy whose set is unknown; the sums below count those as 0.
    val views = owned.map { lib.sets[it.setNum] }
    // Distinct known sets, used for the commercial-status counts, so a set owned twice counts once
    // there.
    val unique = owned.map { it.setNum }.distinct().mapNotNull { lib.sets[it] }
    val withPaid = owned.filter { lib.paidOf(it) != null }
    val gifts = owned.filter { it.gift }
    // Copies of unknown sets, or sets without a theme, are grouped under "?".
    val theme = { c: CopyEntity -> lib.sets[c.setNum]?.theme ?: "?" }
    // Rules for the fields below. Unknown status strings count as SEALED in byStatus. byTheme,
    // valueByTheme and top keep 10 entries each. byYear drops year 0 (unknown) and runs oldest
    // first. The !! in paid is safe because withPaid only holds copies with a paid amount.
    // piecesWithPrice counts pieces only of copies whose set has a retail price. wishlist counts
    // from lib.copies, not owned, so it includes copies that are not in the collection.
    return Stats(
        copies = owned.size,
        uniqueSets = unique.size,
        byStatus = owned.groupingBy { runCatching { BuildStatus.valueOf(it.buildStatus) }.getOrDefault(BuildStatus.SEALED) }.eachCount(),
        pieces = views.sumOf { it?.pieces ?: 0 },
        minifigs = views.sumOf { it?.minifigs ?: 0 },
        valueNew = views.sumOf { lib.amount(it?.valueNew) ?: 0.0 },
        valueEstimated = owned.sumOf { lib.valueOf(it) ?: 0.0 },
        retail = views.sumOf { lib.amount(it?.retail) ?: 0.0 },
        paid = withPaid.sumOf { lib.paidOf(it)!! },
        estimatedOfPaid = withPaid.sumOf { lib.valueOf(it) ?: 0.0 },
        piecesWithPrice = owned.filter { lib.sets[it.setNum]?.retail != null }.sumOf { lib.sets[it.setNum]?.pieces ?: 0 },
        gifts = gifts.size,
        giftValue = gifts.sumOf { lib.valueOf(it) ?: 0.0 },
        completeness = owned.groupingBy { lib.completeness(it) }.eachCount(),
        byTheme = owned.groupingBy(theme).eachCount().bars { it }.take(10),
        byYear = owned.groupingBy { lib.sets[it.setNum]?.year ?: 0 }.eachCount().filterKeys { it > 0 }
            .toSortedMap().map { (y, n) -> BarItem(y.toString(), n.toDouble()) },
        byKind = owned.groupingBy { lib.sets[it.setNum]?.kind ?: ItemKind.SET }.eachCount().bars { it.label(ctx) },
        valueByTheme = owned.groupBy(theme).mapValues { (_, l) -> l.sumOf { lib.valueOf(it) ?: 0.0 } }
            .filterValues { it > 0 }.bars { it }.take(10),
        top = owned.mapNotNull { c -> lib.valueOf(c)?.let { BarItem(lib.sets[c.setNum]?.name ?: c.setNum, it) } }
            .sortedByDescending { it.value }.take(10),
        wishlist = lib.copies.count { it.wishlist && !it.gone },
        missingParts = owned.sumOf { c -> lib.missingByCopy[c.id].orEmpty().sumOf { it.quantity } },
        retired = unique.count { it.commercial == CommercialStatus.RETIRED },
        retiring = unique.count { it.commercial == CommercialStatus.RETIRING },
        onSale = unique.count { it.commercial == CommercialStatus.ON_SALE },
    )
}

/** Détails : bonnes affaires, à construire, rythme de construction, retraits, séries, records, envies. */
fun computeDetailStats(lib: Library, links: List<TrackedLinkEntity>, ctx: Context): DetailStats {
    val owned = lib.owned
    val name = { c: CopyEntity -> lib.sets[c.setNum]?.name ?: c.setNum }
    val today = LocalDate.now()
    // Copies with no purchase price, or a price of 0 or less, are skipped, as are copies without a
    // value; the rest are sorted by pct, highest first.
    val deals = owned.mapNotNull { c ->
        val paid = lib.paidOf(c)?.takeIf { it > 0 } ?: return@mapNotNull null
        lib.valueOf(c)?.let { Deal(name(c), paid, it) }
    }.sortedByDescending { it.pct }
    // Only copies with both amounts are kept, which makes the !! in the sums safe. Themes are
    // sorted by total gain, highest first.
    val gainByTheme = owned.filter { lib.paidOf(it) != null && lib.valueOf(it) != null }
        .groupBy { lib.sets[it.setNum]?.theme ?: "?" }
        .map { (t, l) -> t to Deal(t, l.sumOf { lib.paidOf(it)!! }, l.sumOf { lib.valueOf(it)!! }) }
        .sortedByDescending { it.second.gain }
    // Every status other than BUILT counts as backlog, including unknown strings.
    val backlog = owned.filter { it.buildStatus != BuildStatus.BUILT.name }
    // A build date is required here, which makes the buildDate!! used for delays and monthly
    // counts safe.
    val built = owned.filter { it.buildStatus == BuildStatus.BUILT.name && it.buildDate != null }
    // Délai achat → construction (jours) des sets construits dont on connaît les deux dates.
    val delays = built.mapNotNull { c ->
        c.purchaseDate?.let { p -> c to ChronoUnit.DAYS.between(p.toDay(), c.buildDate!!.toDay()).toInt().coerceAtLeast(0) }
    }
    // Twelve first-of-month dates, oldest first, ending with the current month.
    val months = (11 downTo 0).map { today.minusMonths(it.toLong()).withDayOfMonth(1) }
    // Distinct set numbers of wishlist copies that are not gone; one set wished twice appears
    // once.
    val wished = lib.copies.filter { it.wishlist && !it.gone }.map { it.setNum }.distinct()
    // Owned and wished sets whose exit date is today or later, soonest first, each flagged as
    // owned and/or wished; sets without an exit date are skipped.
    val retiring = (owned.map { it.setNum } + wished).distinct().mapNotNull { n ->
        val d = lib.sets[n]?.exitDate?.takeIf { !it.isBefore(today) } ?: return@mapNotNull null
        Retiring(lib.sets[n]?.name ?: n, d, owned.any { it.setNum == n }, n in wished)
    }.sortedBy { it.date }
    // Only series with at least one owned copy are listed. Example: copies with variants A, A and
    // blank against three variants give 1 of 3 owned, 1 duplicate and 1 unidentified copy.
    val series = lib.variantsBySeries.mapNotNull { (s, variants) ->
        val copies = owned.filter { it.setNum == s }
        if (copies.isEmpty()) return@mapNotNull null
        val have = copies.mapNotNull { c -> c.variant.takeIf { it.isNotBlank() } }
        SeriesProgress(lib.sets[s]?.name ?: s, variants.count { it.variantNum in have }, variants.size,
            variants.filter { it.variantNum !in have }.map { it.name }, have.size - have.distinct().size, copies.size - have.size)
    }
    // Pairs each copy with its set, dropping copies whose set is unknown.
    val views = owned.mapNotNull { c -> lib.sets[c.setNum]?.let { c to it } }
    // listOfNotNull drops records that don't apply. The largest-set and minifig records need a
    // count above 0; oldest needs a year; first purchase, top value and top paid need those
    // amounts. Among ties, maxByOrNull and minByOrNull return the first. Amounts are shown in the
    // settings currency.
    val records = listOfNotNull(
        views.maxByOrNull { it.second.pieces ?: 0 }?.takeIf { (it.second.pieces ?: 0) > 0 }
            ?.let { ctx.getString(R.string.rec_biggest) to "${it.second.name} (${it.second.pieces})" },
        views.filter { it.second.year != null }.minByOrNull { it.second.year!! }
            ?.let { ctx.getString(R.string.rec_oldest) to "${it.second.name} (${it.second.year})" },
        owned.filter { it.purchaseDate != null }.minByOrNull { it.purchaseDate!! }
            ?.let { ctx.getString(R.string.rec_first) to "${name(it)} (${it.purchaseDate.formatDate()})" },
        owned.filter { lib.valueOf(it) != null }.maxByOrNull { lib.valueOf(it)!! }
            ?.let { ctx.getString(R.string.rec_value) to "${name(it)} (${Money(lib.valueOf(it)!!, lib.settings.currency)})" },
        owned.filter { lib.paidOf(it) != null }.maxByOrNull { lib.paidOf(it)!! }
            ?.let { ctx.getString(R.string.rec_paid) to "${name(it)} (${Money(lib.paidOf(it)!!, lib.settings.currency)})" },
        views.maxByOrNull { it.second.minifigs ?: 0 }?.takeIf { (it.second.minifigs ?: 0) > 0 }
            ?.let { ctx.getString(R.string.rec_minifigs) to "${it.second.name} (${it.second.minifigs})" },
        views.groupingBy { it.second.theme ?: "?" }.eachCount().maxByOrNull { it.value }
            ?.let { ctx.getString(R.string.rec_theme) to "${it.key} (${it.value})" },
    )
    // For each wished set, the cheapest link that is not deleted, has a price, and is not known to
    // be out of stock (unknown stock counts as available). Prices that can't be converted are
    // dropped. The target is parsed from the set's TARGET_PRICE field.
    val wish = wished.map { n ->
        val v = lib.sets[n]
        // Meilleure offre suivie, hors ruptures de stock connues.
        val best = links.filter { it.setNum == n && !it.deleted && it.hasPrice && it.inStock != false }
            .mapNotNull { l -> lib.amount(Money(l.price!!, l.currency))?.let { it to l.shop } }.minByOrNull { it.first }
        WishPrice(v?.name ?: n, best?.first, best?.second, lib.amount(v?.retail),
            lib.amount(Money.parse(v?.fields?.get(Field.TARGET_PRICE)?.value)))
    }
    // backlogAgeDays averages days since purchase, or since creation when there is no purchase
    // date, and is null for an empty backlog. Delays are clamped to 0, so a build dated before its
    // purchase counts as 0 days. Months are labelled like "03.<year>". delayBySize puts each delay
    // under the largest threshold not above the set's piece count, e.g. 600 pieces go under 500
    // and unknown counts under 0. Thresholds run in ascending order.
    return DetailStats(
        deals = deals,
        gainByTheme = gainByTheme,
        backlog = backlog.size,
        backlogPieces = backlog.sumOf { lib.sets[it.setNum]?.pieces ?: 0 },
        backlogValue = backlog.sumOf { lib.valueOf(it) ?: 0.0 },
        backlogAgeDays = backlog.map { ChronoUnit.DAYS.between((it.purchaseDate ?: it.createdAt).toDay(), today).toInt() }
            .takeIf { it.isNotEmpty() }?.average()?.toInt(),
        buildsByMonth = months.map { m ->
            BarItem("%02d.%d".format(m.monthValue, m.year), built.count { it.buildDate!!.toDay().withDayOfMonth(1) == m }.toDouble())
        },
        buildDelayDays = delays.takeIf { it.isNotEmpty() }?.map { it.second }?.average()?.toInt(),
        // Tranches de pièces : 0, 250, 500, 1000, 2000 et plus.
        delayBySize = delays.groupBy { (c, _) -> listOf(2000, 1000, 500, 250, 0).first { (lib.sets[c.setNum]?.pieces ?: 0) >= it } }
            .mapValues { (_, l) -> l.map { it.second }.average().toInt() }.toSortedMap(),
        fastest = delays.minByOrNull { it.second }?.let { name(it.first) to it.second },
        slowest = delays.maxByOrNull { it.second }?.let { name(it.first) to it.second },
        retiring = retiring,
        series = series,
        records = records,
        wish = wish,
    )
}

/**
 * Valeur de la collection au fil du temps (à chaque jour de relevé NEW/USED, le dernier relevé
 * connu de chaque exemplaire) et prix payés cumulés à chaque date d'achat.
 */
fun valueHistory(lib: Library, snaps: List<PriceSnapshotEntity>): ValueHistory {
    val owned = lib.owned
    // Only NEW and USED readings count here; they are grouped by set number.
    val bySet = snaps.filter { it.kind == "NEW" || it.kind == "USED" }.groupBy { it.setNum }
    // Sorting newest first and then keeping one entry per local day keeps each day's latest
    // reading time; reversing puts the days back in ascending order. Example: readings at 09:00
    // and 18:00 on the same day give one point at 18:00, which includes both.
    val days = bySet.filterKeys { n -> owned.any { it.setNum == n } }.values.flatten().map { it.date }.sortedDescending()
        .distinctBy { it.toDay() }.reversed()
    // At each point, every owned copy adds its latest reading up to that time in the kind matching
    // its status (NEW if sealed, otherwise USED), falling back to the latest reading of either
    // kind. A copy with no reading, or one that can't be converted, adds 0; two copies of one set
    // each add.
    val value = days.map { t ->
        t to owned.sumOf { c ->
            val last = bySet[c.setNum].orEmpty().filter { it.date <= t }
            val want = if (c.buildStatus == BuildStatus.SEALED.name) "NEW" else "USED"
            val s = last.filter { it.kind == want }.maxByOrNull { it.date } ?: last.maxByOrNull { it.date }
            s?.let { lib.amount(Money(it.amount, it.currency)) } ?: 0.0
        }
    }
    var sum = 0.0
    // Running total, one point per priced copy in purchase order, e.g. 100 and then 50 give (d1,
    // 100) and (d2, 150); purchases on the same date give several points.
    val paid = owned.filter { it.purchaseDate != null && lib.paidOf(it) != null }.sortedBy { it.purchaseDate }
        .map { c -> sum += lib.paidOf(c)!!; c.purchaseDate!! to sum }
    return ValueHistory(value, paid)
}

/**
 * Boutiques face au prix LEGO : écart du dernier relevé de chaque set, écart moyen de tous les
 * relevés, et part des relevés en promotion (prix habituel annoncé au-dessus du prix) avec sa
 * profondeur moyenne.
 */
fun shopComparison(lib: Library, snaps: List<PriceSnapshotEntity>): List<ShopCompare> {
    // Latest RETAIL reading per set, converted; null when it can't be converted.
    val retail = snaps.filter { it.kind == "RETAIL" }.groupBy { it.setNum }
        .mapValues { (_, l) -> l.maxBy { it.date }.let { lib.amount(Money(it.amount, it.currency)) } }
    // Regular prices match an offer only when recorded with the same source, set and exact
    // timestamp; for duplicate keys, the last row wins.
    val regular = snaps.filter { it.kind == "OFFER_REGULAR" }.associateBy { Triple(it.source, it.setNum, it.date) }
    // Only offers for sets with a positive retail price are kept, which makes retail[...]!! inside
    // pct safe. Offers are then grouped by shop.
    return snaps.filter { it.kind == "OFFER" && (retail[it.setNum] ?: 0.0) > 0 }.groupBy { it.source }.map { (shop, l) ->
        fun pct(s: PriceSnapshotEntity) = ((lib.amount(Money(s.amount, s.currency)) ?: s.amount) / retail[s.setNum]!! - 1) * 100
        // Each set's latest offer as a percentage difference from retail, e.g. 80 against 100
        // gives -20. pct falls back to the raw amount when conversion fails.
        val current = l.groupBy { it.setNum }.values.map { pct(it.maxBy { s -> s.date }) }
        // Discount from the regular price, using raw amounts, e.g. 75 against a regular 100 gives
        // 25.
        val promos = l.mapNotNull { s -> regular[Triple(shop, s.setNum, s.date)]?.let { (1 - s.amount / it.amount) * 100 } }
        // The promo share is a fraction of readings, not of sets, and promoDepth is null without
        // any promo. Shops are sorted by current difference, lowest (cheapest against retail)
        // first.
        ShopCompare(shop, current.average(), current.size, l.map { pct(it) }.average(), l.size,
            promos.size.toDouble() / l.size, promos.takeIf { it.isNotEmpty() }?.average())
    }.sortedBy { it.currentPct }
}
