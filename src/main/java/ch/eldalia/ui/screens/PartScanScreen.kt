/*
 * Turns camera photos into parts for the loose stock. Each photo goes to handlePartScanPhoto. For
 * each image, analyse adds one Guess card, identifies it with Brickognize on IO, and then resolve
 * looks up the Rebrickable part, its colors and the color nearest the photo. Cards live in a
 * snapshot list and are changed by key through update, because async work can finish after a card
 * was changed or removed. Checked cards go to collectAdded, whose result joins a session list
 * whose last entry can be undone.
 */
package ch.eldalia.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ColorDot
import ch.eldalia.ui.components.ColorPickerDialog
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.Stepper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Scan de pièces par photo : une pièce ou un tas, reconnues puis ajoutées au vrac. */
@Composable
fun PartScanScreen(vm: MainViewModel, nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val colors by vm.colors.collectAsState()
    // Cards for the current photos, keyed by Guess.key.
    val guesses = remember { mutableStateListOf<Guess>() }
    val busy = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<String?>(null) }
    // Onglet 0 : une pièce ; 1 : un tas.
    val tab = remember { mutableStateOf(0) }
    // Counter for card keys. It only grows, so keys stay unique even after cards are removed.
    val nextKey = remember { mutableStateOf(0) }
    // Ajouts de la séance, le dernier en bas (annulable).
    val session = remember { mutableStateListOf<Added>() }
    // The card whose full color dialog is open, or null.
    var picking by remember { mutableStateOf<Guess?>(null) }
    val noObject = stringResource(R.string.ps_no_object)
    val noPart = stringResource(R.string.ps_no_part)
    val needKey = stringResource(R.string.ps_need_rebrickable)
    // Saveable, so the camera writes to the URI read back in its callback. Null disables the photo
    // button.
    val photoUri = rememberSaveable { mutableStateOf(vm.newPhotoUri(ctx)) }.value
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && photoUri != null) scope.launch {
            // The current tab is passed, so the photo is handled as one part or as a pile.
            handlePartScanPhoto(guesses, busy, info, noObject, ctx, photoUri, tab, nextKey, vm, noPart, needKey)
        }
    }

    ScreenScaffold(stringResource(R.string.ps_title), { nav.popBackStack() }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                TabRow(selectedTabIndex = tab.value) {
                    Tab(tab.value == 0, { tab.value = 0 }, text = { Text(stringResource(R.string.ps_tab_single)) })
                    Tab(tab.value == 1, { tab.value = 1 }, text = { Text(stringResource(R.string.ps_tab_pile)) })
                }
            }
            item {
                Text(stringResource(if (tab.value == 0) R.string.ps_explain_single else R.string.ps_explain_pile),
                    style = MaterialTheme.typography.bodySmall)
            }
            // Photos can still be taken without a Rebrickable key, but resolve will mark each card
            // with this message.
            if (!settings.hasRebrickable) item { Text(needKey, color = MaterialTheme.colorScheme.error) }
            item {
                ReliefButton({ camera.launch(photoUri!!) }, Modifier.fillMaxWidth(), enabled = !busy.value && photoUri != null) {
                    Text(stringResource(if (tab.value == 0) R.string.ps_photo_single else R.string.ps_photo_pile))
                }
            }
            if (busy.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            info.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // A chip pick launches resolveGuess for that card and index in the screen scope.
            items(guesses, key = { it.key }) { g ->
                GuessCard(g, guesses, { picking = g }) { i -> scope.launch { guesses.resolveGuess(g, i, noPart, vm, needKey) } }
            }
            // Seules les cartes cochées, avec pièce et couleur, sont ajoutées.
            if (guesses.any { it.checked && it.part != null && it.color != null }) item {
                ReliefButton({
                    // A copy of the checked cards is taken before the list is cleared, so all
                    // cards vanish at once while collectAdded runs.
                    val picked = guesses.filter { it.checked }
                    guesses.clear()
                    scope.launch {
                        session += collectAdded(picked, vm)
                        vm.message(vm.str(R.string.part_added))
                    }
                }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.ps_add_checked)) }
            }
            if (session.isNotEmpty()) item {
                SectionCard(stringResource(R.string.ps_session)) {
                    session.forEach { Text(it.label, style = MaterialTheme.typography.bodySmall) }
                    // The entry leaves the list immediately and is undone through undoLastAdded.
                    // An empty session does nothing.
                    TextButton({ session.removeLastOrNull()?.let { last -> scope.launch { undoLastAdded(vm, last) } } }) {
                        Text(stringResource(R.string.undo))
                    }
                }
            }
        }
    }
    // The chosen color is written by key, so a card removed while the dialog was open is left
    // alone. Choosing or dismissing closes the dialog.
    picking?.let { g ->
        ColorPickerDialog(colors, { c -> guesses.update(g.key) { it.copy(color = c) }; picking = null }, { picking = null })
    }
}

