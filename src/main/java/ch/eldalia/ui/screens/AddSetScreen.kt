/*
 * Adds copies of a set to the library, either by a typed set number or by a catalog search hit.
 * Status, wishlist flag and quantity are local remembered state shared by both paths through the
 * add lambda. add normalises the number and calls vm.addCopies, reusing a known set's kind or
 * guessing it from the number. Searches run in a coroutine tied to the composition. While one
 * runs, the button is disabled and a spinner shows, and its result replaces the whole hit list.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.SearchHit
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.components.Stepper
import ch.eldalia.ui.label
import kotlinx.coroutines.launch

/**
 * Ajout d'un set : par son numéro, ou par une recherche au catalogue. Le statut, la quantité et la
 * destination (collection ou liste d'envies) valent pour les deux.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddSetScreen(vm: MainViewModel, nav: NavHostController) {
    // Needed because status chip labels come from label(ctx) rather than stringResource.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var number by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf(BuildStatus.SEALED) }
    var quantity by remember { mutableStateOf(1) }
    var wishlist by remember { mutableStateOf(false) }
    // Kept as the MutableState object rather than a delegate so it can be handed to searchCatalog.
    // Its text is shown in the error colour.
    val info = remember { mutableStateOf<String?>(null) }
    // Null means no search has run yet, which is kept apart from an empty result list. Only an
    // empty list shows the no-result text.
    var hits by remember { mutableStateOf<List<SearchHit>?>(null) }
    var searching by remember { mutableStateOf(false) }
    // Un set déjà connu garde sa nature ; sinon elle est devinée du numéro.
    val add: (String) -> Unit = { raw ->
        val n = CatalogRepository.normalizeSetNum(raw)
        vm.addCopies(n, quantity, status, wishlist, vm.library.value?.sets?.get(n)?.kind ?: CatalogRepository.guessKind(n))
    }

    ScreenScaffold(title = stringResource(R.string.add_set), onBack = { nav.popBackStack() }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per BuildStatus entry, with the current status selected. Tapping a
                    // chip only selects it, so some status is always chosen.
                    BuildStatus.entries.forEach { s -> FilterChip(s == status, { status = s }, { Text(s.label(ctx)) }) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.situation_wishlist), Modifier.weight(1f))
                    Switch(wishlist, { wishlist = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.add_set_n, quantity), Modifier.weight(1f))
                    // Whatever Stepper reports, the quantity never drops below 1. For example,
                    // decrementing from 1 gives 0, which is coerced back to 1.
                    Stepper(quantity, { quantity = it.coerceAtLeast(1) })
                }
            }
            SectionCard(stringResource(R.string.add_by_number)) {
                OutlinedTextField(number, { number = it }, label = { Text(stringResource(R.string.field_set_num)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                // The button is disabled for a blank number, so add never gets a blank entry from
                // here. Emptying the field afterwards disables it again until a new number is
                // typed.
                ReliefButton(onClick = { add(number); number = "" }, enabled = number.isNotBlank()) {
                    // The label follows the wishlist switch.
                    Text(stringResource(if (wishlist) R.string.find_add_wish else R.string.add_as_owned))
                }
            }
            SectionCard(stringResource(R.string.search)) {
                OutlinedTextField(query, { query = it }, placeholder = { Text(stringResource(R.string.add_search_hint)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                ReliefButton(onClick = {
                    scope.launch {
                        // Clearing the old error first matters because the no-result line only
                        // shows while info is null.
                        searching = true; info.value = null
                        // The query is trimmed before searching.
                        hits = searchCatalog(vm, query.trim(), info)
                        searching = false
                    }
                }, enabled = query.isNotBlank() && !searching) { Text(stringResource(R.string.find_btn_search)) }
                if (searching) CircularProgressIndicator()
                info.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // Shown only for an empty list with no error pending, so nothing appears before
                // the first search.
                if (hits?.isEmpty() == true && info.value == null) Text(stringResource(R.string.no_result))
                hits.orEmpty().forEach { h ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SetImage(h.imgUrl, Modifier.size(56.dp))
                        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            Text(h.name, style = MaterialTheme.typography.bodyMedium)
                            // Joins the set number and year with a dot, dropping the year when it
                            // is null. For example, this gives "1234-1 · 2020" or just "1234-1".
                            Text(listOfNotNull(h.setNum, h.year?.toString()).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
                        }
                        // Uses the same add path, so the current status, quantity and wishlist
                        // apply. The hit list stays, which allows several hits to be added in a
                        // row.
                        TextButton(onClick = { add(h.setNum) }) { Text(stringResource(R.string.add)) }
                    }
                }
            }
        }
    }
}
