/*
 * Shows a scrollable list of scan matches, one row per figure, with a button naming the variant
 * chosen for that figure and a dropdown to change it. The choice map, keyed by figure slug, holds
 * each figure's current variant. The openFor state holds the slug of the one dropdown that is
 * expanded. Both state objects, with the match and the active list, go to MatchMenuItems.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.db.SettMinifigEntity
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.ui.theme.StatusColors

// Liste défilante des correspondances : une ligne par figurine, avec la variante
// choisie et son menu déroulant.
@Composable
private fun MatchList(
    initial: List<LScanCatalog.Match>,
    choice: SnapshotStateMap<String, SeriesVariantEntity?>,
    openFor: MutableState<String?>,
    active: List<SettMinifigEntity>,
) {
    // The column scrolls but is not lazy, so every match row is composed at once.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Explication en tête de la liste.
        Text(
            stringResource(R.string.ls_match_explain),
            style = MaterialTheme.typography.bodySmall,
        )
        // Rows follow the order of initial, while the shown variant is read from the choice map; a
        // slug missing from the map reads as null, meaning no variant.
        initial.forEach { match ->
            val entity = choice[match.figure.slug]
            // Douteux : aucune variante, score faible ou variante différente de la proposition.
            val doubtful = entity == null || match.score < 0.6 ||
                entity.variantNum != match.variant?.variantNum
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    match.figure.name,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                Box {
                    // Storing this slug replaces any previously open slug, so opening one menu
                    // closes the others.
                    TextButton(onClick = { openFor.value = match.figure.slug }) {
                        // Couleur : rouge sans variante, orange si douteux avec un score
                        // faible, sinon couleur primaire.
                        val color = when {
                            entity == null -> StatusColors.error          // aucune variante
                            // Since entity is non-null here, only the score decides: score 0.5
                            // with the proposed variant gives warning, while score 0.9 with
                            // another variant stays primary.
                            doubtful && match.score < 0.6 -> StatusColors.warning // score faible
                            else -> MaterialTheme.colorScheme.primary
                        }
                        // With no variant chosen, the button shows the ls_none string.
                        val shownName = entity?.name ?: stringResource(R.string.ls_none)
                        Text(
                            text = shownName,
                            style = MaterialTheme.typography.bodySmall,
                            color = color,
                            maxLines = 2,
                        )
                    }
                    // Dismissing resets openFor to null, which collapses this menu.
                    DropdownMenu(
                        expanded = openFor.value == match.figure.slug,
                        onDismissRequest = { openFor.value = null },
                    ) {
                        // The menu items get the same map and open-state objects this row reads.
                        MatchMenuItems(choice, match, openFor, active)
                    }
                }
            }
        }
    }
}