/** Carte d'une reconnaissance : miniature, pièce trouvée, autres suppositions, couleur, quantité. */
@Composable
private fun GuessCard(g: Guess, guesses: SnapshotStateList<Guess>, onMoreColors: () -> Unit, onPick: (Int) -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(g.thumb.asImageBitmap(), null, Modifier.size(64.dp))
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                // Loading is shown over error, and error over the part text.
                when {
                    g.loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    g.error != null -> Text(g.error, color = MaterialTheme.colorScheme.error)
                    else -> Text("${g.part?.partNum} ${g.part?.name}", style = MaterialTheme.typography.bodyMedium)
                }
                // The score is shown as a truncated percent; for example, 0.876 gives 87 %.
                g.score?.let { Text("${(it * 100).toInt()} %", style = MaterialTheme.typography.labelSmall) }
            }
            Checkbox(g.checked, { c -> guesses.update(g.key) { it.copy(checked = c) } })
        }
        // Les autres suppositions de la reconnaissance, à choisir à la place.
        if (g.items.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first four suppositions get chips, and the chip at g.pick is selected.
            g.items.take(4).forEachIndexed { i, item -> FilterChip(i == g.pick, { onPick(i) }, { Text(item.id) }) }
        }
        if (g.part != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.ps_color), style = MaterialTheme.typography.labelMedium)
                // At most six colors get chips, in the order resolve gave them. The rest are
                // reached through the dialog.
                g.colors.take(6).forEach { c ->
                    FilterChip(c == g.color, { guesses.update(g.key) { it.copy(color = c) } }, { ColorDot(c.rgb, 14.dp) })
                }
                OutlinedButton(onMoreColors) { Text(stringResource(R.string.ps_more_colors)) }
            }
            Text(listOfNotNull(g.color?.name, g.suggested?.let { stringResource(R.string.ps_suggested, it.name) })
                .joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ps_quantity), Modifier.weight(1f))
                // Quantity never goes below 1.
                Stepper(g.qty, { q -> guesses.update(g.key) { it.copy(qty = q.coerceAtLeast(1)) } })
            }
        }
    }
}

/** Remplace la carte de clé [key] par [f] appliquée à elle ; rien si elle n'y est plus. */
internal fun SnapshotStateList<Guess>.update(key: Int, f: (Guess) -> Guess) {
    // Finds the card by key rather than by position, since cards may be added or cleared while
    // async work runs.
    val i = indexOfFirst { it.key == key }
    if (i >= 0) this[i] = f(this[i])
}

/** Ajoute une carte pour [bmp], la fait reconnaître par Brickognize puis la résout. */
internal suspend fun analyse(
    guesses: SnapshotStateList<Guess>, nextKey: MutableState<Int>, vm: MainViewModel,
    noPart: String, needKey: String, bmp: Bitmap,
) {
    // Post-increment: the first card gets key 0 and the counter moves to 1.
    val key = nextKey.value++
    guesses += Guess(key, bmp, meanRgb(bmp))
    // A failed identification puts a short message on the card and stops. If the card is gone,
    // update does nothing.
    val items = runCatching { withContext(Dispatchers.IO) { vm.c.brickognize.identifyPart(bmp) } }
        .getOrElse { e -> guesses.update(key) { it.copy(loading = false, error = e.shortMessage()) }; return }
    // Re-read after the call, since the user may have changed or removed the card in the meantime.
    val g = guesses.firstOrNull { it.key == key } ?: return
    val r = resolve(noPart, vm, needKey, g.copy(items = items))
    // The checkbox is taken from the list at this moment, so a toggle made during resolve is kept.
    guesses.update(key) { r.copy(checked = it.checked) }
}

