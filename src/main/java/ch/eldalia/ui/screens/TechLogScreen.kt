/*
 * Shows one day of the technical log at a time, with level chips, a text query and an optional
 * header section, and exports the log to Downloads either raw or anonymized. TechLogScreen reads
 * the list of days once, loads the entries of the selected day, and derives the counts and the
 * visible list on each recomposition. Pressing export opens ExportDialog, whose three buttons pass
 * two flags back. When anonymizing, the screen passes privateTerms of the current settings to
 * TechLogText.anonymize. TechLogItem renders each entry as a row of time, colored level and text.
 */
package ch.eldalia.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.Settings
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.theme.StatusColors
import ch.eldalia.util.TechLog
import ch.eldalia.util.TechLogText
import java.net.URI

/** Journal technique par jour (HEAD + WARN + ERROR), filtrable et exportable. */
@Composable
fun TechLogScreen(vm: MainViewModel, nav: NavHostController) {
    val ctx = LocalContext.current
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Remembered without a key, so the list of days is read once while the screen stays in
    // composition; days added later appear only after the screen is opened again.
    val days = remember { TechLog.days(ctx) }
    // Index into days, starting at its first element; the left chevron increases it and the right
    // chevron decreases it.
    var dayIdx by remember { mutableStateOf(0) }
    var filter by remember { mutableStateOf("ALL") }          // ALL / WARN / ERROR
    var query by remember { mutableStateOf("") }
    var showHeader by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }

    // getOrNull yields null when days is empty, which leaves all empty and shows tl_empty in place
    // of the date.
    val day = days.getOrNull(dayIdx)
    // Keyed on day, so entries are re-read only when the selected day changes, not on every filter
    // change or keystroke.
    val all = remember(day) { day?.let { TechLog.readDay(ctx, it) } ?: emptyList() }
    // HEAD entries are kept out of the counts and the filters; they appear only through the header
    // switch.
    val lines = all.filter { it.level != "HEAD" }
    val nWarn = lines.count { it.level == "WARN" }
    val nErr = lines.count { it.level == "ERROR" }
    // Level and query must both match; a blank query keeps every line. The query is checked
    // against one string of time and text joined by a space, so it can match the time as well as
    // the message.
    val shown = lines.filter { l ->
        (filter == "ALL" || l.level == filter) &&
            (query.isBlank() || SettingsSearch.matches(query, listOf("${l.time} ${l.text}")))
    }

    // The dialog stays shown while exporting is true; the export callback clears the flag before
    // writing, so the dialog closes whatever the outcome.
    if (exporting) {
        ExportDialog(
            onDismiss = { exporting = false },
            onExport = { anonymize, shareableWord ->
                exporting = false
                val raw = TechLog.text(ctx)
                val content = if (anonymize) TechLogText.anonymize(raw, privateTerms(settings), shareableWord) else raw
                val name = TechLog.exportToDownloads(ctx, content, anonymize)
                Toast.makeText(
                    ctx,
                    if (name != null) ctx.getString(R.string.tl_exported, name) else ctx.getString(R.string.tl_export_failed),
                    Toast.LENGTH_LONG,
                ).show()
            },
        )
    }

    ScreenScaffold(title = stringResource(R.string.tl_title), onBack = { nav.popBackStack() }) { p ->
        Column(
            Modifier.padding(p).fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Sélecteur de jour
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled at the last index and at 0, so dayIdx always stays within days while
                // days is non-empty.
                IconButton(onClick = { dayIdx += 1 }, enabled = dayIdx < days.size - 1) {
                    Icon(Icons.Filled.ChevronLeft, contentDescription = null)
                }
                // Expects the year at characters 0–3, the month at 5–6 and the day at 8–9, and
                // rebuilds them as day.month.year.
                Text(
                    if (day != null) "${day.substring(8, 10)}.${day.substring(5, 7)}.${day.substring(0, 4)}" else stringResource(R.string.tl_empty),
                    modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = { dayIdx -= 1 }, enabled = dayIdx > 0) {
                    Icon(Icons.Filled.ChevronRight, contentDescription = null)
                }
            }

            // Filtres
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip counts come from the unfiltered non-HEAD lines, so they do not change
                // with the query.
                FilterChip(selected = filter == "ALL", onClick = { filter = "ALL" }, label = { Text(stringResource(R.string.tl_filter_all, lines.size)) })
                FilterChip(selected = filter == "WARN", onClick = { filter = "WARN" }, label = { Text(stringResource(R.string.tl_filter_warn, nWarn)) })
                FilterChip(selected = filter == "ERROR", onClick = { filter = "ERROR" }, label = { Text(stringResource(R.string.tl_filter_error, nErr)) })
            }
            // Filtre texte
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.ps_filter_hint)) },
                singleLine = true,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Only present while the query is non-empty; clearing it restores every
                        // line of the current level filter.
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.ps_clear_filter))
                        }
                    }
                },
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.tl_show_header), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Switch(checked = showHeader, onCheckedChange = { showHeader = it })
                OutlinedButton(onClick = { exporting = true }, modifier = Modifier.padding(start = 8.dp)) {
                    Icon(Icons.Filled.IosShare, contentDescription = null)
                    Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.tl_export))
                }
            }

            HorizontalDivider()

            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Header entries go above the filtered lines and ignore both level and query; the
                // empty message can still appear below them when shown is empty.
                if (showHeader) {
                    items(all.filter { it.level == "HEAD" }) { e -> TechLogItem(e) }
                }
                if (shown.isEmpty()) item { Text(stringResource(R.string.tl_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                items(shown) { e -> TechLogItem(e) }
            }
        }
    }
}

