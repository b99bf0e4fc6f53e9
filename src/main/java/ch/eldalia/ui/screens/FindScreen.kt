package ch.eldalia.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.QuietWhile
import ch.eldalia.ui.components.ScreenScaffold
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun FindScreen(vm: MainViewModel, nav: NavHostController) {
    QuietWhile("photo-find")
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lib by vm.library.collectAsStateWithLifecycle()
    var mode by remember { mutableStateOf<String?>(null) }  // "photo" | "built" | "barcode"
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf(listOf<String>()) }
    var pendingEan by remember { mutableStateOf<String?>(null) }   // parked EAN
    var toAdd by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var builtWarning by remember { mutableStateOf(false) }
    var askPhoto by remember { mutableStateOf(false) }   // confirm photo read (consent every time)
    // The "find" preferences hold the one-time "built_consented" flag for find-by-build.
    val prefs = remember { ctx.getSharedPreferences("find", Context.MODE_PRIVATE) }
    // stringResource is composable, so these texts are read here for use later inside coroutines
    // and click callbacks, where it cannot be called.
    val nothing = stringResource(R.string.find_nothing)
    val reading = stringResource(R.string.photo_reading)
    val looking = stringResource(R.string.barcode_looking)
    val sending = stringResource(R.string.find_built_sending)
    var query by remember { mutableStateOf("") }
    // Set just added that may be removed from the wishlist.
    var askRemoveWish by remember { mutableStateOf<String?>(null) }
    val addedMsg = stringResource(R.string.find_added)

    // One fixed file under cacheDir/photos is reused for every capture, so each new photo
    // overwrites the last; mkdirs makes sure the folder exists before FileProvider maps it.
    val uri = remember {
        val f = File(File(ctx.cacheDir, "photos").apply { mkdirs() }, "find.jpg")
        // ctx.packageName + ".files": Kotlin string templates don't expand ${applicationId}.
        FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
    }
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { didTake ->
        if (didTake) scope.launch {
            busy = true
            // The result callback reads mode to choose between searchByBuild and searchByPhoto, so
            // mode must be set before the camera is launched.
            info = if (mode == "built") sending else reading
            results = emptyList()
            val r = if (mode == "built") vm.searchByBuild(uri) else vm.searchByPhoto(uri)
            busy = false
            info = null
            // Results were cleared before the search, so an empty answer shows only the "nothing
            // found" text.
            if (r.isEmpty()) info = nothing else results = r
        }
    }
    // Starts a photo search, asking for consent first when needed.
    fun runPhotoMode(m: String) {
        // Set mode before anything else: both consent dialogs and the photo callback depend on it.
        mode = m
        // Photo mode asks every time; build mode asks only until the user has accepted once.
        if (m == "photo") {
            askPhoto = true
        } else if (m == "built" && !prefs.getBoolean("built_consented", false)) {
            builtWarning = true
        } else photoLauncher.launch(uri)
    }
    ScreenScaffold(stringResource(R.string.find_title), onBack = { nav.popBackStack() }) { pad ->
        var barcodeMsg by remember { mutableStateOf<String?>(null) }
        // Read here because the scan callback below is not composable.
        val looksSolid = stringResource(R.string.barcode_looks_solid)
        // EAN runner (entered or scanned).
        fun searchEan(ean: String) {
            scope.launch {
                busy = true
                info = looking; results = emptyList()
                val r = vm.searchByBarcode(ean)
                busy = false
                info = null
                if (r.isEmpty()) info = nothing else results = r
            }
        }
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.find_how), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            Button(onClick = { mode = null; runPhotoMode("photo") }) { Text("📷  " + stringResource(R.string.find_by_photo)) }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { mode = null; runPhotoMode("built") }) { Text("🧱  " + stringResource(R.string.find_by_build)) }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { mode = "barcode"; barcodeMsg = null }) { Text("▦  " + stringResource(R.string.find_by_barcode)) }
            barcodeMsg?.let { Spacer(Modifier.height(4.dp)); Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                label = { Text(stringResource(R.string.find_by_name)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(0.92f)
            )
            Spacer(Modifier.height(8.dp))
            // Enabled only for non-blank text; the query is trimmed before searching.
            Button(enabled = query.isNotBlank(), onClick = {
                val q = query.trim()
                if (q.isNotEmpty()) { results = emptyList(); info = looking; searchByName(vm, q) { info = it } }
            }) { Text(stringResource(R.string.find_go)) }
            if (mode == "barcode") {
                val camPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
                // The permission is read once each time the barcode panel enters composition.
                val hasCam = androidx.compose.runtime.remember {
                    ctx.checkSelfPermission(Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                Spacer(Modifier.height(12.dp))
                if (hasCam) BarcodeCamera(Modifier.fillMaxWidth(0.9f).height(220.dp)) { ean ->
                    picoVibrate(ctx)
                    // Leaving barcode mode removes the camera panel after the first decoded EAN.
                    mode = null
                    barcodeMsg = looksSolid
                    searchEan(ean)
                } else {
                    Text(stringResource(R.string.cam_perm_msg), textAlign = TextAlign.Center)
                    Button(onClick = { camPerm.launch(Manifest.permission.CAMERA) }) { Text(stringResource(R.string.cam_perm_enable)) }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (busy) CircularProgressIndicator()
            info?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            results.forEach { key ->
                val set = lib?.sets?.get(key)
                ListItem(
                    headlineContent = { Text(set?.name ?: key) },
                    supportingContent = { Text(key) },
                    leadingContent = SetArt(set, key),
                    trailingContent = { if (set?.owned == true) Text(stringResource(R.string.find_owned)) },
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Owned sets are never offered for adding; the pair's flag records whether
                        // the set has a pulley, which picks the dialog title and the wishlist
                        // offer.
                        if (set?.owned != true) { toAdd = key to (set?.pulley != null); info = null }
                        else info = "${set?.name ?: key} — ${ctx.getString(R.string.find_already)}"
                    }
                )
            }
        }
    }

    // Consent before sending the photo (find by photo).
    if (askPhoto) {
        AlertDialog(
            onDismissRequest = { askPhoto = false },
            confirmButton = {
                TextButton(onClick = {
                    askPhoto = false
                    mode = "photo"
                    photoLauncher.launch(uri)
                }) { Text(stringResource(R.string.find_built_accept)) }
            },
            dismissButton = { TextButton(onClick = { askPhoto = false }) { Text(stringResource(R.string.find_built_decline)) } },
            title = { Text(stringResource(R.string.photo_consent_title)) },
            text = { Text(stringResource(R.string.photo_consent_body) + (pendingEan?.let { "\n\n$it" } ?: ""), style = MaterialTheme.typography.bodySmall) }
        )
    }

    // Consent before sending the photo (find by build).
    if (builtWarning) {
        AlertDialog(
            onDismissRequest = { builtWarning = false },
            confirmButton = {
                TextButton(onClick = {
                    prefs.edit().putBoolean("built_consented", true).apply()
                    builtWarning = false
                    mode = "built"
                    photoLauncher.launch(uri)
                }) { Text(stringResource(R.string.find_built_accept)) }
            },
            dismissButton = { TextButton(onClick = { builtWarning = false }) { Text(stringResource(R.string.find_built_decline)) } },
            title = { Text(stringResource(R.string.find_built_consent_title)) },
            text = { Text(stringResource(R.string.find_built_warning), style = MaterialTheme.typography.bodySmall) }
        )
    }

    // Add the clicked result, asking whether — and how — it is owned (status + qty).
    toAdd?.let { (key, hasPulley) ->
        var sealed by remember(key) { mutableStateOf(BuildStatus.SEALED) }
        // Status, quantity and kind are keyed on the set, so each newly clicked set starts from
        // the defaults.
        var qty by remember(key) { mutableIntStateOf(1) }
        var kind by remember(key) {
            // Known sets keep their category; anything else falls back to a guess from the key.
            val cat = lib?.sets?.get(key)?.kind ?: CatalogRepository.guessKind(key)
            mutableStateOf<ItemKind?>(cat)
        }
        AlertDialog(
            onDismissRequest = { toAdd = null },
            confirmButton = {
                val addScope = rememberCoroutineScope()
                Row {
                    // Quantity never goes below 1.
                    TextButton(enabled = qty > 1, onClick = { qty-- }) { Text("−") }
                    TextButton(onClick = { qty++ }) { Text("+") }
                    TextButton(onClick = {
                        val k = kind ?: return@TextButton
                        addScope.launch {
                            // Name falls back from the prefetched entry, to the library entry, to
                            // the bare key.
                            val known = vm.prefetchSet(key, k)
                            val name = known?.name ?: lib?.sets?.get(key)?.name ?: key
                            CatalogRepository.addSet(key, k, sealed, qty)
                            // Clearing toAdd removes this dialog and its addScope, but nothing
                            // after this line suspends, so the remaining updates still run.
                            toAdd = null
                            mode = null
                            pendingEan = null
                            info = "$name — $addedMsg"
                            // Offer to remove the added set from the wishlist.
                            if (hasPulley) askRemoveWish = key
                        }
                    }) { Text(stringResource(R.string.find_add)) }
                }
            },
            dismissButton = { TextButton(onClick = { toAdd = null }) { Text(stringResource(R.string.screen_cancel)) } },
            title = {
                Text(
                    if (hasPulley) {
                        // The key is formatted into the title text.
                        stringResource(R.string.dlg_confirm_add_owned, key)
                    } else {
                        stringResource(R.string.dlg_confirm_add_personal, key)
                    }
                )
            },
            // Kind, build status and quantity.
            text = { SealedCustPicker(kind, sealed, qty, { kind = it }, { sealed = it }, { qty = it }, offerNewColumn = ScopeController.mode.value == ScopeMode.LIBRE, showPulley = hasPulley) }
        )
    }

    // Shown after a pulley set was added; any close of the dialog clears the request.
    askRemoveWish?.let { key ->
        RemoveWishDialog(vm, key) { askRemoveWish = null }
    }
}

/** Dialog offering to remove a found set from the wishlist. */
@Composable
fun RemoveWishDialog(vm: MainViewModel, key: String, onDismiss: () -> Unit) {
    // On confirm, the dialog closes only after removeWish has returned.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { scope.launch { vm.removeWish(key); onDismiss() } }) { Text(stringResource(R.string.wish_remove)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.wish_keep)) } },
        title = { Text(stringResource(R.string.dlg_wish_remove_title)) },
        text = { Text(stringResource(R.string.dlg_wish_remove_text)) }
    )
}
