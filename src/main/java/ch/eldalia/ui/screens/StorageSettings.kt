/*
 * Maps each storage service to three string resources (display name, subtitle, info text). It uses
 * them to draw a read-only dropdown picker with an info button beside it, and a dialog that shows
 * one service's details. The picker keeps only its own expanded flag. The current selection and
 * whether the dialog is shown are held by the caller. The caller gets choices through onPick and
 * info requests through onInfo, and must pass the chosen service back as selected and to
 * StorageInfoDialog.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ch.eldalia.R
import ch.eldalia.data.net.StorageService

/**
 * The when covers every StorageService entry with no else branch, so a new enum entry will not
 * compile here until its three string IDs are added. The Triple order is name, subtitle, info
 * text, and callers destructure it by position.
 */
private fun StorageService.names(): Triple<Int, Int, Int> = when (this) {
    StorageService.NAS -> Triple(R.string.st_nas, R.string.st_nas_sub, R.string.st_info_nas)
    StorageService.KDRIVE -> Triple(R.string.st_kdrive, R.string.st_kdrive_sub, R.string.st_info_kdrive)
    StorageService.KOOFR -> Triple(R.string.st_koofr, R.string.st_koofr_sub, R.string.st_info_koofr)
    StorageService.NEXTCLOUD -> Triple(R.string.st_nextcloud, R.string.st_nextcloud_sub, R.string.st_info_nextcloud)
    StorageService.WEBDAV -> Triple(R.string.st_webdav, R.string.st_webdav_sub, R.string.st_info_webdav)
    StorageService.FILE -> Triple(R.string.st_file, R.string.st_file_sub, R.string.st_info_file)
}

/** Sélecteur du service de stockage + icône « ℹ » d'information. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoragePicker(
    selected: StorageService,
    onPick: (StorageService) -> Unit,
    onInfo: () -> Unit,
) {
    // Only the menu's open or closed flag lives here, kept across recompositions by remember; the
    // selected service always comes from the caller.
    var open by remember { mutableStateOf(false) }
    // The info text is dropped because the picker shows only name and subtitle; name is also
    // reused for the info button's accessibility label.
    val (name, sub, _) = selected.names()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        ExposedDropdownMenuBox(
            expanded = open,
            onExpandedChange = { open = it },
            modifier = Modifier.weight(1f),
        ) {
            // The field is read-only with a no-op onValueChange, so it only displays the current
            // choice and the menu opens through the anchor rather than by typing.
            OutlinedTextField(
                value = stringResource(name),
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                label = { Text(stringResource(R.string.st_label)) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
                supportingText = { Text(stringResource(sub)) },
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            )
            ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The menu lists services in enum declaration order, so reordering the enum
                // reorders the menu.
                StorageService.entries.forEach { s ->
                    val (n, sb, _) = s.names()
                    // Clicking calls onPick and then closes the menu; the field's text changes
                    // only once the caller passes the new service back as selected.
                    DropdownMenuItem(
                        text = {
                            Column(horizontalAlignment = Alignment.Start) {
                                Text(stringResource(n), style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    stringResource(sb),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        onClick = { onPick(s); open = false },
                    )
                }
            }
        }
        // The button does not show the dialog itself; onInfo leaves it to the caller to show
        // StorageInfoDialog for the current selection.
        IconButton(onClick = onInfo) {
            // The content description fills st_info_cd with the selected service's name, so with
            // NAS selected it names the NAS entry.
            Icon(
                Icons.Outlined.Info,
                contentDescription = stringResource(R.string.st_info_cd, stringResource(name)),
            )
        }
    }
}

/** Boîte de dialogue d'information : détails du service. */
@Composable
fun StorageInfoDialog(s: StorageService, onClose: () -> Unit) {
    // The subtitle is unused here; the dialog shows the name as its title and the info text as its
    // body.
    val (name, _, info) = s.names()
    // Both dismissing and the close button call onClose, so the caller must clear its own
    // dialog-visible state there.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.btn_close)) } },
        title = { Text(stringResource(name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(info), style = MaterialTheme.typography.bodyMedium)
                // This note appears under every service's info text, unchanged whatever s is.
                Text(
                    stringResource(R.string.st_info_checked),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}
