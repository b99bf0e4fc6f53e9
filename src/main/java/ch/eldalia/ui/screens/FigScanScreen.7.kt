/*
 * Compose pieces for a series picker: a scrolling column of series buttons, a cancel button, small
 * state accessors and a match title. The caller passes in two MutableState holders that these
 * pieces share. Clicking a series clears the picker state and stores the series, paired with the
 * suggestions from vm.c.lscan.suggest, in the match state. MatchTitle then labels that series by
 * its display name. Cancelling only clears the picker state.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ch.eldalia.R
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel

/**
 * Buttons follow the order of list; an empty list leaves an empty scrolling column.
 */
@Composable
private fun SeriesButtons(list: List<LsSeries>,
                          vm: MainViewModel,
                          variants: List<SeriesVariantEntity>,
                          lsPicker: MutableState<List<LsSeries>?>,
                          lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        list.forEach { ls ->
            // One click handler per series, rebuilt only when the series, the view model
            // or the variants change. It closes the picker and shows the suggested matches
            // computed from the non-deleted variants.
            val onClick = remember(ls, vm, variants) {
                {
                    setLsPicker(lsPicker, null)
                    val matches = vm.c.lscan.suggest(ls, variants.filter { !it.deleted })
                    setLsMatch(lsMatch, ls to matches)
                }
            }
            TextButton(
                onClick = onClick, modifier = Modifier.fillMaxWidth(),
            ) {
                // Label example: name Alpha, year 1999 and 12 figures give "Alpha · 1999 · 12"; a
                // null year drops its part, giving "Alpha · 12".
                Text(
                    "${ls.displayName}${ls.year?.let { " \u00b7 $it" } ?: ""} \u00b7 ${ls.figures.size}",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

// Remembered callback that closes the series picker.
@Composable
private fun PickerCloseButton(lsPicker: MutableState<List<LsSeries>?>) {
    // The remember call has no keys, so the lambda keeps the lsPicker passed at first composition.
    val onClose = remember { { setLsPicker(lsPicker, null) } }
    TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) }
}

// Accessors for the open-for and match state.
private fun getOpenFor(openFor: MutableState<String?>): String? = openFor.value
private fun setOpenFor(openFor: MutableState<String?>, v: String?) { openFor.value = v }
/**
 * Sets the match state to null through setLsMatch, the same setter SeriesButtons uses to store a
 * new pair.
 */
private fun clearLsMatch(lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>) {
    setLsMatch(lsMatch, null)
}

/**
 * The display name is the format argument of the ls_match_title string resource.
 */
@Composable
private fun MatchTitle(ls: LsSeries) {
    Text(stringResource(R.string.ls_match_title, ls.displayName))
}
