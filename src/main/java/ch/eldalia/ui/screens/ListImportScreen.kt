/*
 * Builds a Compose screen that takes a list of set numbers, either typed or loaded from a file,
 * has the view model check it, and lets the user pick which new sets to add. The text lives in
 * local state; `vm.analyzeList` fills `vm.listAnalysis`, which the screen collects and shows as
 * progress, a summary and a checklist of new sets. The local `selected` list is cleared before
 * each analysis and then refilled with every new set number, so all new sets start out chosen. The
 * add button sends the selection, the chosen `BuildStatus` and the wishlist flag to
 * `vm.addFromList` and then leaves the screen.
 */
package ch.eldalia.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.label
import kotlin.io.use

/**
 * Importer une liste de set numbers (texte/JSON) : l'appli vérifie chaque numéro,
 * montre ce qui est nouveau / déjà possédé / inconnu, puis ajoute la sélection
 * à la collection ou à la liste de souhaits.
 */
@Composable
fun ListImportScreen(vm: MainViewModel, nav: NavHostController) {
    val context = LocalContext.current
    // Collected with lifecycle awareness, so while the screen is stopped the analysis keeps
    // running in the view model but no updates are collected here.
    val analysis by vm.listAnalysis.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    // The collection status starts as SEALED and is only sent to `addFromList` together with the
    // wishlist flag.
    var status by remember { mutableStateOf(BuildStatus.SEALED) }
    var wishlist by remember { mutableStateOf(false) }
    // Sélection = numéros à importer (par défaut : tous les nouveaux).
    val selected = remember { mutableStateListOf<String>() }

    // Keyed on the number of new sets, not on the list itself, so it runs again only when that
    // count changes. It adds without duplicates and never removes. If the count grows after the
    // user unchecks a set, that set is checked again.
    LaunchedEffect(analysis.newSets.size) {
        analysis.newSets.forEach { if (it.setNum !in selected) selected.add(it.setNum) }
    }

    // The whole picked document is read as UTF-8 and replaces the field text. A cancelled pick
    // (null uri) leaves the text as it is. A failed read or a null stream sets it to an empty
    // string.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            text = runCatching {
                context.contentResolver.openInputStream(uri)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrNull() ?: ""
        }
    }

    // Going back clears the analysis in the view model, so the next visit starts with no results.
    ScreenScaffold(
        title = stringResource(R.string.import_list),
        onBack = { vm.clearListAnalysis(); nav.popBackStack() },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.import_list_explain), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().height(160.dp),
                placeholder = { Text(stringResource(R.string.import_list_placeholder)) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = {
                    fileLauncher.launch(arrayOf("text/*", "application/json", "*/*"))
                }) { Text(stringResource(R.string.save_pick_location)) }
                // Clearing `selected` first drops choices from an earlier run; the LaunchedEffect
                // then refills it as new sets arrive. The button stays disabled while the text is
                // blank or a check is running.
                ReliefButton(
                    onClick = { selected.clear(); vm.analyzeList(text) },
                    enabled = text.isNotBlank() && !analysis.running,
                ) { Text(stringResource(R.string.import_list_analyze)) }
            }

            // ── Résultats ──
            val hasResult = analysis.running || analysis.total > 0 || analysis.alreadyOwned.isNotEmpty()
            // The card shows while checking, or once something was checked, or when owned sets
            // were found even with a total of zero.
            if (hasResult) {
                SectionCard(stringResource(R.string.import_list_result)) {
                    if (analysis.running) {
                        // The zero guard avoids 0/0, which would give NaN. For example, 3 checked
                        // of 12 gives 0.25.
                        LinearProgressIndicator(
                            progress = { if (analysis.total == 0) 0f else analysis.checked.toFloat() / analysis.total },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            stringResource(R.string.import_list_checking, analysis.checked, analysis.total),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Text(
                        stringResource(R.string.import_list_summary, analysis.newSets.size, analysis.alreadyOwned.size, analysis.unknown.size),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (analysis.unknown.isNotEmpty()) {
                        // Only the first 20 unknown numbers are shown, joined with ", ", and a
                        // trailing "-1" is removed, so "10270-1" is shown as "10270".
                        val shown = analysis.unknown.take(20).joinToString { it.removeSuffix("-1") }
                        Text(
                            stringResource(R.string.import_list_unknown, shown),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // ── Sets nouveaux : sélection + destination ──
            analysis.newSets.forEach { hit ->
                val checked = hit.setNum in selected
                // Tapping anywhere on the row toggles the set, based on the `checked` value read
                // when the row was composed.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        if (checked) selected.remove(hit.setNum) else selected.add(hit.setNum)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox applies the new value it receives, so it stays in step with the
                    // row click.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = {
                            if (it) selected.add(hit.setNum) else selected.remove(hit.setNum)
                        },
                    )
                    SetImage(
                        url = hit.imgUrl,
                        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(Color.White),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // Shows the number without "-1" and adds the year when there is one:
                        // "75192-1" with 2017 gives "75192 · 2017", and with no year just "75192".
                        Text(
                            "${hit.setNum.removeSuffix("-1")}${hit.year?.let { " · $it" } ?: ""}",
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(hit.name, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            if (analysis.newSets.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The two chips are exclusive: `wishlist` false means the sets go to the
                    // collection.
                    FilterChip(selected = !wishlist, onClick = { wishlist = false },
                        label = { Text(stringResource(R.string.collection)) })
                    FilterChip(selected = wishlist, onClick = { wishlist = true },
                        label = { Text(stringResource(R.string.wishlist_destination)) })
                }
                // The status picker only matters for the collection, so it is hidden for the
                // wishlist. The last chosen `status` is kept and still passed along.
                if (!wishlist) {
                    Text(stringResource(R.string.section_status), style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip is shown for each `BuildStatus` entry, labelled through the
                        // `label` helper with the screen context.
                        BuildStatus.entries.forEach { s ->
                            FilterChip(selected = status == s, onClick = { status = s },
                                label = { Text(s.label(context)) })
                        }
                    }
                }
                // `toList()` hands the view model a plain copy of the state list. The button needs
                // at least one selected set and no check running. Its label shows the count, for
                // example "3" when three sets are checked.
                ReliefButton(
                    onClick = { vm.addFromList(selected.toList(), status, wishlist); nav.popBackStack() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = selected.isNotEmpty() && !analysis.running,
                ) { Text(stringResource(R.string.import_list_add, selected.size)) }
            }
            // Adds space at the bottom so the last button does not touch the end of the scroll
            // area.
            Spacer(Modifier.height(24.dp))
        }
    }
}
