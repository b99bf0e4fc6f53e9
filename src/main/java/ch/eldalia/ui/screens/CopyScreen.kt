/*
 * Shows and edits one stored copy of a set, looked up by id in the library flow, and renders
 * nothing until that library has loaded. Status, purchase, completeness, notes and tags are edited
 * on a local draft that is written only by the save button, through the same update path that the
 * situation buttons use. Situation choices, photos and deletion act at once; lending and selling
 * first ask for a name or a price in a dialog. The extension helpers at the end of the file decide
 * which situation buttons appear and how each one rewrites the copy.
 */
package ch.eldalia.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.EditStates
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.NumberField
import ch.eldalia.ui.components.PhotoViewer
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.components.UndoEditsButton
import ch.eldalia.ui.components.ViewerImage
import ch.eldalia.ui.components.YesNoUnknown
import ch.eldalia.ui.formatDate
import ch.eldalia.ui.label
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Wraps the view model's update so the screen can call `update(copy)` like a plain function; every
 * save and situation change on this screen goes through it.
 */
private class CopyUpdater(private val receiver: MainViewModel) : (CopyEntity) -> Unit {
    override fun invoke(copy: CopyEntity) {
        // The returned job is dropped, so callers cannot wait for the update.
        receiver.updateCopy(copy)
    }
}

/** Lance la mise à jour de la copie puis attend la fin du job. */
private suspend fun updateCopyAndWait(vm: MainViewModel, copy: CopyEntity) {
    // join() waits for the job but does not rethrow its failure.
    vm.updateCopy(copy).join()
}

/**
 * The result is nullable, so callers must handle a missing copy.
 */
private suspend fun loadCopy(vm: MainViewModel, copyId: String): CopyEntity? =
    EditStates.copy(vm.c.dao, copyId)

