/*
 * Drives the check of one received order. The check is read on IO when the screen opens and held
 * in a single MutableState. Edits made here go through update or applyProposals, which put a new
 * copy in that state and save it. Photos go from the camera launcher to loadOrderCheckPhoto, and
 * analyse appends one Proposal per recognized image. Confirming applies the checked proposals as
 * lot counts or extras. OrderCheckScreen owns the state and the coroutine scope, and
 * OrderCheckContent renders it and hands actions back through callbacks.
 */
package ch.eldalia.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.ColorEntity
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.data.repo.OrderExtra
import ch.eldalia.data.repo.OrderLot
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.Pill
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.Stepper
import ch.eldalia.ui.theme.StatusColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Contrôle d'une commande BrickLink reçue : compteurs par lot, filtre, comptage par photo,
 * surplus, rangement au vrac. Le contrôle a été ouvert (et enregistré) depuis la liste des commandes.
 */
@Composable
fun OrderCheckScreen(vm: MainViewModel, nav: NavHostController, orderId: Long) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until loading ends, and still null if no check is saved for orderId. It is passed down
    // so edits can replace it.
    val check = remember { mutableStateOf<OrderCheck?>(null) }
    // Separates still loading from not found: while this is false and check is null, nothing is
    // drawn.
    var loaded by remember { mutableStateOf(false) }
    // Saveable, so the chosen filter survives recreation. The list opens on lots still to count.
    var filter by rememberSaveable { mutableStateOf(LotFilter.TODO) }
    val colors = vm.colors.collectAsState()
    // Pending recognitions from photos, kept until they are applied. They are held with remember
    // only, so a configuration change drops them.
    val proposals = remember { mutableStateListOf<Proposal>() }
    val busy = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<String?>(null) }
    // Set by the photo button just before the camera starts, so the result callback knows whether
    // one part or a pile was shot.
    val pileMode = remember { mutableStateOf(false) }
    val tag = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }
    // Strings are resolved here, in composition, because the suspend helpers that use them run
    // outside it.
    val noObject = stringResource(R.string.ps_no_object)
    val addedFmt = stringResource(R.string.order_added_loose)
    val failedFmt = stringResource(R.string.order_added_failed)
    // Saveable, so the URI handed to the camera is the same one read back in the callback, even
    // after recreation. It may be null, which disables the photo buttons.
    val photoUri = rememberSaveable { mutableStateOf(vm.newPhotoUri(ctx)) }.value
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val c = check.value
        // The check is read when the result arrives. A cancelled shot, or a photo returning before
        // the check loaded, is ignored.
        if (ok && photoUri != null && c != null) scope.launch {
            loadOrderCheckPhoto(proposals, busy, info, noObject, ctx, photoUri, pileMode, vm, c, colors)
        }
    }
    // Keyed on orderId, so another order reloads. The read runs on IO, and loaded is set even when
    // nothing was found.
    LaunchedEffect(orderId) {
        check.value = withContext(Dispatchers.IO) { savedOrderCheck(vm, orderId) }
        loaded = true
    }

    ScreenScaffold(stringResource(R.string.order_title, orderId), { nav.popBackStack() }) { pad ->
        val c = check.value
        // Before loading ends nothing is shown. Afterwards, a null check shows the not-found text.
        if (c == null) {
            if (loaded) Text(stringResource(R.string.order_not_found), Modifier.padding(pad).padding(16.dp))
        } else OrderCheckContent(c, pad, filter, { filter = it }, proposals, busy, info, photoUri != null,
            { pileMode.value = it; camera.launch(photoUri!!) }, { scope.launch { applyProposals(vm, orderId, check, proposals) } },
            vm, check, tag, { scope.launch { addToLooseAndReport(vm, c, addedFmt, failedFmt, { check.value = it }, tag, result) } },
            result, { confirmReset = true })
    }
    // On OK the dialog closes, orders.forget is called for this order and the screen pops back.
    // Cancel only closes the dialog.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text(stringResource(R.string.order_reset)) },
            text = { Text(stringResource(R.string.order_reset_body)) },
            confirmButton = {
                TextButton({ confirmReset = false; vm.c.orders.forget(orderId); nav.popBackStack() }) { Text("OK") }
            },
            dismissButton = { TextButton({ confirmReset = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Renders one check from the values passed in. Photo, apply, add-to-loose and reset actions go
 * back to OrderCheckScreen as callbacks, while proposal edits write into the passed list directly.
 */
@Composable
private fun OrderCheckContent(
    c: OrderCheck, pad: PaddingValues, filter: LotFilter, onFilter: (LotFilter) -> Unit,
    proposals: SnapshotStateList<Proposal>, busy: State<Boolean>, info: State<String?>,
    canShoot: Boolean, onShoot: (Boolean) -> Unit, onApply: () -> Unit,
    vm: MainViewModel, check: MutableState<OrderCheck?>, tag: MutableState<String>, onAddLoose: () -> Unit,
    result: State<String?>, onReset: () -> Unit,
) {
    val shown = c.lots.filter {
        when (filter) {
            LotFilter.TODO -> it.counted < it.expected
            LotFilter.DONE -> it.counted == it.expected
            LotFilter.EXTRA -> it.counted > it.expected
            LotFilter.ALL -> true
        }
    }
    LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("${c.seller} · ${c.date}", style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.order_summary, c.counted, c.expected, c.missing, c.extra),
                style = MaterialTheme.typography.bodyMedium)
            // The pill appears only when started and allOk are both true.
            if (c.started && c.allOk) Pill(stringResource(R.string.order_all_ok), StatusColors.built)
        }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(filter == LotFilter.TODO, { onFilter(LotFilter.TODO) },
                    { Text(stringResource(R.string.order_filter_todo, c.lots.count { it.counted < it.expected })) })
                FilterChip(filter == LotFilter.DONE, { onFilter(LotFilter.DONE) },
                    { Text(stringResource(R.string.order_filter_done, c.lots.count { it.counted == it.expected })) })
                FilterChip(filter == LotFilter.EXTRA, { onFilter(LotFilter.EXTRA) },
                    { Text(stringResource(R.string.order_filter_extra, c.lots.count { it.counted > it.expected } + c.extras.size)) })
                FilterChip(filter == LotFilter.ALL, { onFilter(LotFilter.ALL) },
                    { Text(stringResource(R.string.order_filter_all, c.lots.size)) })
            }
        }
        item {
            SectionCard {
                Text(stringResource(R.string.order_count_them), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons are off while a photo is being analysed, and when no photo URI
                    // could be made.
                    OutlinedButton({ onShoot(false) }, enabled = !busy.value && canShoot) {
                        Text(stringResource(R.string.order_photo_one))
                    }
                    OutlinedButton({ onShoot(true) }, enabled = !busy.value && canShoot) {
                        Text(stringResource(R.string.order_photo_pile))
                    }
                }
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                info.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (proposals.isNotEmpty()) {
                    Text(stringResource(R.string.order_photo_result, proposals.count { it.checked }))
                    // Rows are replaced by index with a rebuilt Proposal. The snapshot list then
                    // recomposes the section.
                    proposals.forEachIndexed { i, p -> ProposalRow(p) { proposals[i] = it } }
                    ReliefButton(onApply, Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.order_confirm))
                    }
                }
            }
        }
        // Lots are keyed by their key, so rows keep their identity when the filter changes the
        // list.
        items(shown, key = { it.key }) { lot -> LotRow(lot, LotCountChanged(lot, vm, check)) }
        // Extras have no expected count, so they appear only under EXTRA and ALL.
        if (c.extras.isNotEmpty() && (filter == LotFilter.EXTRA || filter == LotFilter.ALL)) {
            item { Text(stringResource(R.string.order_extras_title), style = MaterialTheme.typography.titleSmall) }
            // The x: prefix and the item|color pair give each extra its own key, so two extras of
            // one item in different colors stay distinct.
            items(c.extras, key = { "x:" + it.itemNo + "|" + it.colorName }) { e ->
                PartRow(e.imgUrl, e.name.ifBlank { e.itemNo }, e.colorName, null, e.itemNo,
                    trailing = { Stepper(e.count, ExtraCountSetter(e, vm, check)) })
            }
        }
        item {
            SectionCard {
                // Commas become spaces as the user types, so the tag never holds a comma.
                OutlinedTextField(tag.value, { tag.value = it.replace(",", " ") }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.tag_name)) }, singleLine = true)
                // Enabled only once something is counted and the check is not yet in the loose
                // stock.
                ReliefButton(onAddLoose, Modifier.fillMaxWidth(), enabled = c.counted > 0 && !c.addedToLoose) {
                    Text(stringResource(R.string.order_add_loose))
                }
                if (c.addedToLoose) Pill(stringResource(R.string.order_in_loose), StatusColors.boxed)
                result.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                TextButton(onReset) { Text(stringResource(R.string.order_reset)) }
            }
        }
    }
}

