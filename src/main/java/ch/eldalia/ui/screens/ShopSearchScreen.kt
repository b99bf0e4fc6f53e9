/*
 * Lets the user browse shops for a set inside a WebView, read the price of the product page being
 * shown, confirm it and save it as an observed price. The shop chips come from the fixed search
 * shops plus one entry per item in settings.blStoreList. Picking a chip loads that shop's search
 * URL; for a shop without a template, it loads the page and queues a query to type in. The
 * composable shares three atomic holders with the web view client: the pending autofill query,
 * whether to read after the next load, and the current read function. A read fills pending, and
 * sometimes pendingAlt; a non-null pending opens the confirmation dialog, and its buttons save and
 * leave.
 */
package ch.eldalia.ui.screens

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.net.Offer
import ch.eldalia.data.repo.PriceWatchRepository
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Recherche d'un set dans les boutiques, dans une WebView : on ouvre la fiche du produit, on lit
 * son prix, on le confirme, et le lien est suivi avec ce prix. Avec [url], cette page s'ouvre et se
 * lit dès qu'elle est chargée.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ShopSearchScreen(vm: MainViewModel, nav: NavHostController, setNum: String, url: String?) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Rebuilt only when settings.blStores changes; otherwise the same list, and so the same chip
    // objects, survives recompositions.
    val shops = remember(settings.blStores) {
        PriceWatchRepository.searchShops + settings.blStoreList.map { PriceWatchRepository.blShop(it) }
    }
    val scope = rememberCoroutineScope()
    // Everything before the first '-', e.g. "10497-1" gives "10497"; a number without '-' stays
    // whole.
    val short = setNum.substringBefore('-')
    // With a start URL, no chip is selected (shop is null). Otherwise the first shop is selected,
    // and the AndroidView factory loads its search page.
    var shop by remember { mutableStateOf(if (url.isNullOrBlank()) shops.first() else null) }
    // These are remembered atomics rather than Compose state because the web view client, built
    // once in the factory, reads and writes them from its callbacks outside composition.
    val autofill = remember { AtomicReference<String?>(null) }
    // True only when a start URL was given, so that page is read as soon as it finishes loading.
    val readAfterLoad = remember { AtomicBoolean(!url.isNullOrBlank()) }
    // Refreshed by the assignment after read() on every recomposition, so the long-lived client
    // always calls the newest closure, with the current web, shop and state.
    val readRef = remember { AtomicReference<(() -> Unit)?>(null) }
    var web by remember { mutableStateOf<WebView?>(null) }
    val reading = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<String?>(null) }
    val pendingAlt = remember { mutableStateOf<Double?>(null) }
    val pending = remember { mutableStateOf<Pair<String, Offer>?>(null) }
    val noPrice = stringResource(R.string.shop_no_price)
    val searchPage = stringResource(R.string.shop_search_page)

    // Returns silently until the WebView exists and has a current URL.
    fun read() {
        val w = web ?: return
        val u = w.url ?: return
        // Une page de résultats n'a pas de prix à elle : il faut d'abord ouvrir le produit.
        if (PriceWatchRepository.isSearchPage(u)) { info.value = searchPage; return }
        reading.value = true
        // reading is set before the coroutine starts and is handed to shopSearchReadPage together
        // with info, pendingAlt and pending, which that call may update. The read button stays
        // disabled while reading is true.
        scope.launch { shopSearchReadPage(w, vm, u, short, u, noPrice, reading, info, pendingAlt, pending) }
    }
    readRef.set(::read)

    // Clears any previous message before loading. If the WebView does not exist yet, loadUrl is
    // skipped; the factory then loads the first page itself.
    fun open(s: PriceWatchRepository.Companion.ShopSearch) {
        shop = s
        info.value = null
        // Sans gabarit de recherche, la page d'accueil s'ouvre et la recherche y est tapée.
        autofill.set(if (s.template == null) PriceWatchRepository.searchQuery(setNum) else null)
        web?.loadUrl(PriceWatchRepository.searchUrl(s, setNum))
    }

    ScreenScaffold(stringResource(R.string.shop_title, short), { nav.popBackStack() }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.shop_explain), style = MaterialTheme.typography.bodySmall)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when it equals the current shop, so no chip is selected
                    // while a start URL is shown.
                    shops.forEach { s -> FilterChip(s == shop, { open(s) }, { Text(s.name) }) }
                }
                ReliefButton({ read() }, Modifier.fillMaxWidth(), enabled = !reading.value && web != null) {
                    Text(stringResource(R.string.shop_price_read))
                }
                info.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            // The factory runs only once, when the view is created. Later shop changes go through
            // open(), and reads go through readRef.
            AndroidView({ ctx ->
                CookieManager.getInstance().setAcceptCookie(true)
                WebView(ctx).apply {
                    this.settings.javaScriptEnabled = true
                    this.settings.domStorageEnabled = true
                    webViewClient = ShopSearchWebViewClient(autofill, readAfterLoad, readRef)
                    val first = shop
                    // Does for the first shop what open() does for later ones, since open() is
                    // never called for the initial chip.
                    if (first != null && first.template == null) autofill.set(PriceWatchRepository.searchQuery(setNum))
                    // first!! is only reached when url is blank. In that case shop was initialised
                    // to shops.first(), so it is non-null there.
                    loadUrl(url?.takeIf { it.isNotBlank() } ?: PriceWatchRepository.searchUrl(first!!, setNum))
                    // Assigning web triggers a recomposition that enables the read button.
                    web = this
                }
            }, Modifier.weight(1f).fillMaxWidth())
        }
    }

    // The dialog stays up while pending is non-null. Dismissing, cancelling and saving all clear
    // it.
    pending.value?.let { (u, offer) ->
        val alt = pendingAlt.value
        // Boutique BrickLink : le lien est rangé sous son libellé ; sinon sous le nom tiré de l'URL.
        val label = shop?.takeIf { it.numberOnly }?.name
        // pending is cleared first, so the dialog closes at once. The save, the success message
        // and the pop back then run in order in one coroutine.
        fun save(o: Offer) {
            pending.value = null
            scope.launch {
                vm.c.priceWatch.saveObserved(setNum, u, o, label)
                vm.message(vm.str(R.string.msg_capture_ok))
                nav.popBackStack()
            }
        }
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text(stringResource(R.string.shop_confirm_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Without a BrickLink label, the shop name derived from the URL by shopOf is
                    // shown.
                    Text(stringResource(R.string.shop_confirm_for, short, money(offer.price), offer.currency.orEmpty(),
                        label ?: PriceWatchRepository.shopOf(u)))
                    // When the read found a second price, both are listed, and the dismiss row
                    // gains a button that saves the alternative.
                    if (alt != null) Text(stringResource(R.string.shop_two_prices, money(offer.price), money(alt)))
                }
            },
            confirmButton = { TextButton({ save(offer) }) { Text(money(offer.price)) } },
            dismissButton = {
                Row {
                    // copy keeps every offer field except price, which is replaced by the
                    // alternative.
                    if (alt != null) TextButton({ save(offer.copy(price = alt)) }) { Text(money(alt)) }
                    TextButton({ pending.value = null }) { Text(stringResource(R.string.cancel)) }
                }
            },
        )
    }
}