/**
 * Fiche d'un exemplaire : statut et dates, achat ou cadeau, situation (exposé, prêté, vendu,
 * souhaité), complétude, notes et tags, photos, et les accès pièces manquantes / démontage /
 * export / réception. Les champs s'éditent sur un brouillon enregistré d'un coup ; les choix de
 * situation et les photos s'appliquent tout de suite.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CopyScreen(vm: MainViewModel, nav: NavHostController, copyId: String) {
    // The context is needed to turn build statuses into labels and to create the camera file URI.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val library by vm.library.collectAsStateWithLifecycle()
    val allPhotos by vm.photos.collectAsStateWithLifecycle()
    // While the library is still null, this returns before composing anything, so the screen stays
    // blank until the first load.
    val lib = library ?: return
    val copy = lib.copies.firstOrNull { it.id == copyId }
    // This also covers a copy that was deleted while the screen was open: only a scaffold with a
    // back arrow is shown.
    if (copy == null) {
        ScreenScaffold(stringResource(R.string.copy_not_found), onBack = { nav.popBackStack() }) {}
        return
    }
    // The set details can be missing, so the title, image and theme each fall back to the raw set
    // number or to nothing.
    val view = lib.sets[copy.setNum]
    // Keyed on the view model, so recompositions reuse one updater instead of creating a new one
    // each time.
    val update = remember(vm) { CopyUpdater(vm) }
    // The draft is keyed on the stored copy. When the library emits a different copy, for example
    // after a save or a situation change, the draft resets to it and any unsaved field edits are
    // dropped.
    var draft by remember(copy) { mutableStateOf(copy) }
    // The price is kept as raw text so that partial input such as "12," survives typing; it is
    // parsed only when `edited` is built.
    var price by remember(copy) { mutableStateOf(copy.purchasePrice?.toString().orEmpty()) }
    // This holds which situation dialog is open; only LEND and SELL ever set it.
    var asking by remember { mutableStateOf<SituationChoice?>(null) }
    // This is null while the tag dialog is closed; an empty string opens it with a blank field.
    var newTag by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // This holds the index into `photos` at which the viewer opens; null keeps the viewer closed.
    var viewer by remember { mutableStateOf<Int?>(null) }
    // This is saveable so the target URI survives activity recreation while the camera app is in
    // front, and the result callback can still find it.
    var shot by rememberSaveable { mutableStateOf<Uri?>(null) }
    val photos = allPhotos.filter { it.copyId == copyId }
    // TakePicture only reports success, so the photo is added from the URI saved in `shot`, and
    // only when `ok` is true.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        shot?.takeIf { ok }?.let { vm.addPhotos(copy, listOf(it)) }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) vm.addPhotos(copy, uris)
    }
    // A comma is accepted as the decimal mark: "12,50" becomes 12.5, while blank or unparsable
    // text stores a null price.
    val edited = draft.copy(purchasePrice = price.replace(',', '.').toDoubleOrNull())

    ScreenScaffold(
        title = view?.name ?: copy.setNum,
        onBack = { nav.popBackStack() },
        actions = {
            UndoEditsButton(vm, "copy:$copyId", copy, { loadCopy(vm, copyId) }, { if (it != null) updateCopyAndWait(vm, it) })
            IconButton(onClick = { deleting = true }) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete)) }
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tapping the image opens the set's own screen.
                SetImage(view?.image, Modifier.size(72.dp).clickable { nav.navigate(Routes.set(copy.setNum)) })
                // Example: "10497-1" with theme "Galaxy" reads "10497 · Galaxy"; without a theme
                // only "10497" is shown.
                Text(copy.setNum.removeSuffix("-1") + (view?.theme?.let { " · $it" } ?: ""), style = MaterialTheme.typography.bodyMedium)
            }
            SectionCard(stringResource(R.string.section_status)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Exactly one chip is selected: the one whose enum name equals the stored
                    // status string.
                    BuildStatus.entries.forEach { s ->
                        FilterChip(draft.buildStatus == s.name, { draft = draft.copy(buildStatus = s.name) }, { Text(s.label(ctx)) })
                    }
                }
                // A sealed copy hides the build date but keeps its value in the draft, so
                // switching back shows it again.
                if (draft.buildStatus != BuildStatus.SEALED.name) {
                    DateField(stringResource(R.string.build_date), draft.buildDate) { draft = draft.copy(buildDate = it) }
                }
            }
            SectionCard(stringResource(R.string.section_purchase)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.gift), Modifier.weight(1f))
                    Switch(draft.gift, { draft = draft.copy(gift = it) })
                }
                // The "gift from" text stays in the draft when the switch is turned off; it is
                // only hidden.
                if (draft.gift) OutlinedTextField(draft.giftFrom, { draft = draft.copy(giftFrom = it) },
                    label = { Text(stringResource(R.string.gift_from)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // One date field serves both cases; only its label changes with the gift switch.
                DateField(stringResource(if (draft.gift) R.string.gift_date else R.string.purchase_date), draft.purchaseDate) {
                    draft = draft.copy(purchaseDate = it)
                }
                if (!draft.gift) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField(price, { price = it }, stringResource(R.string.purchase_price), Modifier.weight(1f), decimal = true)
                    // The currency is uppercased and cut to three letters, so typing "chfx" gives
                    // "CHF".
                    OutlinedTextField(draft.purchaseCurrency, { draft = draft.copy(purchaseCurrency = it.uppercase().take(3)) },
                        label = { Text(stringResource(R.string.currency)) }, singleLine = true, modifier = Modifier.weight(0.6f))
                }
            }
            SectionCard(stringResource(R.string.section_situation)) {
                // These lines read the stored `copy`, not the draft, because situation changes are
                // written at once and never sit in the draft.
                if (copy.lent) Text(stringResource(R.string.lent_since, copy.lentTo, copy.lentSince.formatDate()))
                if (copy.sold) Text(stringResource(R.string.sold_date, copy.soldDate.formatDate()) +
                    (copy.soldPrice?.let { " · " + stringResource(R.string.sold_price, "%.2f".format(it)) } ?: ""))
                if (copy.displayed) Text(stringResource(R.string.situation_displayed))
                if (copy.wishlist) Text(stringResource(R.string.situation_wishlist))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only choices that would change something are offered; LEND and SELL open a
                    // dialog for extra input. Any other choice is applied to `edited`, so pending
                    // field edits are saved together with it.
                    SituationChoice.entries.filter { it.appliesTo(copy) }.forEach { s ->
                        OutlinedButton(onClick = {
                            if (s == SituationChoice.LEND || s == SituationChoice.SELL) asking = s else update(edited.situated(s))
                        }) { Text(stringResource(s.title)) }
                    }
                }
            }
            SectionCard(stringResource(R.string.section_completeness)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.parts_checked), Modifier.weight(1f))
                    Switch(draft.partsChecked, { draft = draft.copy(partsChecked = it) })
                }
                // This order is shared by `values[i]` and by the index branches below: 0 box, 1
                // instructions, 2 stickers, 3 minifigs.
                val values = listOf(draft.boxPresent, draft.instructionsPresent, draft.stickersPresent, draft.minifigsComplete)
                criteria.forEachIndexed { i, label ->
                    Text(stringResource(label), style = MaterialTheme.typography.labelLarge)
                    YesNoUnknown(values[i]) { v ->
                        draft = when (i) {
                            0 -> draft.copy(boxPresent = v)
                            1 -> draft.copy(instructionsPresent = v)
                            2 -> draft.copy(stickersPresent = v)
                            else -> draft.copy(minifigsComplete = v)
                        }
                    }
                }
            }
            SectionCard(stringResource(R.string.notes)) {
                OutlinedTextField(draft.notes, { draft = draft.copy(notes = it) }, Modifier.fillMaxWidth(), minLines = 2)
                Text(stringResource(R.string.tags_hint), style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip removes it: Kotlin's list minus drops only the first match,
                    // and the rest is joined back with commas.
                    draft.tagList.forEach { t ->
                        InputChip(false, { draft = draft.copy(tags = (draft.tagList - t).joinToString(",")) }, { Text(hashTag(t)) },
                            trailingIcon = { Icon(Icons.Filled.Close, stringResource(R.string.tag_remove), Modifier.size(16.dp)) })
                    }
                    TextButton(onClick = { newTag = "" }) { Text(stringResource(R.string.tag_add)) }
                }
            }
            // The button is enabled only when the draft plus the parsed price differs from the
            // stored copy. Typing "12" over a stored 12.0 compares equal and keeps it disabled.
            ReliefButton(onClick = { update(edited) }, enabled = edited != copy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.save))
            }
            SectionCard(stringResource(R.string.photos_title)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The URI is stored before launching so the camera callback can read it; if no
                    // URI is produced, the camera is not opened.
                    OutlinedButton(onClick = { shot = vm.newPhotoUri(ctx); shot?.let { take.launch(it) } }) { Text(stringResource(R.string.photos_take)) }
                    OutlinedButton(onClick = { pick.launch("image/*") }) { Text(stringResource(R.string.photos_pick)) }
                }
                if (photos.isEmpty()) Text(stringResource(R.string.photos_empty), style = MaterialTheme.typography.bodySmall)
                else LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying by photo id keeps each thumbnail's state tied to its photo when the
                    // list changes.
                    itemsIndexed(photos, key = { _, p -> p.id }) { i, p ->
                        Box {
                            // The index `i` refers to the same filtered `photos` list that the
                            // viewer is built from.
                            AsyncImage(vm.c.photos.file(p), null, Modifier.size(96.dp).clickable { viewer = i })
                            IconButton(onClick = {
                                scope.launch {
                                    // The toggle and the message both use `p.cover` as captured
                                    // before the change, so a photo that was the cover reports
                                    // "removed".
                                    vm.c.photos.setCover(p, !p.cover)
                                    vm.message(vm.str(if (p.cover) R.string.msg_cover_removed else R.string.msg_cover_set))
                                }
                            }, modifier = Modifier.align(Alignment.TopEnd)) {
                                Icon(if (p.cover) Icons.Filled.Star else Icons.Filled.StarBorder,
                                    stringResource(if (p.cover) R.string.photo_cover_on else R.string.photo_cover))
                            }
                        }
                    }
                }
            }
            SectionCard(stringResource(R.string.missing_parts)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { nav.navigate(Routes.missing(copyId)) }) { Text(stringResource(R.string.missing_edit)) }
                    TextButton(onClick = { nav.navigate(Routes.receive(copyId)) }) { Text(stringResource(R.string.receive_validate)) }
                    TextButton(onClick = { nav.navigate(Routes.export(copyId)) }) { Text(stringResource(R.string.export_bricklink)) }
                    TextButton(onClick = { nav.navigate(Routes.dismantle(copyId)) }) { Text(stringResource(R.string.dismantle_action)) }
                }
            }
        }
    }

    asking?.let { s ->
        var who by remember { mutableStateOf("") }
        var sold by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text(stringResource(s.title)) },
            text = {
                if (s == SituationChoice.LEND) OutlinedTextField(who, { who = it }, label = { Text(stringResource(R.string.col_lent_to)) }, singleLine = true)
                else NumberField(sold, { sold = it }, stringResource(R.string.sold_price_unit), decimal = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    update(edited.situated(s, who, sold.replace(',', '.').toDoubleOrNull()))
                    asking = null
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    newTag?.let { t ->
        AlertDialog(
            onDismissRequest = { newTag = null },
            title = { Text(stringResource(R.string.tag_add)) },
            text = { OutlinedTextField(t, { newTag = it }, label = { Text(stringResource(R.string.tag_name)) }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    draft = draft.copy(tags = (draft.tagList + t.trim().removePrefix("#")).distinct().joinToString(","))
                    newTag = null
                }, enabled = t.isNotBlank()) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { newTag = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = { Text(stringResource(R.string.delete_copy_title)) },
        text = { Text(stringResource(R.string.delete_copy_body, view?.name ?: copy.setNum)) },
        confirmButton = {
            TextButton(onClick = { deleting = false; vm.deleteCopy(copy); nav.popBackStack() }) { Text(stringResource(R.string.delete)) }
        },
        dismissButton = { TextButton(onClick = { deleting = false }) { Text(stringResource(R.string.cancel)) } },
    )
    // Removing from the viewer closes it, deletes the photo and logs it, then offers undo through
    // an event whose action restores that same photo.
    viewer?.let { start ->
        PhotoViewer(photos.map { ViewerImage(vm.c.photos.file(it), it) }, start, onClose = { viewer = null }) { p ->
            viewer = null
            scope.launch {
                vm.c.photos.remove(p)
                vm.c.journal.log("UPDATE", vm.str(R.string.j_photo_removed, vm.setLabel(p.setNum)), p.setNum, p.copyId)
                vm._undo.tryEmit(MainViewModel.UndoEvent(vm.str(R.string.msg_photo_removed)) { vm.c.photos.restore(p) })
            }
        }
    }
}

/** Date à choisir dans un calendrier ; la croix l'efface. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateField(label: String, value: Long?, onChange: (Long?) -> Unit) {
    // Whether the picker is open is local to each field, so two date fields never share a dialog.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { open = true }, modifier = Modifier.weight(1f)) {
            Text("$label : " + value.formatDate().ifEmpty { "—" }, Modifier.fillMaxWidth())
        }
        // The clear button is shown only when there is a date to remove.
        if (value != null) IconButton(onClick = { onChange(null) }) { Icon(Icons.Filled.Close, stringResource(R.string.clear)) }
    }
    if (open) {
        // With no stored date, the picker opens on the current time.
        val state = rememberDatePickerState(initialSelectedDateMillis = value ?: System.currentTimeMillis())
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false; onChange(state.selectedDateMillis) }) { Text(stringResource(R.string.ok)) } },
            dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) } },
        ) { DatePicker(state) }
    }
}

/** Applique un choix de situation ; [who] sert au prêt, [price] à la vente. */
internal fun CopyEntity.situated(
    choice: SituationChoice, who: String = "", price: Double? = null, now: Long = System.currentTimeMillis(),
): CopyEntity = when (choice) {
    // `now` can be passed in to fix the timestamp that lending, selling and acquiring record.
    SituationChoice.DISPLAY_ON -> copy(displayed = true)
    SituationChoice.DISPLAY_OFF -> copy(displayed = false)
    // The borrower name is trimmed and the loan date is set to `now`.
    SituationChoice.LEND -> copy(lent = true, lentTo = who.trim(), lentSince = now)
    // Returning clears the borrower and the loan date as well as the flag.
    SituationChoice.RETURN -> copy(lent = false, lentTo = "", lentSince = null)
    // Selling also takes the copy off display.
    SituationChoice.SELL -> copy(sold = true, soldDate = now, soldPrice = price, displayed = false)
    // Unselling does not put the copy back on display.
    SituationChoice.UNSELL -> copy(sold = false, soldDate = null, soldPrice = null)
    SituationChoice.WISH -> copy(wishlist = true)
    // An existing purchase date is kept; only a missing one is set to `now`.
    SituationChoice.ACQUIRED -> copy(wishlist = false, purchaseDate = purchaseDate ?: now)
}