@Composable
private fun ExportDialog(onDismiss: () -> Unit, onExport: (anonymize: Boolean, shareableWord: Boolean) -> Unit) {
    // confirmButton is empty because each of the three export buttons in the text acts as the
    // confirmation.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.tl_export)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.tl_export_explain), style = MaterialTheme.typography.bodySmall)
                // The flags are false,false for the raw log, true,false for anonymized, and
                // true,true for anonymized with shareableWord; the effect of that last flag lies
                // in TechLogText.anonymize.
                OutlinedButton(onClick = { onExport(false, false) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.tl_export_full))
                }
                OutlinedButton(onClick = { onExport(true, false) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.tl_export_anon))
                }
                OutlinedButton(onClick = { onExport(true, true) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.tl_export_shareable))
                }
            }
        },
    )
}

/** Valeurs privées à masquer dans un export anonymisé. */
fun privateTerms(s: Settings): Map<String, String> {
    // Maps each private value to the label that replaces it; a later insertion with the same key
    // wins, so if webdavUser equals deviceName the value maps to "Compte".
    val t = mutableMapOf<String, String>()
    t[s.effectiveDeviceName] = "Appareil"
    if (s.deviceName.isNotBlank()) t[s.deviceName] = "Appareil"
    if (s.masterName.isNotBlank()) t[s.masterName] = "Appareil"
    if (s.webdavUser.isNotBlank()) t[s.webdavUser] = "Compte"
    // runCatching absorbs a malformed URL, and a value without a scheme gives a null host; in both
    // cases nothing is added.
    runCatching { URI(s.webdavUrl.trim()).host }.getOrNull()?.takeIf { it.isNotBlank() }?.let { t[it] = "NAS" }
    // All credentials map to "Clé"; blank ones are filtered out so an empty value never becomes a
    // term to replace.
    listOf(
        s.rebrickableKey, s.rebrickableUserToken, s.bricksetKey, s.brickEconomyKey,
        s.blConsumerKey, s.blConsumerSecret, s.blToken, s.blTokenSecret, s.webdavPassword,
    ).filter { it.isNotBlank() }.forEach { t[it] = "Clé" }
    return t
}

/** Une ligne du journal : heure, niveau en couleur, texte. */
@Composable
private fun TechLogItem(e: TechLogText.Entry) {
    // ERROR and WARN get status colors; any other level, HEAD included, uses onSurfaceVariant.
    val color = when (e.level) {
        "ERROR" -> StatusColors.error
        "WARN" -> StatusColors.warning
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(verticalAlignment = Alignment.Top) {
        // Fixed widths of 64dp for the time and 48dp for the level keep the columns aligned, and
        // the text takes the remaining width and wraps.
        Text(e.time, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(64.dp))
        Text(e.level, color = color, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(48.dp))
        Text(e.text, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}
