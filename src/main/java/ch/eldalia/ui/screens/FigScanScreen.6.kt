package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.label
import ch.eldalia.ui.components.ReliefButton

// Scan action row: status filter chips, the fill-unassigned switch, and the button that
// places the selected boxes.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FigScanActions(
    vm: MainViewModel,
    s: String,
    toTake: List<BoxItem>,
    boxes: SnapshotStateList<BoxItem>,
    statusState: MutableState<BuildStatus>,
    ctx: Context,
    fillUnassignedState: MutableState<Boolean>,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per BuildStatus entry. Selection is by equality with one shared state, so
        // exactly one chip shows as selected.
        BuildStatus.entries.forEach { st ->
            FilterChip(
                selected = statusState.value == st,
                onClick = { statusState.value = st },
                label = { Text(label(st, ctx)) },
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.scan_fill_unassigned),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        Switch(
            checked = fillUnassignedState.value,
            onCheckedChange = { fillUnassignedState.value = it },
        )
    }
    // Only the ticked boxes are sent, as scan code and variant pairs. The switch and chosen status
    // are read when the button is clicked, not when it is drawn.
    ReliefButton(
        onClick = {
            vm.placeBoxes(
                s,
                toTake.map { it.scan.code to it.variant },
                fillUnassignedState.value,
                statusState.value,
            ) {
                // This runs only once placeBoxes calls back. It drops every box whose take flag is
                // set at that moment, then recomputes, so recompute sees only the boxes left over.
                boxes.removeAll { it.take }
                recompute(boxes)
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.scan_add_n, toTake.size)) }
}

private fun clearLsPicker(lsPicker: MutableState<List<LsSeries>?>) { lsPicker.value = null }