/** Les choix qui changent quelque chose pour cet exemplaire (chaque paire n'en propose qu'un). */
private fun SituationChoice.appliesTo(c: CopyEntity): Boolean = when (this) {
    // Each pair is mutually exclusive by flag, so at most one button of a pair shows. Wishlist
    // entries and copies that are `gone` cannot be displayed, lent or wished again.
    SituationChoice.DISPLAY_ON -> !c.wishlist && !c.gone && !c.displayed
    SituationChoice.DISPLAY_OFF -> c.displayed
    SituationChoice.LEND -> !c.wishlist && !c.gone && !c.lent
    SituationChoice.RETURN -> c.lent
    // Unlike display and lend, selling is blocked by the wishlist flag but not by `gone`.
    SituationChoice.SELL -> !c.wishlist && !c.sold
    SituationChoice.UNSELL -> c.sold
    SituationChoice.WISH -> !c.wishlist && !c.gone
    SituationChoice.ACQUIRED -> c.wishlist
}

/**
 * This maps each choice to its button and dialog title resource. The `when` is exhaustive over the
 * enum, so a new choice will not compile without a title.
 */
internal val SituationChoice.title: Int
    get() = when (this) {
        SituationChoice.DISPLAY_ON -> R.string.sit_display_on
        SituationChoice.DISPLAY_OFF -> R.string.sit_display_off
        SituationChoice.LEND -> R.string.sit_lend
        SituationChoice.RETURN -> R.string.sit_return
        SituationChoice.SELL -> R.string.sit_sell
        SituationChoice.UNSELL -> R.string.sit_unsell
        SituationChoice.WISH -> R.string.sit_wish
        SituationChoice.ACQUIRED -> R.string.sit_acquired
    }
