/*
 * Renders one scanned box as a card row. BoxRow first picks a status label and colour from the
 * item's fields, then lays out a checkbox, the name with a secondary line, the status, an optional
 * identify button, the quantity and a remove button. It keeps no state of its own: every change
 * goes back through the onToggle, onIdentify and onRemove callbacks, so the caller owns the
 * BoxItem and redraws the row. The missing and total counts only change the status text for
 * unknown or LS-unmapped boxes.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.repo.SeriesRepository
import ch.eldalia.ui.theme.StatusColors

/**
 * A total of zero turns off all three count-based status cases, so such boxes fall through to the
 * ownership labels.
 */
@Composable
private fun BoxRow(
    item: BoxItem,
    missing: Int,
    total: Int,
    onToggle: (Boolean) -> Unit,
    onIdentify: () -> Unit,
    onRemove: () -> Unit
) {
    // Status label and colour of the box, first matching case wins
    val (label, color) = when {
        // This is checked before duplicate, so a box from another series that is also a duplicate
        // still shows the other-series label in the error colour.
        item.otherSeries != null ->
            stringResource(R.string.box_other_series, item.otherSeries) to StatusColors.error
        item.duplicate ->
            stringResource(R.string.box_duplicate) to StatusColors.warning
        // With total 5 and missing 0, the box gets the complete label. With missing 2 it falls to
        // the next case and shows 2 of 5.
        item.unknown && total > 0 && missing == 0 ->
            stringResource(R.string.box_unknown_complete) to StatusColors.warning
        item.unknown && total > 0 ->
            stringResource(R.string.box_unknown_chance, missing, total) to StatusColors.built
        // This needs at least one piece to be present: missing 3 of total 5 matches, but missing 5
        // of 5 falls through to the ownership cases.
        item.variant == null && item.lsKey != null && total > 0 && missing < total ->
            stringResource(R.string.box_ls_unmapped) to StatusColors.warning
        item.ownership == SeriesRepository.BoxOwnership.OWNED ->
            stringResource(R.string.box_owned) to StatusColors.neutral
        item.ownership == SeriesRepository.BoxOwnership.WISHED ->
            stringResource(R.string.box_wished) to StatusColors.built
        else ->
            stringResource(R.string.box_new) to StatusColors.built
    }
    Card(Modifier.fillMaxWidth()) {
        // Checkbox to store the box, name and status, identify action and remove button
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox is disabled only when the item has no variant, is not unknown and has
            // another series set; in every other combination it can be ticked.
            Checkbox(
                checked = item.checked,
                onCheckedChange = onToggle,
                enabled = item.variant != null || item.unknown || item.otherSeries == null
            )
            Spacer(Modifier.width(4.dp))
            Column(Modifier.weight(1f)) {
                // The variant text replaces the box name whenever a variant is set.
                Text(
                    item.variant ?: item.name,
                    style = MaterialTheme.typography.titleMedium
                )
                // Secondary line: LS code and/or LS variant, other series, or the set id
                if (item.variant != null) {
                    // The LS number is zero-padded to three digits, so 7 shows as 007, and the LS
                    // key is appended after an arrow when present. With no LS number, extra is the
                    // bare lsKey without a separator, or null when both are missing.
                    val extra = if (item.ls != null && item.lsKey != null) {
                        " · ${stringResource(R.string.variant_ib_ls, item.ls.toString().padStart(3, '0'))} → ${item.lsKey}"
                    } else if (item.ls != null) {
                        " · ${stringResource(R.string.variant_ib_ls, item.ls.toString().padStart(3, '0'))}"
                    } else item.lsKey
                    // A null extra leaves out the secondary line entirely rather than showing an
                    // empty one.
                    if (extra != null) {
                        Text(
                            extra,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else if (item.otherSeries != null) {
                    Text(
                        item.otherSeries,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    // With neither a variant nor another series, the set id serves as the
                    // secondary line.
                    Text(
                        item.rebrickableId,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    color = color
                )
                // Ambiguous variant: offer to identify it among the candidates
                if (item.variant == null && item.candidates.isNotEmpty()) {
                    TextButton(
                        onClick = onIdentify,
                        contentPadding = PaddingValues(
                            horizontal = 8.dp,
                            vertical = 0.dp
                        )
                    ) {
                        // The count shown is the size of the candidate list, so 2 candidates
                        // display 2.
                        Text(
                            stringResource(
                                R.string.scan_identify_variant,
                                item.candidates.size
                            ),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                } else if (item.otherSeries != null) {
                    // This line appears only when no identify button is offered. The quantity then
                    // shows both here and in the right-hand count.
                    Text(
                        "${item.rebrickableId}  ×${item.qty}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The quantity is shown for every status.
            Text("×${item.qty}", style = MaterialTheme.typography.titleMedium)
            // The row only reports the tap; removing the item is up to the caller's callback.
            IconButton(onClick = onRemove) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.cd_delete)
                )
            }
        }
    }
}
