/*
 * Lists journal entries for the whole collection or for one set, filtered by a search box. An
 * entry that has a snapshot and no restore date offers a restore button. That button only stores
 * the entry in a pending state, which opens a confirmation dialog. Confirming runs restoreEntry
 * through vm.task and reports how many items came back. The entry list comes from a Flow chosen by
 * the set argument, and the same entries also drive the dialog's check for later changes.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.JournalEntity
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.formatDateTime

/**
 * Journal des modifications (de toute la collection, ou d'un set si [set] n'est pas vide), avec
 * recherche ; « restaurer l'avant » remet les exemplaires tels qu'avant l'entrée.
 */
@Composable
fun JournalScreen(vm: MainViewModel, nav: NavHostController, set: String) {
    // The flow is kept while set stays the same, so recomposition does not create a new query. A
    // blank set selects the whole journal.
    val flow = remember(set) { if (set.isBlank()) vm.c.journal.observe() else vm.c.journal.observeForSet(set) }
    // The list starts empty until the flow first emits, so the empty message can show briefly on
    // open.
    val entries by flow.collectAsStateWithLifecycle(emptyList())
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the entry waiting for confirmation, and null means no dialog. It uses remember rather
    // than rememberSaveable, so a configuration change closes the dialog.
    var asked by remember { mutableStateOf<JournalEntity?>(null) }
    // A blank query keeps every entry. Otherwise SettingsSearch.matches tests the query against
    // both the entry text and the device name.
    val shown = entries.filter { query.isBlank() || SettingsSearch.matches(query, listOf(it.text, it.device)) }

    ScreenScaffold(
        title = if (set.isBlank()) stringResource(R.string.journal_title) else stringResource(R.string.journal_for, vm.setLabel(set)),
        onBack = { nav.popBackStack() },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                    placeholder = { Text(stringResource(R.string.journal_search)) }, modifier = Modifier.fillMaxWidth())
            }
            if (shown.isEmpty()) item { Text(stringResource(R.string.journal_empty), style = MaterialTheme.typography.bodyMedium) }
            // Keying items by id keeps each card's state tied to its entry when new entries arrive
            // or the filter changes.
            items(shown, key = { it.id }) { e ->
                SectionCard(modifier = Modifier.clickable(enabled = e.setNum.isNotBlank() && set.isBlank()) { nav.navigate(Routes.set(e.setNum)) }) {
                    Text(e.at.formatDateTime() + " · " + e.device, style = MaterialTheme.typography.labelSmall)
                    Text(e.text, style = MaterialTheme.typography.bodyMedium)
                    // Copied into a local value so the null check can smart-cast it for the
                    // formatted text below.
                    val restored = e.restoredAt
                    // A restored entry shows its restore date instead of a button. An entry with a
                    // blank snapshot shows neither, since there is nothing to put back.
                    if (restored != null) Text(stringResource(R.string.journal_restored_on, restored.formatDateTime()),
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else if (e.snapshot.isNotBlank()) TextButton(onClick = { asked = e }) { Text(stringResource(R.string.journal_restore_before)) }
                }
            }
        }
    }

    asked?.let { e ->
        // Des changements plus récents du même exemplaire seront annulés aussi.
        val later = e.copyId.isNotBlank() && entries.any { it.copyId == e.copyId && it.at > e.at && it.type != "UNDO" }
        // The conflict note is appended to the body only when later is true, so the plain body
        // stays unchanged in the common case.
        AlertDialog(
            onDismissRequest = { asked = null },
            title = { Text(stringResource(R.string.journal_restore_title)) },
            text = {
                Text(stringResource(R.string.journal_restore_body, e.at.formatDateTime()) +
                    (if (later) "\n\n" + stringResource(R.string.journal_restore_conflict) else ""))
            },
            confirmButton = {
                TextButton(onClick = {
                    asked = null
                    vm.task(vm.str(R.string.busy_restoring)) {
                        // restoreEntry returns a count of restored items. For example, 0 gives the
                        // nothing-to-restore message and 3 gives the count message with 3.
                        val n = vm.c.journal.restoreEntry(e.id)
                        vm.message(if (n > 0) vm.str(R.string.msg_restored_n, n) else vm.str(R.string.msg_nothing_to_restore))
                    }
                }) { Text(stringResource(R.string.restore)) }
            },
            dismissButton = { TextButton(onClick = { asked = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
