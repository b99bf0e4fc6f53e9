/*
 * Builds a screen that turns the wishlisted sets into a list to share, either as a PDF through the
 * view model or as plain text through the system share sheet. The library and tracked-link flows
 * are folded into one row per set, holding a LEGOCOM price and the cheapest usable shop link. The
 * user picks rows by checkbox or by price range, hides sources globally or per row, and orders by
 * price or by theme. All these choices sit in saveable state, and shareItems reads them when a
 * share button is pressed, so the PDF and the text get the same items in the on-screen order.
 */
package ch.eldalia.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.Source
import ch.eldalia.data.repo.Money
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.util.WishShareItem
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Partage de la wish-list : prix LEGO.com (catalogue, sinon lien LEGO.com suivi),
 * boutique suivie la moins chère, filtre par plage de prix, tri par prix ou par thème.
 */
@Composable
fun WishlistShareScreen(vm: MainViewModel, nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lib by vm.library.collectAsStateWithLifecycle()
    val links by vm.links.collectAsStateWithLifecycle()
    // Until the library flow has produced a value, the composable returns early and draws nothing.
    val library = lib ?: return
    val cur = library.settings.currency

    // Converts through library.display and keeps only the amount, so a Money that cannot be
    // converted, or is null, gives null rather than a raw figure.
    fun display(m: Money?): Double? = library.display(m)?.amount

    // Recomputed whenever the library or the links change. distinct() yields one row per set even
    // when several wishlist copies share a set number, and sets missing from library.sets are
    // dropped.
    val rows = remember(library, links) {
        library.copies.filter { it.wishlist }.map { it.setNum }.distinct().mapNotNull { n ->
            val sv = library.sets[n] ?: return@mapNotNull null
            val lc = sv.fields[Field.RETAIL_PRICE]?.candidates?.firstOrNull { it.source == Source.LEGOCOM }
            // A link counts only with no recorded error, a price, and stock that is not known to
            // be out: inStock == null still passes.
            val tracked = links.filter {
                it.setNum == n && it.lastError.isBlank() && it.hasPrice && it.inStock != false
            }
            val legoL = tracked.firstOrNull { it.url.contains("lego.com", true) }
            // The cheapest non-lego.com link, compared by converted amount; when conversion gives
            // null, the raw price is compared instead, whatever its currency.
            val shop = tracked.filter { !it.url.contains("lego.com", true) }.minByOrNull {
                display(Money(it.price!!, it.currency)) ?: it.price!!
            }
            // The LEGO price prefers the converted catalogue candidate and falls back to the
            // tracked lego.com link's raw price. The URL falls back to a product page built from
            // shortNum when no lego.com link is tracked.
            WishRow(
                n, sv.shortNum, sv.name, sv.theme, sv.pieces, sv.image,
                display(Money.parse(lc?.value)) ?: legoL?.price,
                legoL?.url ?: ("https://www.lego.com/fr-ch/product/" + sv.shortNum),
                shop?.shop, shop?.price?.let { display(Money(it, shop.currency)) },
                shop?.url,
            )
        }
    }

    // The initial value is computed only on first composition (or restored), so every row starts
    // checked, but rows that appear later start unchecked.
    var checked by rememberSaveable { mutableStateOf(rows.map { it.setNum }.toSet()) }
    var title by rememberSaveable { mutableStateOf(ctx.getString(R.string.share_wish_default_title)) }
    var intro by rememberSaveable { mutableStateOf("") }
    var minPrice by rememberSaveable { mutableStateOf("") }
    var maxPrice by rememberSaveable { mutableStateOf("") }
    var byTheme by rememberSaveable { mutableStateOf(false) }
    var showLego by rememberSaveable { mutableStateOf(true) }
    var showShop by rememberSaveable { mutableStateOf(true) }
    // Per-row opt-outs keyed by setNum; they apply only while the matching global switch is on.
    var hideLego by rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    var hideShop by rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // Plain remember, not saveable: a progress flag is not restored after recreation.
    var busy by remember { mutableStateOf(false) }

    // Rows without a theme sort under "~", which comes after themes starting with ASCII letters or
    // digits; rows without refPrice go last in either order.
    val sorted = if (byTheme) rows.sortedWith(compareBy({ it.theme ?: "~" }, { it.refPrice ?: Double.MAX_VALUE }))
    else rows.sortedBy { it.refPrice ?: Double.MAX_VALUE }
    val selected = sorted.filter { it.setNum in checked }

    // Rebuilt on each call from the current toggles, so it reflects choices made just before the
    // share button is pressed.
    fun shareItems(): List<WishShareItem> = selected.map { row ->
        val showL = showLego && row.setNum !in hideLego
        val showS = showShop && row.setNum !in hideShop
        // LEGO.com au meilleur prix : si son prix n'est pas affiché, LEGO.com prend l'emplacement boutique
        if (row.legoBest && showS) {
            WishShareItem(row.number, row.name, row.theme, row.pieces, row.image,
                legoPrice = if (showL) row.legoPrice else null, legoUrl = row.legoUrl,
                shopName = if (showL) null else "LEGO.com",
                shopPrice = if (showL) null else row.legoPrice,
                shopUrl = if (showL) null else row.legoUrl, legoBest = showL)
        } else {
            // A shop appears only if one was found; legoUrl is passed even when the LEGO price is
            // hidden.
            val withShop = showS && row.shopUrl != null
            WishShareItem(row.number, row.name, row.theme, row.pieces, row.image,
                legoPrice = if (showL) row.legoPrice else null, legoUrl = row.legoUrl,
                shopName = if (withShop) row.shopName else null,
                shopPrice = if (withShop) row.shopPrice else null,
                shopUrl = if (withShop) row.shopUrl else null)
        }
    }

    // Two decimals with the French decimal comma: 12.5 with currency "X" gives "12,50 X".
    fun money(v: Double) = String.format(Locale.FRANCE, "%.2f %s", v, cur)

    ScreenScaffold(stringResource(R.string.share_wish_title), { nav.popBackStack() }) { p ->
        Column(Modifier.padding(p).fillMaxSize()) {
            if (rows.isEmpty()) {
                Text(stringResource(R.string.share_wish_empty), Modifier.padding(16.dp))
            } else {
                // weight(1f) lets the list take the space left above the progress bar and the
                // button row, which stay fixed at the bottom.
                LazyColumn(
                    Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The whole settings block is a single lazy item, so it scrolls away with the
                    // rows.
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(),
                                label = { Text(stringResource(R.string.share_wish_title_label)) }, singleLine = true)
                            OutlinedTextField(intro, { intro = it }, Modifier.fillMaxWidth(),
                                label = { Text(stringResource(R.string.share_wish_intro_label)) }, minLines = 2)
                            // filtre par plage de prix
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(minPrice, { minPrice = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                                    Modifier.weight(1f), label = { Text(stringResource(R.string.share_wish_price_min)) },
                                    singleLine = true)
                                OutlinedTextField(maxPrice, { maxPrice = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                                    Modifier.weight(1f), label = { Text(stringResource(R.string.share_wish_price_max)) },
                                    singleLine = true)
                            }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Replaces the selection instead of narrowing it. An empty or
                                // unparsable bound becomes 0 or Double.MAX_VALUE, and unpriced
                                // rows are always excluded. Example: min "20,5" and empty max
                                // keeps every row whose refPrice is 20.5 or more.
                                OutlinedButton(onClick = {
                                    val lo = minPrice.replace(',', '.').toDoubleOrNull() ?: 0.0
                                    val hi = maxPrice.replace(',', '.').toDoubleOrNull() ?: Double.MAX_VALUE
                                    checked = rows.filter { r ->
                                        r.refPrice?.let { it >= lo && it <= hi } ?: false
                                    }.map { it.setNum }.toSet()
                                }) { Text(stringResource(R.string.share_wish_apply_price)) }
                                // Resets the selection to every row but leaves the per-row source
                                // choices as they are.
                                TextButton(onClick = { checked = rows.map { it.setNum }.toSet() }) {
                                    Text(stringResource(R.string.select_all))
                                }
                                TextButton(onClick = { checked = emptySet() }) { Text(stringResource(R.string.select_none)) }
                            }
                            // sources affichées dans le partage
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(stringResource(R.string.share_wish_show_lego), Modifier.weight(1f))
                                Switch(showLego, { showLego = it })
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(stringResource(R.string.share_wish_show_shop), Modifier.weight(1f))
                                Switch(showShop, { showShop = it })
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // The two chips act as a radio pair over the single byTheme flag.
                                FilterChip(!byTheme, { byTheme = false }, label = { Text(stringResource(R.string.share_wish_by_price)) })
                                FilterChip(byTheme, { byTheme = true }, label = { Text(stringResource(R.string.share_wish_by_theme)) })
                            }
                            // Shows selected rows against all rows, for example 3 of 7.
                            Text(
                                stringResource(R.string.share_wish_summary, selected.size, rows.size),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            HorizontalDivider()
                        }
                    }
                    // Keyed by setNum so each card keeps its identity when the sort order changes.
                    items(sorted, key = { it.setNum }) { row ->
                        val inPage = row.setNum in checked
                        val showL = showLego && row.setNum !in hideLego
                        val showS = showShop && row.setNum !in hideShop
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    inPage,
                                    { on ->
                                        checked = if (on) checked + row.setNum else checked - row.setNum
                                        // Unchecking clears the row's opt-outs, so a row checked
                                        // again shows both sources.
                                        if (!on) { hideLego = hideLego - row.setNum; hideShop = hideShop - row.setNum }
                                    },
                                )
                                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                    Text(
                                        "${row.number} · ${row.name}",
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    // Shows the price used for sorting and filtering, or a
                                    // placeholder when the row has none.
                                    Text(
                                        row.refPrice?.let { money(it) } ?: stringResource(R.string.wish_unpriced),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    // par ligne : choisir les sources affichées
                                    if (inPage && row.shopUrl?.isNotBlank() == true) {
                                        Row(Modifier.padding(top = 2.dp),
                                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            FilterChip(showL, {
                                                // Toggles against the effective state: while the
                                                // global switch is off, showL is false, so a tap
                                                // removes the row from hideLego and has no visible
                                                // effect until the switch is turned back on.
                                                hideLego = if (showL) hideLego + row.setNum else hideLego - row.setNum
                                            }, label = { Text("LEGO.com") })
                                            FilterChip(showS, {
                                                hideShop = if (showS) hideShop + row.setNum else hideShop - row.setNum
                                            }, label = { Text(row.shopName ?: row.shopUrl.orEmpty()) })
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Shown while the PDF coroutine runs; it also disables both share buttons.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    ReliefButton(
                        onClick = {
                            scope.launch {
                                busy = true
                                // Runs in the screen's coroutine scope, so busy goes back to false
                                // only after this call returns.
                                vm.shareWishlistPdf(ctx, cur, title, intro.takeIf { it.isNotBlank() }, shareItems())
                                busy = false
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = selected.isNotEmpty() && !busy,
                    ) { Text(stringResource(R.string.share_wish_do)) }
                    // partage en texte brut
                    OutlinedButton(onClick = {
                        val text = buildString {
                            // The text mirrors the PDF items. For each item: number and name, then
                            // the LEGO price (worded as best when legoBest is set), the LEGO link
                            // (always present), and, if a shop was kept, its name, optional price
                            // and link.
                            append("🎁 ").append(title).append('\n')
                            if (intro.isNotBlank()) append(intro).append('\n')
                            shareItems().forEach { item ->
                                append("\n• ").append(item.number).append(' ').append(item.name)
                                item.legoPrice?.let { p ->
                                    append("\n  ").append(if (item.legoBest) ctx.getString(R.string.pdf_wish_lego_best, money(p))
                                    else "LEGO.com " + money(p))
                                }
                                append("\n  ").append(item.legoUrl)
                                if (item.shopUrl != null) append("\n  ").append(item.shopName).append(
                                    item.shopPrice?.let { " " + money(it) } ?: "").append(" : ").append(item.shopUrl)
                            }
                        }
                        ctx.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                    }, enabled = selected.isNotEmpty() && !busy, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.via_text))
                    }
                }
            }
        }
    }
}
