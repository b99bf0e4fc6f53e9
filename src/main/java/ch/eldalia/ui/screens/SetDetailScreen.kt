/*
 * Builds the detail screen for one set from the view model's library and tracked links, a per-set
 * price history flow and a one-off list of extra images, and asks the view model to open the set
 * whenever setNum changes. On each recomposition the content derives the set's copies, its offers
 * sorted by OffersCardComparator, its variants and its target price from the current library
 * snapshot. Dialogs are driven by nullable state: a non-null string both opens its dialog and
 * holds the text being edited, and setting it back to null closes it. Offer rows, the one-field
 * dialog and the value chart are private helpers fed only with values computed here.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.TrackedLinkEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.Money
import ch.eldalia.data.repo.PriceMask
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.LocalCovers
import ch.eldalia.ui.components.NumberField
import ch.eldalia.ui.components.Pill
import ch.eldalia.ui.components.PhotoViewer
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.components.ViewerImage
import ch.eldalia.ui.formatDate
import ch.eldalia.ui.formatDateTime
import ch.eldalia.ui.label
import java.util.Locale
import kotlinx.coroutines.launch

// Cheapest first, comparing via the display conversion; offers without a
// positive price sort last.
private class OffersCardComparator(private val library: Library) :
    Comparator<TrackedLinkEntity> {
    /**
     * Null, zero or negative prices, and prices offersCardDisp returns null for, become
     * Double.MAX_VALUE, so they tie with each other and sort after every priced offer.
     */
    override fun compare(a: TrackedLinkEntity, b: TrackedLinkEntity): Int =
        compareValues(
            offersCardDisp(library, a.price.takeIf { it != null && it > 0.0 }, a.currency)?.amount
                ?: Double.MAX_VALUE,
            offersCardDisp(library, b.price.takeIf { it != null && it > 0.0 }, b.currency)?.amount
                ?: Double.MAX_VALUE,
        )
}

/** Prix d'une offre dans la devise d'affichage ; null sans prix. */
private fun offersCardDisp(library: Library, price: Double?, currency: String): Money? =
    price?.let { library.display(Money(it, currency)) }

/** Champs montrés sur la fiche, dans cet ordre. */
private val shownFields = listOf(
    Field.THEME, Field.YEAR, Field.PIECES, Field.MINIFIGS, Field.RETAIL_PRICE, Field.VALUE_NEW, Field.VALUE_USED,
    Field.FORECAST_2Y, Field.FORECAST_5Y, Field.EXIT_DATE, Field.EAN,
)