/**
 * Two decimals in the default locale, e.g. 12.5 gives "12.50" (or "12,50"); null gives "".
 */
private fun money(v: Double?) = v?.let { "%.2f".format(it) }.orEmpty()

/** Offre lue par HTTP pour cette page (JSON-LD ou balises meta), null si elle n'a pas de prix. */
internal suspend fun offer(vm: MainViewModel, raw: String, short: String): Offer? =
    runCatching { vm.c.offers.read(raw, short) }.getOrNull()?.takeIf { it.price != null }

/** Code ISO d'une devise lue sur la page (« € » → EUR), null si inconnue. */
internal fun normCurrency(c: String?): String? = when (c?.replace(" ", "")?.uppercase()) {
    // Spaces are removed and the text uppercased before matching, e.g. "us $" becomes "US$" and
    // maps to USD, and "chf" gives "CHF"; a lone "$" or any other symbol gives null.
    null, "" -> null
    "€" -> "EUR"
    "£" -> "GBP"
    "US$" -> "USD"
    "CHF", "EUR", "USD", "GBP" -> c.replace(" ", "").uppercase()
    else -> null
}

/** Script qui tape [query] dans le champ de recherche de la page et lance la recherche. */
internal fun fillSearchJs(query: String): String {
    // The query goes into a single-quoted JavaScript string. Backslashes are doubled before quotes
    // are escaped; in the other order, the backslash added before each quote would be doubled too.
    // Example: it's becomes it\'s.
    val q = query.replace("\\", "\\\\").replace("'", "\\'")
    // The script takes the first input matching search-like selectors (the i flag makes attribute
    // matches case-insensitive). It sets the value through the native HTMLInputElement setter and
    // fires input and change events, so listeners on the page see the change. It then submits the
    // form (requestSubmit when available), or sends an Enter keydown if there is no form, and
    // returns 'none' or 'filled'.
    return """
        (function(){
          var f = document.querySelector('input[type="search"], input[name*="search" i], input[name="q"], input[name*="query" i], input[placeholder*="echerch" i], input[placeholder*="uche" i]');
          if (!f) return 'none';
          f.focus();
          var set = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set;
          set.call(f, '$q');
          f.dispatchEvent(new Event('input', { bubbles: true }));
          f.dispatchEvent(new Event('change', { bubbles: true }));
          if (f.form) { if (f.form.requestSubmit) f.form.requestSubmit(); else f.form.submit(); }
          else f.dispatchEvent(new KeyboardEvent('keydown', { key: 'Enter', keyCode: 13, bubbles: true }));
          return 'filled';
        })()
    """.trimIndent()
}
