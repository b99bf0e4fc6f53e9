/*
 * Draws the four-tab statistics screen from the view model's library and tracked links. Stats and
 * detail figures are computed synchronously and remembered per library (detail also per links).
 * The value history and shop comparison are loaded in an effect, so the value tab can fill its
 * chart later than the other figures. Every tab gets a formatter m that writes amounts in the
 * settings currency. KV draws label and value rows and Bars draws proportional bar lists; every
 * tab is built from the two.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.Completeness
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.Money
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.BarItem
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.formatLocalDate
import ch.eldalia.ui.label
import ch.eldalia.ui.theme.StatusColors

/** Statistiques en quatre onglets : aperçu, collection, valeur, liste d'envies. */
@Composable
fun StatsScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val lib by vm.library.collectAsStateWithLifecycle()
    val links by vm.links.collectAsStateWithLifecycle()
    // Saved across recreation; the when below sends every index from 3 up to the wish tab.
    var tab by rememberSaveable { mutableStateOf(0) }
    // Plain remember, so the loaded pair is lost when the screen leaves composition and has to
    // load again.
    var pair by remember { mutableStateOf<Pair<ValueHistory, List<ShopCompare>>?>(null) }
    // Restarts for each new library value, cancelling any load still running; the previous pair
    // stays shown until the new one arrives.
    LaunchedEffect(lib) { lib?.let { pair = loadStatsPair(vm, it) } }
    val library = lib
    // Recomputed only for a new library instance; the context is used for labels inside the
    // computation.
    val stats = remember(library) { library?.let { computeStats(it, ctx) } }
    val detail = remember(library, links) { library?.let { computeDetailStats(it, links, ctx) } }

    ScreenScaffold(title = stringResource(R.string.nav_stats)) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                listOf(R.string.stat_tab_overview, R.string.stat_tab_collection, R.string.stat_tab_value, R.string.stat_tab_wishlist)
                    .forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(t), maxLines = 1) }) }
            }
            // The tab row is drawn even while data is missing; only the content waits for it.
            if (library == null || stats == null || detail == null) return@Column
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Every amount on the screen goes through Money in the settings currency.
                val m = { v: Double -> Money(v, library.settings.currency).toString() }
                when (tab) {
                    0 -> Overview(library, stats, detail, m)
                    1 -> CollectionTab(stats, detail, m)
                    2 -> ValueTab(vm, library, stats, detail, pair, m)
                    else -> WishTab(detail, m)
                }
            }
        }
    }
}