/** Un lot : image BrickLink, nom, couleur, état ; compteur compté / commandé, manque ou surplus. */
@Composable
private fun LotRow(lot: OrderLot, onCount: (Int) -> Unit) {
    // Missing takes precedence over extra. With neither, state is null and listOfNotNull leaves
    // only the counted/expected text.
    val state = when {
        lot.missing > 0 -> stringResource(R.string.order_missing_n, lot.missing)
        lot.extra > 0 -> stringResource(R.string.order_extra_n, lot.extra)
        else -> null
    }
    PartRow(lot.imgUrl, lot.name.ifBlank { lot.itemNo }, lot.colorName, null, lot.itemNo,
        subtitle = listOfNotNull(stringResource(R.string.order_lot_count, lot.counted, lot.expected), state)
            .joinToString(" · ")) {
        Stepper(lot.counted, onCount)
    }
}

/** Une image reconnue : le lot proposé (ou « hors commande »), à cocher ; les autres lots au choix. */
@Composable
private fun ProposalRow(p: Proposal, onChange: (Proposal) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(p.image.asImageBitmap(), null, Modifier.size(56.dp))
        androidx.compose.foundation.layout.Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // With no recognized item, the no-part text is shown and the checkbox below is
            // disabled, so the image cannot be applied.
            Text(p.item?.let { "${it.id} ${it.name}" } ?: stringResource(R.string.ps_no_part),
                style = MaterialTheme.typography.bodyMedium)
            // A recognized part with no candidate lot is not in the order. Applying it adds or
            // raises an extra.
            if (p.item != null && p.candidates.isEmpty())
                Text(stringResource(R.string.order_not_in_order), style = MaterialTheme.typography.bodySmall)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Choosing a chip builds a new Proposal holding that lot's key. A blank color name
                // falls back to the key.
                p.candidates.forEach { l ->
                    FilterChip(l.key == p.pickedKey, { onChange(Proposal(p.image, p.item, p.candidates, l.key, p.checked)) },
                        { Text(l.colorName.ifBlank { l.key }) })
                }
            }
        }
        Checkbox(p.checked, { onChange(Proposal(p.image, p.item, p.candidates, p.pickedKey, it)) }, enabled = p.item != null)
    }
}