/**
 * Pièce Rebrickable de la supposition retenue, ses couleurs (les plus courantes d'abord) et la
 * couleur la plus proche de la photo.
 */
internal suspend fun resolve(noPart: String, vm: MainViewModel, needKey: String, g: Guess): Guess {
    // An out-of-range pick or an empty result list gives the no-part error.
    val item = g.items.getOrNull(g.pick) ?: return g.copy(loading = false, error = noPart)
    if (!vm.settings.value.hasRebrickable) return g.copy(loading = false, error = needKey)
    // Any exception in the lookups becomes the card's error text.
    return runCatching {
        withContext(Dispatchers.IO) {
            // Runs on IO. A part that Rebrickable does not know ends with the no-part error.
            val part = vm.c.rebrickable.findPart(item.id) ?: return@withContext g.copy(loading = false, error = noPart)
            // ensureColors is called before the colors table is read into a map by id.
            vm.c.catalog.ensureColors()
            val all = vm.c.dao.colors().associateBy { it.id }
            // Part colors are sorted with PartScanResolveComparator, then mapped to color rows.
            // Ids missing from the table are dropped.
            val colors = vm.c.rebrickable.partColors(part.partNum)
                .sortedWith(PartScanResolveComparator()).mapNotNull { all[it.colorId] }
            // The nearest color by squared RGB distance, or null when the list is empty.
            val suggested = colors.minByOrNull { rgbDistance(g.rgb, it.rgb) }
            // A color chosen earlier is kept if this part offers it; otherwise the suggestion is
            // used.
            g.copy(part = part, colors = colors, color = g.color?.takeIf { it in colors } ?: suggested,
                suggested = suggested, loading = false, error = null)
        }
    }.getOrElse { g.copy(loading = false, error = it.shortMessage()) }
}

/** Couleur moyenne du centre de l'image (la moitié du milieu), en 0xRRGGBB. */
internal fun meanRgb(bmp: Bitmap): Int {
    // The sums are Long so they cannot overflow on large images. n counts the samples.
    var r = 0L; var gr = 0L; var b = 0L; var n = 0
    val x0 = bmp.width / 4; val y0 = bmp.height / 4
    // Samples the middle half on a grid whose step is a fortieth of the width. For example,
    // 400×300 gives step 10, x 100..290 and y 75..215, so 20×15 = 300 samples.
    val step = maxOf(1, bmp.width / 40)
    for (y in y0 until bmp.height - y0 step step) for (x in x0 until bmp.width - x0 step step) {
        val c = bmp.getPixel(x, y)
        // The masks drop alpha and keep 8 bits per channel.
        r += (c shr 16) and 0xFF; gr += (c shr 8) and 0xFF; b += c and 0xFF; n++
    }
    // Returns 0 when nothing was sampled, which avoids dividing by zero.
    if (n == 0) return 0
    return ((r / n).toInt() shl 16) or ((gr / n).toInt() shl 8) or (b / n).toInt()
}

/** Écart entre une couleur 0xRRGGBB et une couleur hexadécimale Rebrickable (« 05131D »). */
internal fun rgbDistance(rgb: Int, hex: String): Int {
    // A string that is not hex gives Int.MAX_VALUE, so such colors rank last.
    val o = hex.toIntOrNull(16) ?: return Int.MAX_VALUE
    val dr = ((rgb shr 16) and 0xFF) - ((o shr 16) and 0xFF)
    val dg = ((rgb shr 8) and 0xFF) - ((o shr 8) and 0xFF)
    val db = (rgb and 0xFF) - (o and 0xFF)
    // Squared Euclidean distance, at most 3×255² = 195075. For example, 0x102030 against 102838
    // gives 0 + 64 + 64 = 128.
    return dr * dr + dg * dg + db * db
}