@Composable
private fun KV(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Barres horizontales proportionnelles à la plus grande valeur. */
@Composable
private fun Bars(items: List<BarItem>, fmt: (Double) -> String = { it.toInt().toString() }) {
    // After the empty text, the loop below simply draws nothing.
    if (items.isEmpty()) Text(stringResource(R.string.stat_none), style = MaterialTheme.typography.bodySmall)
    // Bars are scaled to the largest value; an empty list, or one with no positive value, uses
    // 1.0.
    val max = items.maxOfOrNull { it.value }?.takeIf { it > 0 } ?: 1.0
    items.forEach { b ->
        Row(Modifier.fillMaxWidth().height(22.dp)) {
            Text(b.label, Modifier.weight(0.4f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            Box(Modifier.weight(0.4f).fillMaxHeight().padding(vertical = 4.dp)) {
                // The width fraction is clamped to 0.01 to 1, so zero or negative values still
                // show a sliver. Example: values 50 and 200 give widths 0.25 and 1.
                Box(Modifier.fillMaxWidth((b.value / max).toFloat().coerceIn(0.01f, 1f)).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
            }
            // The default fmt truncates to a whole number, e.g. 7.9 shows as 7.
            Text(fmt(b.value), Modifier.weight(0.2f).padding(start = 6.dp), maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun Overview(lib: Library, s: Stats, d: DetailStats, m: (Double) -> String) {
    val ctx = LocalContext.current
    SectionCard(stringResource(R.string.stat_owned)) {
        KV(stringResource(R.string.stat_copies), s.copies.toString())
        KV(stringResource(R.string.stat_unique), s.uniqueSets.toString())
        // One row per build status, 0 where no copy has it.
        BuildStatus.entries.forEach { KV(it.label(ctx), (s.byStatus[it] ?: 0).toString()) }
        KV(stringResource(R.string.field_pieces), s.pieces.toString())
        KV(stringResource(R.string.field_minifigs), s.minifigs.toString())
    }
    SectionCard(stringResource(R.string.stat_tab_value)) {
        KV(stringResource(R.string.stat_value_estimated), m(s.valueEstimated))
        KV(stringResource(R.string.stat_value_new_all), m(s.valueNew))
        KV(stringResource(R.string.field_retail), m(s.retail))
        KV(stringResource(R.string.chart_paid_total), m(s.paid))
        // Compares the estimated value of priced copies with what they cost, e.g. 300 paid for
        // copies valued at 360 shows 60.
        if (s.paid > 0) KV(stringResource(R.string.gain), m(s.estimatedOfPaid - s.paid))
        // The paid total covers only copies with a price, so the number left out is shown here.
        val noPaid = lib.owned.count { lib.paidOf(it) == null }
        if (noPaid > 0) Text(stringResource(R.string.stat_no_paid, noPaid), style = MaterialTheme.typography.labelSmall)
        if (s.gifts > 0) {
            KV(stringResource(R.string.stat_gifts), s.gifts.toString())
            KV(stringResource(R.string.stat_gifts_value), m(s.giftValue))
        }
        // The retail total includes every owned copy of a set with a retail amount, while the
        // divisor counts only the pieces of sets with a retail price.
        if (s.piecesWithPrice > 0) KV(stringResource(R.string.stat_retail_per_piece), m(s.retail / s.piecesWithPrice))
    }
    SectionCard(stringResource(R.string.section_completeness)) {
        Completeness.entries.forEach { KV(it.label(ctx), (s.completeness[it] ?: 0).toString()) }
        KV(stringResource(R.string.missing_parts), s.missingParts.toString())
    }
    SectionCard(stringResource(R.string.section_situation)) {
        KV(stringResource(R.string.com_on_sale), s.onSale.toString())
        KV(stringResource(R.string.com_retiring), s.retiring.toString())
        KV(stringResource(R.string.com_retired), s.retired.toString())
        KV(stringResource(R.string.situation_wishlist), s.wishlist.toString())
    }
    SectionCard(stringResource(R.string.stat_records)) {
        if (d.records.isEmpty()) Text(stringResource(R.string.stat_none))
        d.records.forEach { (l, v) -> KV(l, v) }
    }
}

@Composable
private fun CollectionTab(s: Stats, d: DetailStats, m: (Double) -> String) {
    // A composable lambda, because stringResource may only be called during composition.
    val days: @Composable (Int) -> String = { stringResource(R.string.stat_days, it) }
    SectionCard(stringResource(R.string.stat_by_theme)) { Bars(s.byTheme) }
    SectionCard(stringResource(R.string.stat_by_year)) { Bars(s.byYear) }
    SectionCard(stringResource(R.string.stat_by_kind)) { Bars(s.byKind) }
    SectionCard(stringResource(R.string.stat_backlog)) {
        Text(stringResource(R.string.stat_built_of_total, s.byStatus[BuildStatus.BUILT] ?: 0, s.copies), style = MaterialTheme.typography.bodySmall)
        KV(stringResource(R.string.stat_backlog_sets), d.backlog.toString())
        KV(stringResource(R.string.stat_backlog_pieces), d.backlogPieces.toString())
        KV(stringResource(R.string.stat_backlog_value), m(d.backlogValue))
        d.backlogAgeDays?.let { KV(stringResource(R.string.stat_backlog_age), days(it)) }
    }
    SectionCard(stringResource(R.string.stat_builds_by_month)) {
        Bars(d.buildsByMonth)
        d.buildDelayDays?.let { KV(stringResource(R.string.stat_build_delay), days(it)) }
        d.fastest?.let { (n, v) -> KV(stringResource(R.string.stat_fastest), "$n · ${days(v)}") }
        d.slowest?.let { (n, v) -> KV(stringResource(R.string.stat_slowest), "$n · ${days(v)}") }
        if (d.delayBySize.isNotEmpty()) {
            Text(stringResource(R.string.stat_delay_by_size), style = MaterialTheme.typography.bodyMedium)
            // Keys are piece thresholds, shown for example as "≥ 500".
            d.delayBySize.forEach { (size, v) -> KV("≥ $size", days(v)) }
        }
    }
    if (d.series.isNotEmpty()) SectionCard(stringResource(R.string.stat_series)) {
        d.series.forEach { p ->
            KV(p.label, "${p.owned} / ${p.total}")
            if (p.missing.isNotEmpty()) Text(stringResource(R.string.stat_series_missing, p.missing.joinToString()), style = MaterialTheme.typography.labelSmall)
            if (p.duplicates > 0) Text(stringResource(R.string.stat_series_dupes, p.duplicates), style = MaterialTheme.typography.labelSmall)
            if (p.unidentified > 0) Text(stringResource(R.string.stat_series_unknown, p.unidentified), style = MaterialTheme.typography.labelSmall)
        }
    }
    SectionCard(stringResource(R.string.stat_retiring_soon)) {
        if (d.retiring.isEmpty()) Text(stringResource(R.string.stat_none), style = MaterialTheme.typography.bodySmall)
        // ♡ marks sets that are on the wishlist.
        d.retiring.forEach { r ->
            KV(r.label + (if (r.wished) " ♡" else ""), r.date.formatLocalDate())
        }
    }
}

/** Périodes du graphique de valeur (jours ; 0 = tout). */
private val PERIODS = listOf(R.string.period_7 to 7, R.string.period_30 to 30, R.string.period_6m to 182,
    R.string.period_1y to 365, R.string.period_3y to 1095, R.string.period_all to 0)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ValueTab(vm: MainViewModel, lib: Library, s: Stats, d: DetailStats, pair: Pair<ValueHistory, List<ShopCompare>>?, m: (Double) -> String) {
    // Default is one year. The choices are 7, 30, 182, 365 and 1095 days, or 0 for all history.
    var period by rememberSaveable { mutableStateOf(365) }
    SectionCard(stringResource(R.string.stat_value_history)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PERIODS.forEach { (l, days) -> FilterChip(selected = period == days, onClick = { period = days }, label = { Text(stringResource(l)) }) }
        }
        // Example: 30 days gives now minus 30 × 86,400,000 ms; period 0 gives 0, which keeps every
        // point. The cut-off is recomputed on each recomposition.
        val from = if (period == 0) 0L else System.currentTimeMillis() - period * 86_400_000L
        val h = pair?.first
        val value = h?.value.orEmpty().filter { it.first >= from }
        val paid = h?.paid.orEmpty().filter { it.first >= from }
        // The chart needs at least two value points in range; the paid points are filtered
        // separately and may be empty.
        if (value.size < 2) Text(stringResource(R.string.not_enough_history), style = MaterialTheme.typography.bodySmall)
        else Chart(value, paid)
        Text(stringResource(R.string.chart_value) + " · " + stringResource(R.string.chart_paid), style = MaterialTheme.typography.labelSmall)
        Text(stringResource(R.string.stat_value_history_hint), style = MaterialTheme.typography.labelSmall)
    }
    SectionCard(stringResource(R.string.stat_value_estimated)) {
        KV(stringResource(R.string.stat_value_estimated), m(s.valueEstimated))
        // Forecasts are summed per owned copy, so duplicates count twice; each line is shown only
        // when its sum is positive.
        val f2 = lib.owned.sumOf { c -> lib.display(lib.sets[c.setNum]?.forecast2)?.amount ?: 0.0 }
        val f5 = lib.owned.sumOf { c -> lib.display(lib.sets[c.setNum]?.forecast5)?.amount ?: 0.0 }
        if (f2 > 0) KV(stringResource(R.string.forecast_2y), m(f2))
        if (f5 > 0) KV(stringResource(R.string.forecast_5y), m(f5))
        // Divides by the pieces of all owned copies, including copies that have no value.
        if (s.pieces > 0) KV(stringResource(R.string.stat_price_per_piece), m(s.valueEstimated / s.pieces))
    }
    SectionCard(stringResource(R.string.stat_value_by_theme)) { Bars(s.valueByTheme, m) }
    SectionCard(stringResource(R.string.stat_top_value)) { Bars(s.top, m) }
    SectionCard(stringResource(R.string.stat_gain_by_theme)) {
        Bars(d.gainByTheme.map { BarItem(it.first, it.second.gain) }, m)
    }
    SectionCard(stringResource(R.string.stat_best_deals)) {
        // deals is sorted best first, so these are the top five. "%+.0f" always shows a sign, e.g.
        // 12.4 gives "+12 %".
        d.deals.take(5).forEach { KV(it.label, "%+.0f %%".format(it.pct)) }
    }
    SectionCard(stringResource(R.string.stat_worst_deals)) {
        // The last five in reverse order, worst first. With fewer than ten deals the two cards
        // overlap, e.g. three deals appear in both.
        d.deals.takeLast(5).reversed().forEach { KV(it.label, "%+.0f %%".format(it.pct)) }
    }
    SectionCard(stringResource(R.string.stat_shops_vs_lego)) {
        Text(stringResource(R.string.stat_shops_vs_lego_explain), style = MaterialTheme.typography.bodySmall)
        // Empty until loadStatsPair finishes.
        val shops = pair?.second.orEmpty()
        if (shops.isEmpty()) Text(stringResource(R.string.stat_none), style = MaterialTheme.typography.bodySmall)
        shops.forEach { c ->
            KV(c.shop, "%+.1f %%".format(c.currentPct))
            Text(stringResource(R.string.stat_shop_detail, c.sets, "%+.1f %%".format(c.historyPct), c.readings), style = MaterialTheme.typography.labelSmall)
            // Shown only when the shop has at least one promo; the share is a fraction, so it is
            // multiplied by 100.
            c.promoDepth?.let { Text(stringResource(R.string.stat_shop_promos, "%.0f %%".format(c.promoRate * 100), "%.0f %%".format(it)), style = MaterialTheme.typography.labelSmall) }
        }
    }
    InsuranceReportCard(vm)
}

/** Courbe de la valeur (couleur « construit ») et des prix payés cumulés (couleur « scellé »). */
@Composable
private fun Chart(value: List<Pair<Long, Double>>, paid: List<Pair<Long, Double>>) {
    // ValueTab only calls Chart with at least two value points, so minOf and maxOf always have
    // data. The x range is at least 1 ms wide and the y range at least 1.0, which keeps both
    // divisions in p away from zero.
    val all = value + paid
    val x0 = all.minOf { it.first }; val x1 = all.maxOf { it.first }.coerceAtLeast(x0 + 1)
    val y1 = all.maxOf { it.second }.coerceAtLeast(1.0)
    Canvas(Modifier.fillMaxWidth().height(140.dp)) {
        // Time maps linearly across the width; value is inverted so 0 sits at the bottom, e.g.
        // half of y1 lands at mid-height.
        fun p(t: Long, v: Double) = Offset(size.width * (t - x0) / (x1 - x0), size.height * (1 - (v / y1).toFloat()))
        fun line(pts: List<Pair<Long, Double>>, c: Color) =
            pts.zipWithNext().forEach { (a, b) -> drawLine(c, p(a.first, a.second), p(b.first, b.second), strokeWidth = 4f) }
        line(value, StatusColors.built)
        // The paid line is drawn after the value line and therefore on top of it.
        line(paid, StatusColors.sealed)
    }
}

@Composable
private fun WishTab(d: DetailStats, m: (Double) -> String) {
    val w = d.wish
    val priced = w.filter { it.best != null }
    // Savings use only sets with both a best offer and a retail price; the count is shown below
    // the total.
    val both = w.filter { it.best != null && it.retail != null }
    SectionCard(stringResource(R.string.stat_tab_wishlist)) {
        KV(stringResource(R.string.stat_wish_sets), w.size.toString())
        KV(stringResource(R.string.stat_wish_priced), priced.size.toString())
        if (w.size > priced.size) KV(stringResource(R.string.stat_wish_no_price), (w.size - priced.size).toString())
        // Safe, because priced holds only entries with a best price.
        KV(stringResource(R.string.stat_wish_best_total), m(priced.sumOf { it.best!! }))
        KV(stringResource(R.string.stat_wish_retail_total), m(w.sumOf { it.retail ?: 0.0 }))
        // Can be negative when the best offers are above retail.
        KV(stringResource(R.string.stat_wish_saving), m(both.sumOf { it.retail!! - it.best!! }))
        Text(stringResource(R.string.stat_wish_saving_sub, both.size), style = MaterialTheme.typography.labelSmall)
        // Counts sets whose best offer is at or below their target price.
        KV(stringResource(R.string.stat_wish_under_target), w.count { it.best != null && it.target != null && it.best <= it.target }.toString())
    }
    SectionCard(stringResource(R.string.stat_wish_list)) {
        if (w.isEmpty()) Text(stringResource(R.string.stat_none))
        w.forEach { p ->
            Column {
                Text(p.label, style = MaterialTheme.typography.bodyLarge)
                // A best price without a shop name is shown with an empty shop.
                p.best?.let { Text(stringResource(R.string.stat_wish_best, m(it), p.shop.orEmpty()), style = MaterialTheme.typography.labelSmall) }
                p.retail?.let { Text(stringResource(R.string.stat_wish_retail, m(it)), style = MaterialTheme.typography.labelSmall) }
                p.target?.let { Text(stringResource(R.string.stat_wish_target, m(it)), style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}
