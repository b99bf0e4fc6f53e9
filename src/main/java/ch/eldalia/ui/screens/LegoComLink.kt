/*
 * Shows a lego.com link for a set, with its public price and a retired note. It fetches product
 * data off the main thread, at most once per set number while the result stays cached. It reads
 * the shared session cache first and fetches only on a miss. It renders nothing until a result
 * exists, and nothing if the fetch failed.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ch.eldalia.R
import ch.eldalia.data.repo.PriceMask
import ch.eldalia.ui.MainViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps only the text before the first hyphen, so "10294-1" becomes ".../product/10294"; a number
 * with no hyphen is used whole.
 */
internal fun legoComUrl(setNum: String): String =
    "https://www.lego.com/fr-ch/product/${setNum.substringBefore('-')}"

/**
 * Lien lego.com pour la boîte, complété par le prix public et la mention « retiré ».
 * Résolution mise en cache (LegoPageCache).
 */
@Composable
fun LegoComLink(vm: MainViewModel, setNum: String, modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    // Keyed on setNum so that a new set number starts from its own cache entry instead of the
    // previous set's state.
    val state = remember(setNum) { mutableStateOf(LegoPageCache.pages[setNum]) }
    LaunchedEffect(setNum) {
        if (state.value != null) return@LaunchedEffect
        val r = withContext(Dispatchers.IO) { runCatching { vm.c.legoCom.product(setNum) } }
        // Only successes are stored, so a failure is retried the next time this set is shown; a
        // null product is a success and is cached too.
        if (r.isSuccess) LegoPageCache.pages[setNum] = r
        state.value = r
    }
    val result = state.value ?: return
    if (result.isFailure) return                    // réseau en erreur : pas de lien (silencieux)
    val p = result.getOrNull()
    if (p == null) {                               // produit introuvable → mention, pas de bouton mort
        Text(
            stringResource(R.string.find_lego_none), modifier = modifier,
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    // A missing currency falls back to CHF, so price 19.9 formats as "19.90 CHF" (separator per
    // default locale) before PriceMask.fmt.
    val price = p.price?.let { " · " + PriceMask.fmt("%.2f %s".format(it, p.currency ?: "CHF")) }.orEmpty()
    // A null retired flag counts as not retired.
    val retired = if (p.retired == true) " · " + stringResource(R.string.com_retired) else ""
    TextButton(onClick = { uriHandler.openUri(legoComUrl(setNum)) }, modifier = modifier) {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.find_lego_page) + price + retired)
    }
}
