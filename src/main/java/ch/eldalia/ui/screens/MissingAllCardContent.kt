/*
 * Renders one card for a copy of a set that has missing parts: a header row with a selection
 * checkbox, the set image, a label, a count line and a button that opens the copy's route. Below
 * the header, an order-status row passes each action either to the view model or to a navigation
 * route. The part list shows only while the open flag is true. Expansion, selection and the
 * order-dialog target live in MutableState objects supplied by the caller, so the card writes into
 * state that it shares but doesn't own.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.db.PartOrderEntity
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.theme.StatusColors

@Composable
fun MissingSetCard(
    entity: CopyEntity,
    orderOf: Map<String, PartOrderEntity>,
    model: MainViewModel,
    navController: NavHostController,
    uriHandler: UriHandler,
    parts: List<MissingPartEntity>,
    open: MutableState<Boolean>,
    checked: MutableState<Set<String>>,
    library: Library,
    count: Int,
    owned: List<CopyEntity>,
    orderDialog: MutableState<String>
) {
    Column(modifier = Modifier.padding(8.dp)) {
        // Tapping the header row expands or collapses the list of missing parts.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { open.value = !open.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is a set of copy ids. Adding an id that is already present, or removing
            // one that is absent, leaves the set unchanged, so repeated toggles can't create
            // duplicates.
            Checkbox(
                checked = entity.id in checked.value,
                onCheckedChange = { isChecked ->
                    checked.value = if (isChecked) checked.value + entity.id else checked.value - entity.id
                }
            )
            // The image is null when library.sets has no entry for this setNum, and it is passed
            // to SetImage as it stands.
            SetImage(
                library.sets[entity.setNum]?.image,
                Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Color.White))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives this column the width left over, so the ownership button stays in
            // view while long labels are cut after two lines.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    copyLabel(library, owned, entity),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
                // count comes from the caller and is not derived from parts here, so the two
                // numbers can differ.
                Text(
                    stringResource(R.string.missing_set_count, count, parts.size),
                    color = StatusColors.warning,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            TextButton(onClick = { navController.navigate("copy/${entity.id}") }) {
                Text(stringResource(R.string.missing_manage_ownership))
            }
        }
        // order is null when orderOf has no entry for this copy, and then an empty orderRef is
        // passed on.
        val status = statusOf(orderOf, entity.id)
        val order = orderOf[entity.id]
        OrderStatusRow(
            status,
            order?.orderRef.orEmpty(),
            { model.setOrderStatus(entity.id, it) },
            { orderDialog.value = entity.id },
            {
                // The model call runs before navigation, so the model is updated before the route
                // changes.
                model.openOrderFor(entity.id)
                navController.navigate("orders")
            },
            { navController.navigate("receive/${entity.id}") },
            { uriHandler.openUri(it) }
        )
        // Sorting is by colour name, then by part name, so parts of one colour appear
        // alphabetically. A blank part name falls back to the part number. The sort builds a new
        // list, so parts itself is left unchanged.
        if (open.value) parts.sortedWith(compareBy({ it.colorName }, { it.partName })).forEach { p ->
            Text(
                "${p.quantity} × ${p.partName.ifBlank { p.partNum }} · ${p.colorName}",
                modifier = Modifier.padding(start = 48.dp, top = 2.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
