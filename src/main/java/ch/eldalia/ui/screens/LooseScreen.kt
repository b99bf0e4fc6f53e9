/*
 * Shows the loose parts from vm.c.collection.observeLoose() as a list, narrowed by a free-text
 * filter and a tag filter, with one dialog for editing a part's tags and another for adding a
 * part. Three pieces of remembered state drive the screen: filter and tagFilter narrow the same
 * list, editTags opens the tag editor for one part, and adding opens the add dialog. Saving tags
 * and adding parts run as coroutines in the screen's scope, through vm.saveLooseTags and
 * vm.addLoose. Tag suggestions are built from the tags already found on any loose part.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.ui.MainViewModel
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import kotlinx.coroutines.CoroutineScope
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.UndoEditsButton
import ch.eldalia.ui.components.clearIcon
import kotlinx.coroutines.launch

/** Lose Teile (ohne Set): Liste mit Text- und Tag-Filter, Teil hinzufügen, Teil taggen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LooseScreen(vm: MainViewModel, nav: NavHostController) {
    // remember keeps the same flow across recompositions. collectAsState starts from an empty
    // list, so until the first emission the totals read zero and the filter field is hidden.
    val loose by remember { vm.c.collection.observeLoose() }.collectAsState(emptyList())
    val colors by vm.colors.collectAsState()
    // The scope is tied to this composition, so saves launched from it are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Set by the FAB and cleared by dismissing the add dialog.
    var adding by remember { mutableStateOf(false) }
    // A blank value, including one of only spaces, lets every part through the text filter.
    var filter by remember { mutableStateOf("") }
    // Tag-Filter: null = alle, sonst nur Teile mit diesem Tag.
    var tagFilter by remember { mutableStateOf<String?>(null) }
    // Welches Teil gerade getaggt wird (Tag-Editor).
    var editTags by remember { mutableStateOf<LoosePartEntity?>(null) }
    // Looks up each row's colour swatch by colorId. An id with no colour gives null. It is rebuilt
    // on every recomposition.
    val rgbById = colors.associate { it.id to it.rgb }
    // Vorhandene Kategorien = alle Tags (als wählbare Vorschläge).
    val allTags = loose.flatMap { it.tagList }.distinct().sortedBy { it.lowercase() }

    ScreenScaffold(
        title = stringResource(R.string.nav_loose),
        actions = {
            UndoEditsButton(vm, "loose", loose, { loadLooseParts(vm) }, { restoreLooseParts(vm, it) })
            IconButton(onClick = { nav.navigate("partscan") }) { partScanIcon() }
            IconButton(onClick = { nav.navigate("missing_all") }) { missingAllIcon() }
        },
        fab = { FloatingActionButton(onClick = { adding = true }) { addPartIcon() } },
    ) { inner ->
        Column(modifier = Modifier.padding(inner).fillMaxSize()) {
            // Quantities and entries are counted separately. For example, three entries with
            // quantities 2, 5 and 1 pass total 8 and size 3 to loose_explain.
            val total = loose.sumOf { it.quantity }
            Text(
                stringResource(R.string.loose_explain, total, loose.size),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(12.dp),
            )
            // Hidden while there are no parts, but the typed filter text is kept in state.
            if (loose.isNotEmpty()) {
                OutlinedTextField(
                    value = filter, onValueChange = { filter = it },
                    placeholder = filterLabel(),
                    trailingIcon = clearIcon(filter) { filter = "" },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                )
            }
            // Tag-Filter
            if (allTags.isNotEmpty()) {
                // Scrolls sideways, so a long tag list stays on one line instead of wrapping.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // This chip is selected exactly when no tag filter is active.
                    FilterChip(
                        selected = tagFilter == null, onClick = { tagFilter = null },
                        label = allTagsLabel(),
                    )
                    // Tapping the selected tag again sets the filter back to null, which is the
                    // same as tapping the "all" chip.
                    allTags.forEach { t ->
                        FilterChip(selected = tagFilter == t, onClick = { tagFilter = if (tagFilter == t) null else t }, label = { Text(t) })
                    }
                }
            }
            // A part is kept only if it passes both filters. The text filter is a case-insensitive
            // substring match on name, colour name, part number and the raw tags string, so "red"
            // matches "Dark Red" and "whe" matches a tag "Wheels". The tag filter needs an exact,
            // case-sensitive entry in tagList.
            val list = loose.filter {
                (filter.isBlank() || it.partName.contains(filter, true) ||
                    it.colorName.contains(filter, true) || it.partNum.contains(filter, true) ||
                    it.tags.contains(filter, true)) &&
                (tagFilter == null || tagFilter in it.tagList)
            }
            // Stückzahl des gewählten Tags.
            if (tagFilter != null) {
                // Sums only the already filtered list, so the text filter also changes this
                // figure. For example, tag "wheels" with the text "black" counts just the black
                // parts that carry that tag.
                val fq = list.sumOf { it.quantity }
                Text(
                    stringResource(R.string.loose_tag_total, tagFilter.orEmpty(), fq, list.size),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
            // Rows for the parts left after both filters.
            LazyColumn(contentPadding = PaddingValues(12.dp)) {
                // Keying by id keeps each row's state attached to its part while filtering
                // changes. LazyColumn rejects duplicate keys, so ids must be unique here.
                items(list, key = { it.id }) { l ->
                    LooseEntry(l, { editTags = l }, rgbById, scope, vm)
                }
            }
        }
    }

    // Tag-Editor
    editTags?.let { l ->
        var tags by remember(l.id) { mutableStateOf(l.tagList) }
        // Both the draft tags and the input are keyed by l.id. They survive recompositions for the
        // same part, but opening a different part starts a fresh draft.
        var input by remember(l.id) { mutableStateOf("") }
        // On confirm, any non-blank text still in the field is trimmed and added even if "+" was
        // never pressed. The dialog then closes without waiting for the save. Dismissing it drops
        // the draft.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { editTags = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    val newTags = if (input.isNotBlank()) (tags + input.trim()).distinct() else tags
                    scope.launch { vm.saveLooseTags(l, newTags) }
                    editTags = null
                }) { saveText() }
            },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { editTags = null }) { closeText() } },
            title = { Text("${l.partName.ifBlank { l.partNum }} · ${l.colorName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(R.string.loose_tags_explain),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Eigene Tags zuerst, dann alle übrigen als Vorschläge
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (tags + allTags).distinct().forEach { t ->
                            FilterChip(selected = t in tags, onClick = {
                                tags = if (t in tags) tags - t else tags + t
                            }, label = { Text(t) })
                        }
                    }
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Commas become spaces as the user types, so a typed tag never contains a
                        // comma. For example, "a,b" becomes the single tag "a b".
                        androidx.compose.material3.OutlinedTextField(
                            value = input, onValueChange = { input = it.replace(",", " ") }, singleLine = true,
                            label = tagInputLabel(), modifier = Modifier.weight(1f),
                        )
                        // The input is trimmed and appended, and distinct drops exact duplicates
                        // only, so "Red" and "red" both stay. The button is disabled while the
                        // input is blank.
                        androidx.compose.material3.TextButton(onClick = {
                            tags = (tags + input.trim()).distinct(); input = ""
                        }, enabled = input.isNotBlank()) { Text("+") }
                    }
                }
            },
        )
    }

    // Teil-hinzufügen-Dialog
    if (adding) {
        // There is no confirm action. Parts are added only through the callback of FreePartEntry.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {},
            dismissButton = { androidx.compose.material3.TextButton(onClick = { adding = false }) { closeText() } },
            title = addPartTitle(),
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each submission launches vm.addLoose with the entry and the current loose
                    // list. The dialog is not closed here, so several parts can be added in a row.
                    FreePartEntry(vm) { f -> scope.launch { vm.addLoose(f, loose) } }
                }
            },
        )
    }
}

/** Ligne d'une pièce en vrac : image, nom, couleur, tags, bouton d'étiquetage et quantité. */
@Composable
private fun LooseEntry(
    p: LoosePartEntity, onTags: () -> Unit, rgbById: Map<Int, String>, scope: CoroutineScope, vm: MainViewModel,
) {
    // The title falls back to partNum when partName is blank. The subtitle shows the raw tags
    // string, or nothing when it is blank.
    PartRow(p.imgUrl, p.partName.ifBlank { p.partNum }, p.colorName, rgbById[p.colorId], p.partNum,
        subtitle = p.tags.takeIf { it.isNotBlank() }) {
        // The button only calls onTags. LooseScreen uses that to set editTags, which opens the tag
        // editor.
        IconButton(onClick = onTags) { Icon(Icons.AutoMirrored.Filled.Label, stringResource(R.string.tags)) }
        LooseQuantityStepper(scope, vm, p)
    }
}

/**
 * These helpers return composable lambdas for slot parameters such as placeholder, label and
 * title.
 */
private fun filterLabel(): @Composable () -> Unit = { Text(stringResource(R.string.filter_parts)) }
private fun allTagsLabel(): @Composable () -> Unit = { Text(stringResource(R.string.all)) }
private fun addPartTitle(): @Composable () -> Unit = { Text(stringResource(R.string.add_loose)) }
private fun tagInputLabel(): @Composable () -> Unit = { Text(stringResource(R.string.tag_name)) }
/**
 * Unlike the lambda helpers above, these are composables called directly inside button and icon
 * slots.
 */
@Composable private fun saveText() = Text(stringResource(R.string.save))
@Composable private fun closeText() = Text(stringResource(R.string.close))
@Composable private fun partScanIcon() = Icon(Icons.Filled.CameraAlt, stringResource(R.string.ps_title))
@Composable private fun missingAllIcon() = Icon(Icons.Filled.Warning, stringResource(R.string.missing_all_title))
@Composable private fun addPartIcon() = Icon(Icons.Filled.Add, stringResource(R.string.add_loose))
