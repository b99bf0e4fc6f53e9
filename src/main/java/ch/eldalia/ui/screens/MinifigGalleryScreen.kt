/*
 * Gathers every minifigure the library knows about into one filterable gallery. That includes
 * figures from owned sets, series and a loose-figure table. The set figure lists live in a state
 * map that fills from the cache first and then from network loads. FigGallery.build combines that
 * map with the library and the loose table into GalleryFig entries. Filter chips, a theme row and
 * a search box narrow the list. A floating button opens a dialog that adds a loose figure or
 * increases its quantity.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.LooseFigEntity
import ch.eldalia.data.repo.FigGallery
import ch.eldalia.data.repo.FigOrigin
import ch.eldalia.data.repo.GalleryFig
import ch.eldalia.data.repo.SetFig
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.components.Stepper
import ch.eldalia.ui.components.clearIcon
import java.util.UUID
import kotlinx.coroutines.launch

/** Toutes les minifigurines : celles des sets possédés, des séries et du vrac. */
@Composable
fun MinifigGalleryScreen(vm: MainViewModel, nav: NavHostController) {
    // Nothing is drawn until the library has loaded, because l is required by everything below.
    val lib by vm.library.collectAsStateWithLifecycle()
    val l = lib ?: return
    // The flow is remembered so that recomposition does not open a new DAO query.
    val loose by remember { vm.c.dao.observeLooseFigs() }.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // Figurines par set : le cache d'abord, puis la lecture (Brickset, sinon Rebrickable).
    val figs = remember { mutableStateMapOf<String, List<SetFig>>() }
    // True while the network pass runs, which shows the loading line and hides the empty message.
    var loading by remember { mutableStateOf(false) }
    // The effect is keyed on the owned set numbers, so a change in ownership cancels the running
    // pass and starts a new one.
    val ownedSets = l.owned.map { it.setNum }.toSet()
    LaunchedEffect(ownedSets) {
        // First pass: fill every missing list that the cache already holds, so those figures
        // appear without waiting for the network.
        FigGallery.missingLists(l) { it in figs }.forEach { n -> vm.c.setMinifigs.cached(n)?.let { figs[n] = it } }
        loading = true
        // The missing lists are worked out again after the cache pass, and each is loaded in turn.
        // A failed load is skipped and stays missing for the next run of the effect.
        FigGallery.missingLists(l) { it in figs }.forEach { n -> runCatching { vm.c.setMinifigs.load(n) }.onSuccess { figs[n] = it } }
        loading = false
    }
    // The filter, theme and query survive configuration changes. The adding flag below does not.
    var filter by rememberSaveable { mutableStateOf(FigFilter.ALL) }
    var theme by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // Sets whose list has not loaded yet look up as null, and build decides how to treat them.
    val all = FigGallery.build(l, { figs[it] }, loose)
    // Themes are collected from all figures, de-duplicated and sorted to form the chip row.
    val themes = all.flatMap { it.themes }.distinct().sorted()
    // A figure is shown only if it passes all three tests. The first is the chip filter. The
    // second is the theme, where null means any theme. The third is the trimmed query, compared
    // case-insensitively with the name or with blId when that is present.
    val shown = all.filter {
        when (filter) {
            FigFilter.ALL -> true
            FigFilter.DUPLICATES -> it.duplicate
            FigFilter.LOOSE -> it.loose
        } && (theme == null || theme in it.themes) &&
            (query.isBlank() || it.name.contains(query.trim(), true) || it.blId?.contains(query.trim(), true) == true)
    }

    ScreenScaffold(
        stringResource(R.string.minifigs_title), { nav.popBackStack() },
        fab = { FloatingActionButton({ adding = true }) { Icon(Icons.Filled.Add, stringResource(R.string.figs_add_loose)) } },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text(stringResource(R.string.minifigs_hint), style = MaterialTheme.typography.bodySmall)
                // Shows the number of distinct gallery entries and the sum of their totals.
                Text(stringResource(R.string.figs_summary, all.size, all.sumOf { it.total }),
                    style = MaterialTheme.typography.bodyMedium)
            }
            item {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.figs_search)) },
                    trailingIcon = clearIcon(query) { query = "" }, singleLine = true)
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FigFilter.entries.forEach { f ->
                        FilterChip(filter == f, { filter = f }, { Text(stringResource(when (f) {
                            FigFilter.ALL -> R.string.figs_all
                            FigFilter.DUPLICATES -> R.string.figs_duplicates
                            FigFilter.LOOSE -> R.string.figs_loose
                        })) })
                    }
                }
                // The theme row is shown only when there are at least two themes to choose from.
                if (themes.size > 1) Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(theme == null, { theme = null }, { Text(stringResource(R.string.figs_all_themes)) })
                    // Tapping the selected theme again clears it back to all themes.
                    themes.forEach { t -> FilterChip(theme == t, { theme = if (theme == t) null else t }, { Text(t) }) }
                }
            }
            if (loading) item { Text(stringResource(R.string.figs_loading), style = MaterialTheme.typography.bodySmall) }
            // The empty message waits until loading ends. The no-match message appears only when
            // figures exist but the filters remove them all.
            if (all.isEmpty() && !loading) item { Text(stringResource(R.string.figs_empty)) }
            else if (shown.isEmpty() && all.isNotEmpty()) item { Text(stringResource(R.string.figs_none_match)) }
            items(shown, key = { it.key }) { f -> FigCard(f, vm) }
        }
    }
    // The add runs with the loose list as it is at this moment, and the dialog closes at once
    // without waiting for the write.
    if (adding) AddLooseFigDialog({ adding = false }) { id, name -> scope.launch { addLooseFig(vm, loose, id, name) }; adding = false }
}

