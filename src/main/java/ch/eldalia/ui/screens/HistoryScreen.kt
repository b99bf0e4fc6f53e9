/*
 * Shows the version-history entries in a scrolling list with a search box at the top. The list is
 * filtered again on each recomposition. Each entry is shown as a card with its heading and date,
 * and with an "installed" label when VersionHistory.isInstalled accepts it for BuildInfo.LOT.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.BuildInfo
import ch.eldalia.R
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.util.UpdateRules

/** Historique des versions (les nouveautés de chaque lot), avec recherche. */
@Composable
fun HistoryScreen(nav: NavHostController) {
    // The context resolves each entry's text resource inside the filter, because
    // UpdateRules.historyMatches takes plain strings rather than resource ids.
    val ctx = LocalContext.current
    // rememberSaveable keeps the search text across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // The filter keeps the order of VersionHistory.entries and passes each entry's lot and
    // resolved text to UpdateRules.historyMatches.
    val shown = VersionHistory.entries.filter { UpdateRules.historyMatches(query, it.lot, ctx.getString(it.text)) }

    ScreenScaffold(title = stringResource(R.string.hist_title), onBack = { nav.popBackStack() }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(stringResource(R.string.hist_intro), style = MaterialTheme.typography.bodySmall) }
            item {
                OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                    placeholder = { Text(stringResource(R.string.hist_search)) }, modifier = Modifier.fillMaxWidth())
            }
            // When nothing matches, this message is the only item after the search field, because
            // items(shown) then adds nothing.
            if (shown.isEmpty()) item { Text(stringResource(R.string.hist_none)) }
            items(shown) { e ->
                SectionCard {
                    // An empty lot gets the generic early heading, and any other lot is put into
                    // the hist_lot format string.
                    val head = if (e.lot.isEmpty()) stringResource(R.string.hist_early) else stringResource(R.string.hist_lot, e.lot)
                    Text("$head · ${e.date}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    // The label appears only on entries that isInstalled accepts for the lot of
                    // the running build.
                    if (VersionHistory.isInstalled(e, BuildInfo.LOT))
                        Text(stringResource(R.string.hist_installed), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    Text(stringResource(e.text), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
