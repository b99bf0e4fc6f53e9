/*
 * Renders the read-only screen shown once the build has expired, and the banner shown during the
 * warning period before that. ExpiredApp reads settings and the library from MainViewModel. It
 * groups owned copies by set number, filters and sorts the matching sets, and lays everything out
 * in one lazy list with the update, device-sync and Excel-export actions. Each set becomes an
 * ExpiredSetCard. ExpiryBanner combines the expiry state, the update UI state and a per-day
 * warning flag, and it draws nothing unless all of them call for it. Every action is handed to the
 * view model.
 */
package ch.eldalia.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.SetView
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.exportLabels
import ch.eldalia.ui.label
import ch.eldalia.util.Expiry

@Composable
fun ExpiredApp(vm: MainViewModel, snackbar: SnackbarHostState) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    val lib by vm.library.collectAsStateWithLifecycle()

    var query by remember { mutableStateOf("") }

    val ctx = LocalContext.current
    // The document picker is opened with the spreadsheet MIME type. If the user cancels it, the
    // result is a null uri and nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri -> if (uri != null) vm.exportExcel(uri, exportLabels(ctx)) }

    // Owned (non-wishlist) copies grouped by set number
    val copiesBySet = remember(lib) {
        (lib?.copies ?: emptyList()).filter { !it.wishlist }.groupBy { it.setNum }
    }

    // The query is trimmed and lowercased before it becomes a remember key. For example, "  Castle
    // " and "castle" give the same key, so the row list is not rebuilt.
    val q = query.trim().lowercase()
    // copiesBySet is not itself a key here, but it is derived only from lib, so keying on lib
    // keeps the two in step. Set numbers with no entry in lib.sets are dropped by mapNotNull.
    // Matching is a case-insensitive substring test on the name, set number or theme, and an empty
    // query keeps every set.
    val rows = remember(lib, q) {
        copiesBySet.keys.mapNotNull { lib?.sets?.get(it) }
            .filter {
                q.isEmpty() || it.name.lowercase().contains(q) || it.setNum.lowercase().contains(q) ||
                        (it.theme ?: "").lowercase().contains(q)
            }
            .sortedBy { it.name.lowercase() }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Brix(pose = BrixPose.WORRY, size = 72.dp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(stringResource(R.string.exp_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.exp_sub), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item { Text(stringResource(R.string.upd_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
            item { AppUpdateCard(vm, settings) }
            // The device-sync button exists only while settings.hasDeviceSync is true.
            if (settings.hasDeviceSync) {
                item { ReliefButton(onClick = { vm.syncDevices() }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.device_sync)) } }
            }
            // The name passed to launch is only the suggested file name in the picker.
            item { ReliefButton(onClick = { exportLauncher.launch("eldalia.xlsx") }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.export_excel)) } }
            // The count is the number of distinct owned set numbers. It ignores the filter and
            // includes set numbers missing from lib.sets, so it can differ from the number of rows
            // shown below.
            item { Text(stringResource(R.string.exp_count, copiesBySet.size), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
            item {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.exp_filter)) },
                    singleLine = true
                )
            }
            // Each row is keyed by set number so that list items keep their identity as the filter
            // changes the list. A set with no grouped copies gets an empty list.
            items(rows, key = { it.setNum }) { set ->
                ExpiredSetCard(set, copiesBySet[set.setNum] ?: emptyList())
            }
        }
    }
}

/**
 * Banner shown while the build is in its expiry warning period: offers the app update
 * (install if one was found, otherwise check) and a dismiss button.
 */
@Composable
fun ExpiryBanner(vm: MainViewModel) {
    val ctx = LocalContext.current
    val state = vm.expiry.collectAsStateWithLifecycle().value
    val ui by vm.updateUi.collectAsStateWithLifecycle()
    // The banner returns early, drawing nothing, for any expiry state other than Warn.
    val warn = (state as? Expiry.State.Warn) ?: return
    val today by vm.expiryWarnToday.collectAsStateWithLifecycle()
    // Even in the Warn state, the banner appears only while expiryWarnToday is true.
    if (!today) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
    ) {
        Row(
            Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Brix(pose = BrixPose.WORRY, size = 56.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // warn.daysLeft is substituted into the warning text.
                Text(stringResource(R.string.exp_warn, warn.daysLeft), style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // If an update has already been found, the button installs it, handing the
                    // view model a callback that starts the given intent from this context.
                    // Otherwise it starts an update check. The button stays disabled while ui.busy
                    // is true.
                    ReliefButton(
                        onClick = {
                            if (ui.found != null) vm.installUpdate { i -> ctx.startActivity(i) }
                            else vm.checkUpdate()
                        },
                        enabled = !ui.busy
                    ) { Text(stringResource(R.string.upd_title)) }
                    TextButton(onClick = { vm.dismissExpiryWarn() }) { Text("OK") }
                }
            }
        }
    }
}

/** Carte d'un set possédé, en lecture seule : image, nom, numéro, thème, année et ses exemplaires. */
@Composable
private fun ExpiredSetCard(set: SetView, copies: List<CopyEntity>) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            SetImage(set.image, Modifier.size(56.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(set.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                // Null values for short number, theme or year are left out, so no stray separators
                // appear. For example, a null theme gives "shortNum · year".
                Text(listOfNotNull(set.shortNum, set.theme, set.year?.toString()).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                // Each copy's stored status string is turned into a BuildStatus to get its
                // localized label. valueOf throws on a name that is not in the enum, and
                // runCatching then falls back to showing the raw stored string. With no copies,
                // the text is empty.
                Text(copies.joinToString(" · ") { c -> runCatching { BuildStatus.valueOf(c.buildStatus).label(ctx) }.getOrDefault(c.buildStatus) },
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