/** Applique [f] au contrôle affiché et l'enregistre. */
internal fun update(vm: MainViewModel, check: MutableState<OrderCheck?>, f: (OrderCheck) -> OrderCheck) {
    // Does nothing while no check is loaded. Otherwise the new value is shown first and then
    // passed to orders.save.
    val c = check.value ?: return
    val n = f(c)
    check.value = n
    vm.c.orders.save(n)
}

/** Nouveau compte d'un lot (jamais négatif). */
internal fun setCount(vm: MainViewModel, check: MutableState<OrderCheck?>, lot: OrderLot, count: Int) =
    update(vm, check) { o ->
        o.copy(lots = o.lots.map { if (it.key == lot.key) it.copy(counted = count.coerceAtLeast(0)) else it })
    }

/**
 * Images cochées : +1 au lot retenu ; une pièce hors commande devient (ou augmente) un surplus.
 * Le contrôle est enregistré puis relu.
 */
private suspend fun applyProposals(
    vm: MainViewModel, orderId: Long, check: MutableState<OrderCheck?>, proposals: SnapshotStateList<Proposal>,
) {
    // Works on a local copy, and the state is not touched until saveOrderCheck. All checked images
    // therefore land in one save.
    var c = check.value ?: return
    // Only checked proposals count, and each adds one. Two images picking the same lot add two to
    // it.
    for (p in proposals.filter { it.checked }) {
        val item = p.item ?: continue
        val key = p.pickedKey
        // With a picked lot, its counted rises by one. Without one, the part goes to the extras,
        // matched to an existing extra by item number alone, whatever its color.
        c = if (key != null) c.copy(lots = c.lots.map { if (it.key == key) it.copy(counted = it.counted + 1) else it })
        else {
            val old = c.extras.firstOrNull { it.itemNo == item.id }
            c.copy(extras = if (old != null) c.extras.map { if (it === old) it.copy(count = it.count + 1) else it }
                else c.extras + OrderExtra(item.id, item.name, imgUrl = item.imgUrl))
        }
    }
    // All proposals are cleared, unchecked ones included, before the save runs on IO.
    proposals.clear()
    withContext(Dispatchers.IO) { saveOrderCheck(vm, orderId, check, c) }
}

/**
 * Reconnaît une image (Brickognize) et propose les lots de la même pièce, la couleur la plus
 * proche de l'image d'abord.
 */
internal suspend fun analyse(
    proposals: SnapshotStateList<Proposal>, vm: MainViewModel, c: OrderCheck,
    colors: State<List<ColorEntity>>, bmp: Bitmap,
) {
    // Only the first Brickognize result is used. An empty result leaves item null.
    val item = withContext(Dispatchers.IO) { vm.c.brickognize.identifyPart(bmp) }.firstOrNull()
    val rgb = meanRgb(bmp)
    // A null item matches no lot, so candidates is empty. Otherwise, lots with the same item
    // number (case-insensitive) are sorted by distance between the photo's mean color and the
    // lot's color, looked up by BrickLink id. Lots whose color is not found get Int.MAX_VALUE and
    // sort last, and sortedBy keeps ties in lot order.
    val candidates = c.lots.filter { item != null && it.itemNo.equals(item.id, true) }
        .sortedBy { lot -> colors.value.firstOrNull { it.blId == lot.colorId }?.let { rgbDistance(rgb, it.rgb) } ?: Int.MAX_VALUE }
    // The image is kept even when nothing was recognized. The nearest lot is preselected, and the
    // row starts checked only if a part was found.
    proposals += Proposal(bmp, item, candidates, candidates.firstOrNull()?.key, item != null)
}
