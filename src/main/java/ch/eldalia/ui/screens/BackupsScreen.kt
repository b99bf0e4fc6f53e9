package ch.eldalia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.BackupInfo
import ch.eldalia.data.repo.BackupPreview
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.formatDateTime
import ch.eldalia.ui.formatLocalDate
import kotlinx.coroutines.launch

/** Sauvegardes du NAS : liste, aperçu (sets et exemplaires) et restauration. */
@Composable
fun BackupsScreen(vm: MainViewModel, nav: NavHostController) {
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<BackupInfo>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<BackupPreview?>(null) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(reload) {
        runCatching { vm.c.deviceSync.listBackups() }
            .onSuccess { list = it; error = null }.onFailure { error = it.shortMessage(); list = emptyList() }
    }

    ScreenScaffold(title = stringResource(R.string.backups_title), onBack = { nav.popBackStack() }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(stringResource(R.string.backups_explain), style = MaterialTheme.typography.bodySmall) }
            error?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
            if (list?.isEmpty() == true && error == null) item { Text(stringResource(R.string.backups_none)) }
            items(list.orEmpty(), key = { it.name }) { b ->
                SectionCard(modifier = Modifier.clickable {
                    scope.launch {
                        runCatching { vm.c.deviceSync.previewBackup(b.name) }
                            .onSuccess { preview = it }.onFailure { vm.message(vm.str(R.string.msg_error, it.shortMessage())) }
                    }
                }) {
                    Text(b.date.formatLocalDate() + " · " + b.device, style = MaterialTheme.typography.bodyLarge)
                    if (b.beforeRestore) Text(stringResource(R.string.backup_before_restore), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }

    preview?.let { p ->
        AlertDialog(
            onDismissRequest = { preview = null },
            title = { Text(stringResource(R.string.backup_restore_title)) },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.backup_restore_body, p.writtenAt.formatDateTime(), p.device.ifBlank { "?" }, p.sets, p.copies))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    preview = null
                    vm.task(vm.str(R.string.busy_restoring)) {
                        val before = vm.c.deviceSync.restoreBackup(p.name)
                        // Le journal garde les exemplaires d'avant : la restauration s'annule comme une modification.
                        vm.c.journal.log("UPDATE", vm.str(R.string.j_restore_backup, p.writtenAt.formatDateTime()), before = before)
                        vm.message(vm.str(R.string.msg_backup_restored, p.copies))
                        reload++
                    }
                }) { Text(stringResource(R.string.restore)) }
            },
            dismissButton = { TextButton(onClick = { preview = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