/**
 * Fiche d'un set : champs résolus, lien et prix LEGO.com, notices, images, historique de valeur,
 * offres suivies, variantes d'une série, et les exemplaires. Une fiche inconnue est créée puis
 * rafraîchie à l'ouverture. [showBack] : flèche retour, qui appelle [onBack].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SetDetailScreen(
    vm: MainViewModel,
    nav: NavHostController,
    setNum: String,
    showBack: Boolean = true,
    onBack: () -> Unit = { nav.popBackStack() },
) {
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val library by vm.library.collectAsStateWithLifecycle()
    val links by vm.links.collectAsStateWithLifecycle()
    // The flow is remembered per setNum, so opening another set starts a new history query instead
    // of reusing the old one; until the first emission the list is empty and the chart stays
    // hidden.
    val history by remember(setNum) { vm.c.dao.observePriceHistory(setNum) }.collectAsState(emptyList())
    // Starts empty and is filled once by the catalog call for this setNum; the thumbnail strip and
    // the photo viewer both index into this same list, so their indices agree.
    val images by produceState(emptyList<String>(), setNum) { value = vm.c.catalog.additionalImages(setNum) }
    // Keyed on setNum, so it runs again when the screen is reused for another set, and not on
    // every recomposition.
    LaunchedEffect(setNum) { vm.openSet(setNum) }
    var menu by remember { mutableStateOf(false) }
    var kindDialog by remember { mutableStateOf(false) }
    // Index in images of the photo to open in the viewer; null while the viewer is closed.
    var viewer by remember { mutableStateOf<Int?>(null) }
    // Each of these nullable strings stands for one dialog: null means closed, and any other
    // value, even an empty string, means open with that text in its field.
    var linkDialog by remember { mutableStateOf<String?>(null) }
    var targetDialog by remember { mutableStateOf<String?>(null) }
    var bought by remember { mutableStateOf<String?>(null) }
    var variantDialog by remember { mutableStateOf<String?>(null) }

    // Copied into a local val because a delegated property cannot be smart-cast; after the null
    // check below, lib stays non-null for the rest of the content lambda.
    val lib = library
    val view = lib?.sets?.get(setNum)
    ScreenScaffold(
        title = view?.name ?: setNum,
        onBack = onBack.takeIf { showBack },
        actions = {
            IconButton(onClick = { vm.refreshSet(setNum) }) { Icon(Icons.Filled.Refresh, stringResource(R.string.refresh_set)) }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, stringResource(R.string.more)) }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem(text = { Text(stringResource(R.string.change_kind)) }, onClick = { menu = false; kindDialog = true })
                    DropdownMenuItem(text = { Text(stringResource(R.string.reliability_menu)) },
                        onClick = { menu = false; nav.navigate(Routes.reliability(setNum)) })
                    DropdownMenuItem(text = { Text(stringResource(R.string.history_title)) },
                        onClick = { menu = false; nav.navigate(Routes.journal(setNum)) })
                }
            }
        },
    ) { pad ->
        if (lib == null || view == null) {
            // While the library is not loaded, or the set is not yet in it, only a spinner is
            // shown and everything else in the content is skipped.
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@ScreenScaffold
        }
        val copies = lib.copiesBySet[setNum].orEmpty()
        // Only links for this set are kept. sortedWith is stable, so offers that compare equal,
        // such as all unpriced ones, keep the order they have in links.
        val offers = links.filter { it.setNum == setNum }.sortedWith(OffersCardComparator(lib))
        val variants = lib.variantsBySeries[setNum].orEmpty()
        // Null when the field is missing or its text does not parse as money; it drives both the
        // target line and the prefill of the target dialog.
        val target = view.fields[Field.TARGET_PRICE]?.value?.let { Money.parse(it) }
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A cover from LocalCovers takes precedence over the set's own image.
            SetImage(LocalCovers.current[setNum] ?: view.image, Modifier.fillMaxWidth().height(220.dp))
            if (images.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(images) { i, url -> SetImage(url, Modifier.size(96.dp).clickable { viewer = i }) }
            }
            SectionCard {
                Text(view.name, style = MaterialTheme.typography.titleLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Pill(view.shortNum, MaterialTheme.colorScheme.primary)
                    Pill(view.kind.label(ctx), MaterialTheme.colorScheme.secondary)
                    Pill(view.commercial.label(ctx), MaterialTheme.colorScheme.tertiary)
                }
                // Fields appear in shownFields order and are skipped when absent; price fields go
                // through the display conversion, and text that does not parse as money is shown
                // as stored.
                shownFields.forEach { f ->
                    view.fields[f]?.value?.let { v ->
                        Row {
                            Text(f.label(ctx), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Text(if (f.isPrice) Money.parse(v)?.let { lib.display(it).toString() } ?: v else v,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                view.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                LegoComLink(vm, setNum)
                InstructionsLinks(vm, setNum)
            }
            // Only NEW history entries become chart points, oldest first, as date paired with the
            // display amount; entries the display conversion returns null for are dropped.
            // Example: NEW entries of 50 and then 60 in the display currency give two points and
            // one rising segment.
            val points = history.filter { it.kind == "NEW" }.sortedBy { it.date }
                .mapNotNull { s -> lib.display(Money(s.amount, s.currency))?.let { s.date to it.amount } }
            // At least two points are needed to draw a segment; this also guarantees HistoryChart
            // never receives an empty value list.
            if (points.size >= 2) SectionCard(stringResource(R.string.price_history)) {
                // Paid dots use each copy's purchase price in the display currency, placed at its
                // purchase date or, without one, its creation time; copies with no price or no
                // conversion are left out.
                HistoryChart(ValueHistory(points, copies.mapNotNull { c ->
                    c.purchasePrice?.let { p -> lib.display(Money(p, c.purchaseCurrency))?.let { (c.purchaseDate ?: c.createdAt) to it.amount } }
                }))
            }
            SectionCard(stringResource(R.string.offers_title)) {
                if (offers.isEmpty()) Text(stringResource(R.string.offers_empty), style = MaterialTheme.typography.bodySmall)
                // Tapping a row opens the offer URL; its delete button removes the link in the
                // screen's coroutine scope, and the row disappears once links no longer contains
                // it.
                offers.forEach { l -> OfferLine(lib, l, { uri.openUri(l.url) }) { scope.launch { vm.c.priceWatch.removeLink(l) } } }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(target?.let { stringResource(R.string.offers_target, it.toString()) } ?: stringResource(R.string.offers_no_target),
                        Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Prefills the dialog with the current target as two decimals with a dot, so
                    // 49.9 becomes 49.90, or with an empty string when there is no target;
                    // Locale.ROOT keeps the dot whatever the device locale.
                    TextButton(onClick = { targetDialog = target?.let { "%.2f".format(Locale.ROOT, it.amount) }.orEmpty() }) {
                        Text(stringResource(R.string.offers_target_edit))
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { linkDialog = "" }) { Text(stringResource(R.string.offers_add_link)) }
                    // Shown only when there is at least one offer to check; n, the count returned
                    // by checkSet, chooses between the alert message and the plain checked
                    // message.
                    if (offers.isNotEmpty()) TextButton(onClick = {
                        vm.task(vm.str(R.string.busy_price_check)) {
                            val n = vm.c.priceWatch.checkSet(setNum)
                            vm.message(if (n > 0) vm.str(R.string.msg_price_alerts, n) else vm.str(R.string.msg_prices_checked))
                        }
                    }) { Text(stringResource(R.string.offers_check_now)) }
                    TextButton(onClick = { vm.checkAllPrices() }) { Text(stringResource(R.string.offers_check_all)) }
                    TextButton(onClick = { nav.navigate(Routes.shopSearch(setNum)) }) { Text(stringResource(R.string.offers_search_shops)) }
                    // Offered only when the set has a wishlist copy. The first offer with a price
                    // in sorted order prefills the amount only when its currency equals the
                    // settings currency; otherwise the field starts empty, so an amount in another
                    // currency is not taken as local.
                    if (copies.any { it.wishlist }) TextButton(onClick = {
                        bought = offers.firstOrNull { it.hasPrice }?.takeIf { it.currency == lib.settings.currency }
                            ?.let { "%.2f".format(Locale.ROOT, it.price) }.orEmpty()
                    }) { Text(stringResource(R.string.offer_bought)) }
                }
            }
            // Shown for collectibles even with no variants yet, so variants can be searched or
            // added; for other kinds only once variants exist.
            if (view.kind == ItemKind.COLLECTIBLE || variants.isNotEmpty()) SectionCard(stringResource(R.string.variants_title)) {
                variants.forEach { v ->
                    val mine = copies.filter { it.variant == v.variantNum }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SetImage(v.imgUrl, Modifier.size(40.dp))
                        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            Text(v.name, style = MaterialTheme.typography.bodyMedium)
                            // Owned if any copy of this variant is not on the wishlist, wished if
                            // all its copies are wishlist ones, and missing if it has no copy at
                            // all.
                            Text(stringResource(when {
                                mine.any { !it.wishlist } -> R.string.variant_owned
                                mine.isNotEmpty() -> R.string.variant_wished
                                else -> R.string.variant_missing
                            }), style = MaterialTheme.typography.labelSmall)
                        }
                        IconButton(onClick = { scope.launch { vm.c.series.deleteVariant(v) } }) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.variant_delete))
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { vm.fetchVariants(setNum) }) { Text(stringResource(R.string.variants_search)) }
                    TextButton(onClick = { variantDialog = "" }) { Text(stringResource(R.string.variant_add_manual)) }
                    if (variants.isNotEmpty()) TextButton(onClick = { scope.launch { vm.c.series.clearVariants(setNum) } }) {
                        Text(stringResource(R.string.clear))
                    }
                }
            }
            SectionCard(stringResource(R.string.copies_title)) {
                copies.forEach { c ->
                    val status = BuildStatus.entries.firstOrNull { it.name == c.buildStatus }?.label(ctx) ?: c.buildStatus
                    // Situation labels in a fixed order, each only when its flag is set, then the
                    // purchase date if there is one; they follow the status, joined by a middle
                    // dot.
                    val where = listOfNotNull(
                        stringResource(R.string.situation_wishlist).takeIf { c.wishlist },
                        stringResource(R.string.situation_sold).takeIf { c.sold },
                        stringResource(R.string.situation_lent).takeIf { c.lent },
                        stringResource(R.string.situation_displayed).takeIf { c.displayed },
                        c.purchaseDate?.let { stringResource(R.string.purchased_on, it.formatDate()) },
                    )
                    Text((listOf(status) + where).joinToString(" · "), style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth().clickable { nav.navigate(Routes.copy(c.id)) }.padding(vertical = 6.dp))
                }
                // Adds one SEALED copy that takes the set's current kind.
                TextButton(onClick = { vm.addCopies(setNum, 1, BuildStatus.SEALED, false, view.kind) }) { Text(stringResource(R.string.add_copy)) }
            }
        }
    }

    // Drawn outside the scaffold content, so it also opens while that content shows the spinner;
    // the selected chip is the set's current kind, and picking one closes the dialog before the
    // new kind is written.
    if (kindDialog) AlertDialog(
        onDismissRequest = { kindDialog = false },
        title = { Text(stringResource(R.string.change_kind)) },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ItemKind.entries.forEach { k ->
                    FilterChip(view?.kind == k, {
                        kindDialog = false
                        scope.launch { vm.c.collection.setKind(setNum, k) }
                    }, { Text(k.label(ctx)) })
                }
            }
        },
        confirmButton = { TextButton(onClick = { kindDialog = false }) { Text(stringResource(R.string.close)) } },
    )
    // start is the index of the tapped thumbnail.
    viewer?.let { start -> PhotoViewer(images.map { ViewerImage(it) }, start, onClose = { viewer = null }, onDelete = {}) }
    linkDialog?.let { url ->
        TextDialog(stringResource(R.string.offers_add_link), stringResource(R.string.offers_link_label), url, { linkDialog = it },
            onDismiss = { linkDialog = null }) {
            // The dialog is closed first; url was captured from the text at the last
            // recomposition, so the task still receives it. The link is added and the set is
            // checked right away, so the new offer gets a price.
            linkDialog = null
            vm.task(vm.str(R.string.busy_price_check)) {
                vm.c.priceWatch.addLink(setNum, url)
                vm.c.priceWatch.checkSet(setNum)
                vm.message(vm.str(R.string.msg_link_added))
            }
        }
    }
    targetDialog?.let { t ->
        TextDialog(stringResource(R.string.offers_target_title), stringResource(R.string.offers_target_label), t, { targetDialog = it },
            explain = stringResource(R.string.offers_target_explain), decimal = true, onDismiss = { targetDialog = null }) {
            targetDialog = null
            // A comma is read as a decimal point; text that is not a number, including an empty
            // field, resets the target instead of saving it. Example: 12,5 with CHF as the
            // settings currency is saved as 12.50 CHF.
            val amount = t.replace(',', '.').toDoubleOrNull()
            scope.launch {
                if (amount == null) vm.resetEdit(setNum, Field.TARGET_PRICE)
                else vm.saveEdit(setNum, Field.TARGET_PRICE, "%.2f %s".format(Locale.ROOT, amount, lib?.settings?.currency ?: "CHF"))
            }
        }
    }
    bought?.let { p ->
        var gift by remember { mutableStateOf(false) }
        // Confirming turns this first wishlist copy into a bought one; with no wishlist copy, OK
        // only closes the dialog.
        val wished = lib?.copiesBySet?.get(setNum).orEmpty().firstOrNull { it.wishlist }
        AlertDialog(
            onDismissRequest = { bought = null },
            title = { Text(stringResource(R.string.offer_bought_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(if (gift) R.string.offer_gift_explain else R.string.offer_bought_explain), style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.gift), Modifier.weight(1f))
                        Switch(gift, { gift = it })
                    }
                    // Gifts have no price field; the amount edits bought directly, so the confirm
                    // button reads the latest text.
                    if (!gift) NumberField(p, { bought = it }, stringResource(R.string.offer_bought_price), decimal = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    bought = null
                    wished?.let {
                        // Purchase date is now; a gift stores no price, otherwise the typed text
                        // with its comma read as a dot, or null if it does not parse; the currency
                        // comes from settings, keeping the copy's own when the library is missing.
                        vm.updateCopy(it.copy(wishlist = false, gift = gift, purchaseDate = System.currentTimeMillis(),
                            purchasePrice = if (gift) null else p.replace(',', '.').toDoubleOrNull(),
                            purchaseCurrency = lib?.settings?.currency ?: it.purchaseCurrency))
                        vm.message(vm.str(R.string.msg_bought, view?.shortNum ?: setNum))
                    }
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { bought = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    variantDialog?.let { name ->
        TextDialog(stringResource(R.string.variant_add_manual), stringResource(R.string.field_name), name, { variantDialog = it },
            onDismiss = { variantDialog = null }) {
            variantDialog = null
            // The name is passed as typed; TextDialog only enables OK for non-blank text here.
            scope.launch { vm.c.series.addManualVariant(setNum, name) }
        }
    }
}

/** Une offre suivie : boutique, stock et date du relevé, prix ; le tap ouvre la page. */
@Composable
private fun OfferLine(lib: Library, l: TrackedLinkEntity, onOpen: () -> Unit, onRemove: () -> Unit) {
    // The stock part appears only when inStock is known; then exactly one check part: unreadable
    // when lastError is non-blank, else the last check time when lastCheck is positive, else not
    // checked. Example: an offer in stock and checked once gives two parts joined by a middle dot.
    val state = listOfNotNull(
        l.inStock?.let { stringResource(if (it) R.string.offer_in_stock else R.string.offer_out_of_stock) },
        if (l.lastError.isNotBlank()) stringResource(R.string.offer_unreadable)
        else if (l.lastCheck > 0) stringResource(R.string.offer_checked, l.lastCheck.formatDateTime())
        else stringResource(R.string.offer_not_checked),
    ).joinToString(" · ")
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(l.shop, style = MaterialTheme.typography.bodyMedium)
            Text(state, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The price is converted only when hasPrice; without it, or when the conversion gives
        // null, the no-price text is shown instead.
        Text(offersCardDisp(lib, l.price.takeIf { l.hasPrice }, l.currency)?.toString() ?: stringResource(R.string.shop_no_price),
            style = MaterialTheme.typography.titleSmall)
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, stringResource(R.string.delete)) }
    }
}