/** Carte d'une figurine : image, nom, nombre, provenances (le vrac se règle ici), liens. */
@Composable
private fun FigCard(f: GalleryFig, vm: MainViewModel) {
    val uri = LocalUriHandler.current
    // A SetFig is built from the name and blId only so that its link properties can supply the
    // addresses below.
    val link = SetFig(f.name, blId = f.blId)
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SetImage(f.imgUrl, Modifier.size(56.dp))
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(f.name, style = MaterialTheme.typography.bodyMedium)
                // listOfNotNull drops blId when it is null, so the line then shows only the count.
                Text(listOfNotNull(stringResource(R.string.figs_count, f.total), f.blId).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall)
            }
        }
        // Each origin gets its own line. Only loose figures get a stepper, because their quantity
        // is the only one changed on this screen.
        f.origins.forEach { o ->
            when (o) {
                is FigOrigin.FromSet -> Text(stringResource(R.string.figs_from_set, o.label, o.count), style = MaterialTheme.typography.bodySmall)
                is FigOrigin.Series -> Text(stringResource(R.string.figs_from_series, o.label, o.count), style = MaterialTheme.typography.bodySmall)
                is FigOrigin.Loose -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.figs_loose_count, o.count), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // The stepper's new value is written through vm.setLooseFigQuantity for this
                    // loose row.
                    Stepper(o.fig.quantity, { vm.setLooseFigQuantity(o.fig, it) })
                }
            }
        }
        Row {
            TextButton({ uri.openUri(link.brickLinkUrl) }) { Text(stringResource(R.string.figs_bricklink)) }
            // The second button appears only when detailUrl is not null.
            link.detailUrl?.let { d -> TextButton({ uri.openUri(d) }) { Text(stringResource(R.string.figs_see)) } }
        }
    }
}

/** Saisie d'une figurine en vrac : numéro BrickLink et nom. */
@Composable
private fun AddLooseFigDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    var id by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.figs_add_loose)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The number is trimmed on every keystroke, so spaces cannot be typed into it.
                OutlinedTextField(id, { id = it.trim() }, label = { Text(stringResource(R.string.part_number)) }, singleLine = true)
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.figs_name)) }, singleLine = true)
            }
        },
        confirmButton = { TextButton({ onAdd(id, name.trim()) }, enabled = id.isNotBlank()) { Text(stringResource(R.string.add)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Une figurine en vrac de plus : la quantité augmente si le numéro y est déjà. */
private suspend fun addLooseFig(vm: MainViewModel, loose: List<LooseFigEntity>, figId: String, name: String) {
    val now = System.currentTimeMillis()
    // The existing row is matched by figure number, ignoring case, within the list passed in by
    // the caller.
    val old = loose.firstOrNull { it.figId.equals(figId, true) }
    // A match gets its quantity raised by one and its update time refreshed. Otherwise a new row
    // is made with a random UUID, the number as its name when the name is blank, and an image
    // address built from the number.
    val fig = old?.copy(quantity = old.quantity + 1, updatedAt = now) ?: LooseFigEntity(
        UUID.randomUUID().toString(), figId, name.ifBlank { figId },
        "https://img.bricklink.com/ItemImage/MN/0/$figId.png",
    )
    // Upserting one row covers both cases: it replaces the existing row or inserts the new one.
    vm.c.dao.upsertLooseFigs(listOf(fig))
    // The journal records an "ADD" entry with the figure's name, whether the figure is new or an
    // existing one was increased.
    vm.c.journal.log("ADD", vm.str(R.string.j_loose_fig_added, fig.name))
    vm.message(vm.str(R.string.msg_loose_fig_added, fig.name))
}
