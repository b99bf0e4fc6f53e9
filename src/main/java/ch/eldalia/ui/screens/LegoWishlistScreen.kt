/*
 * Embeds a wishlist web page in a WebView and turns the product links on it into local wishlist
 * copies. A "read" runs a script in the page, decodes the returned JSON and passes the links to
 * importWishlist. importWishlist adds the missing set numbers, logs the import, stamps the read
 * time and returns the counts shown on screen. The WebView is created once by AndroidView and
 * shared with read() through the web state. The reading and result states stop overlapping reads
 * and limit the automatic read on page load to one.
 */
package ch.eldalia.ui.screens

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.net.json
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.WishlistImport
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/** Page de la liste d'envies LEGO.com quand le réglage n'en donne pas d'autre. */
const val LEGO_WISHLIST_URL = "https://www.lego.com/fr-ch/account/wishlist"

/** Liens des produits affichés sur la page, en JSON. */
private const val WISH_LINKS_JS =
    "JSON.stringify(Array.from(document.querySelectorAll('a[href*=\"/product/\"]')).map(function(a){return a.href;}))"

/**
 * La liste d'envies LEGO.com dans une WebView (on s'y connecte une fois, les cookies restent) ;
 * « lire » reprend ses sets dans la liste d'envies locale, automatiquement si le réglage le veut.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LegoWishlistScreen(vm: MainViewModel, nav: NavHostController) {
    // Settings are collected as state, so the switch, the last-read line and the URL follow their
    // stored values.
    val settings by vm.settings.collectAsStateWithLifecycle()
    // A blank setting falls back to the default wishlist address.
    val url = settings.legoWishlistUrl.ifBlank { LEGO_WISHLIST_URL }
    val scope = rememberCoroutineScope()
    // Set when the AndroidView factory builds the WebView. Until then it is null, and the read
    // button stays disabled.
    var web by remember { mutableStateOf<WebView?>(null) }
    // True while a read is in progress. It disables the button and blocks the automatic read.
    var reading by remember { mutableStateOf(false) }
    // Stays null until the first import finishes. The automatic read checks this so that it runs
    // only once per screen.
    var result by remember { mutableStateOf<WishlistImport?>(null) }

    // Returns without doing anything if the WebView does not exist yet.
    fun read() {
        val w = web ?: return
        reading = true
        // The callback receives the script's value encoded as a JSON string, so it is decoded
        // twice: first to the text that JSON.stringify produced, then to a list. Any decoding
        // failure gives an empty list.
        w.evaluateJavascript(WISH_LINKS_JS) { r ->
            val links = runCatching { json.decodeFromString<List<String>>(json.decodeFromString<String>(r)) }.getOrDefault(emptyList())
            // The import runs in the composition's coroutine scope. reading is cleared only after
            // result is set.
            scope.launch { result = importWishlist(vm, links); reading = false }
        }
    }

    ScreenScaffold(stringResource(R.string.wish_title), { nav.popBackStack() }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.wish_explain), style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.wish_auto), Modifier.weight(1f))
                    // Flipping the switch stores the new value through a copy of the settings.
                    Switch(settings.wishlistAutoRead, { on -> vm.updateSettings { it.copy(wishlistAutoRead = on) } })
                }
                // A value of 0 means no read has been recorded, so the line is hidden. Otherwise
                // the time is formatted in the device's default date-time style.
                if (settings.lastWishlistRead > 0) Text(stringResource(R.string.wish_last_read,
                    DateFormat.getDateTimeInstance().format(Date(settings.lastWishlistRead))), style = MaterialTheme.typography.labelSmall)
                // Enabled only when no read is running and the WebView exists.
                ReliefButton({ read() }, Modifier.fillMaxWidth(), enabled = !reading && web != null) { Text(stringResource(R.string.wish_read)) }
                // Reports the number of set numbers found and the number added, or a nothing-found
                // message when the list is empty.
                result?.let { r ->
                    Text(if (r.found.isEmpty()) stringResource(R.string.wish_nothing_found)
                        else stringResource(R.string.wish_result, r.found.size, r.added.size))
                    // Sets in the local wishlist that were not found on the page are listed,
                    // joined with commas. They are not removed.
                    if (r.removedOnLego.isNotEmpty())
                        Text(stringResource(R.string.wish_removed_on_lego, r.removedOnLego.joinToString()),
                            style = MaterialTheme.typography.bodySmall)
                }
            }
            // The factory runs once, so the WebView, its settings and its first page load happen
            // only on first composition.
            AndroidView({ ctx ->
                CookieManager.getInstance().setAcceptCookie(true)
                WebView(ctx).apply {
                    // JavaScript must be enabled for the page to run and for evaluateJavascript to
                    // return a value.
                    this.settings.javaScriptEnabled = true
                    this.settings.domStorageEnabled = true
                    // Third-party cookies are also allowed for this one view.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    webViewClient = object : LegoWishlistWebViewClient() {
                        // This can fire for every page that finishes loading, including after a
                        // login. The checks below start a read only while none has run and none is
                        // in progress.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // Lecture automatique, une fois par écran, quand la page est chargée.
                            if (vm.settings.value.wishlistAutoRead && result == null && !reading) read()
                        }
                    }
                    // Loads the URL resolved on first composition. Because the factory runs once,
                    // a later change to the setting does not reload the view.
                    loadUrl(url)
                    // Publishing the view here enables the read button and lets read() reach it.
                    web = this
                }
            }, Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/**
 * Sets lus sur LEGO.com → liste d'envies : ceux qui n'y sont pas (ni possédés) sont ajoutés ; ceux
 * de la liste locale absents de LEGO.com sont signalés, pas retirés.
 */
internal suspend fun importWishlist(vm: MainViewModel, links: List<String>): WishlistImport {
    // Takes the digits after the last hyphen when 4 to 7 digits end the link or come before "/",
    // "?" or "#". For example, a link ending "-10497/" gives "10497". Links without that pattern
    // are dropped. The matches are then normalised and de-duplicated.
    val found = links.mapNotNull { Regex("-(\\d{4,7})(?:[/?#]|$)").find(it)?.groupValues?.get(1) }
        .map { CatalogRepository.normalizeSetNum(it) }.distinct()
    // The library may still be null, which makes both sets below empty.
    val lib = vm.library.value
    // Only copies flagged as wishlist and not deleted count as already wished.
    val wished = lib?.copies.orEmpty().filter { it.wishlist && !it.deleted }.map { it.setNum }.toSet()
    val owned = lib?.owned.orEmpty().map { it.setNum }.toSet()
    // A set number is added only if it is neither wished nor owned, so repeating a read does not
    // create duplicates.
    val added = found.filter { it !in wished && it !in owned }
    // Each new set becomes a SEALED copy with the wishlist flag, added one after another.
    added.forEach { vm.c.collection.addCopy(it, BuildStatus.SEALED, wishlist = true) }
    // A single journal entry covers the whole batch, and it is written only when something was
    // added.
    if (added.isNotEmpty()) vm.c.journal.log("ADD", vm.str(R.string.j_wishlist_import, added.size))
    // The read time is stamped even when nothing was found or added.
    vm.updateSettings { it.copy(lastWishlistRead = System.currentTimeMillis()) }
    vm.message(vm.str(R.string.msg_wishlist_imported, added.size))
    // Une lecture vide ne dit rien des sets retirés.
    return WishlistImport(found, added, if (found.isEmpty()) emptyList() else wished.filter { it !in found })
}