/** Petite fenêtre à un champ de saisie. */
@Composable
private fun TextDialog(
    title: String, label: String, value: String, onValue: (String) -> Unit, explain: String? = null,
    decimal: Boolean = false, onDismiss: () -> Unit, onOk: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                explain?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                if (decimal) NumberField(value, onValue, label, decimal = true)
                else OutlinedTextField(value, onValue, label = { Text(label) }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = onOk, enabled = decimal || value.isNotBlank()) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Courbe de la valeur neuf dans le temps, avec les prix payés en points (masquée avec les prix). */
@Composable
private fun HistoryChart(h: ValueHistory) {
    // While prices are masked, only the mask text is shown and nothing is drawn.
    if (PriceMask.hidden) { Text(PriceMask.MASK); return }
    val line = MaterialTheme.colorScheme.primary
    val dot = MaterialTheme.colorScheme.tertiary
    // Both axes span the value line and the paid dots together, so they share one scale; all is
    // never empty because the caller requires two value points.
    val all = h.value + h.paid
    val t0 = all.minOf { it.first }; val t1 = all.maxOf { it.first }
    val v0 = all.minOf { it.second }; val v1 = all.maxOf { it.second }
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        // Maps a time and amount pair to canvas coordinates: x is the time's share of t0 to t1
        // times the width, y is flipped so larger amounts sit higher. Example: t0 0, t1 100 and
        // time 25 on a 400 px width give x 100. With one distinct time x is the right edge; with
        // one distinct amount y is mid-height.
        fun at(p: Pair<Long, Double>) = Offset(
            if (t1 > t0) (p.first - t0).toFloat() / (t1 - t0) * size.width else size.width,
            size.height - if (v1 > v0) ((p.second - v0) / (v1 - v0) * size.height).toFloat() else size.height / 2,
        )
        // Consecutive value points are joined by segments; the paid dots are drawn afterwards, so
        // they sit on top of the line.
        h.value.zipWithNext().forEach { (a, b) -> drawLine(line, at(a), at(b), strokeWidth = 3.dp.toPx()) }
        h.paid.forEach { drawCircle(dot, 5.dp.toPx(), at(it)) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.chart_value), color = line, style = MaterialTheme.typography.labelSmall)
        // The paid legend appears only when there are dots to explain.
        if (h.paid.isNotEmpty()) Text(stringResource(R.string.chart_paid), color = dot, style = MaterialTheme.typography.labelSmall)
    }
}
