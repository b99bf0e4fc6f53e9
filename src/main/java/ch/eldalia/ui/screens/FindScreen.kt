/*
 * Runs a screen for finding a set by typed search, box barcode scan, box photo or built-model
 * photo, and then adding it to the collection or the wishlist. FindScreen remembers every piece of
 * state as a MutableState and hands those objects down to FindScreenContent, the result cards and
 * the dialog helpers, which read and write them directly instead of going through callbacks. The
 * mode has to be set before the camera or scanner starts, because the photo result handler and the
 * add button read it later. Results are mapped to the number of a set already held and
 * deduplicated before they are shown. Choosing "add" fills toAddState, which opens the add dialog;
 * confirming it calls vm.addCopies, may pair the parked EAN with the set, and may open
 * RemoveWishDialog.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.QuietWhile
import ch.eldalia.ui.Routes
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.ui.components.Pill
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.components.Stepper
import ch.eldalia.ui.components.clearIcon
import ch.eldalia.ui.label
import ch.eldalia.ui.theme.StatusColors
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Owns all screen state and the three dialogs (unknown barcode, built-photo consent, add). The
 * states are passed on as objects, so helpers called later from callbacks or coroutines read the
 * values current at that moment.
 */
@Composable
fun FindScreen(vm: MainViewModel, nav: NavHostController) {
    QuietWhile("photo-find")
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object itself is passed to helpers, not the `lib` value read below. A lambda that
    // reads libState.value gets the latest library, while a captured `lib` would be frozen at the
    // composition that created the lambda.
    val libState = vm.library.collectAsStateWithLifecycle()
    val lib by libState
    // BARCODE after a scan (its EAN is then paired with the set added), BOX for the box photo,
    // BUILT for the photo of a built set.
    val modeState = remember { mutableStateOf(FindMode.BOX) }
    val busyState = remember { mutableStateOf(false) }
    val infoState = remember { mutableStateOf<String?>(null) }
    val resultsState = remember { mutableStateOf(listOf<Found>()) }
    val pendingEanState = remember { mutableStateOf<String?>(null) }   // parked EAN
    // Set number and list (true: wishlist) of the set being added.
    val toAddState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val builtWarningState = remember { mutableStateOf(false) }
    val askPhotoState = remember { mutableStateOf(false) }   // barcode unknown: offer the box photo
    // The "find" preferences hold the one-time "built_warned" flag for find-by-build.
    val prefs = remember { ctx.getSharedPreferences("find", Context.MODE_PRIVATE) }
    // These strings are resolved here because stringResource is composable. runSearch, the scan
    // listeners and the photo coroutine run outside composition and cannot call it themselves.
    val nothing = stringResource(R.string.find_nothing)
    val reading = stringResource(R.string.photo_reading)
    val looking = stringResource(R.string.barcode_looking)
    val sending = stringResource(R.string.find_built_sending)
    val queryState = remember { mutableStateOf("") }
    // Set just added that may be removed from the wishlist.
    val askRemoveWish = remember { mutableStateOf<String?>(null) }
    val addedMsg = stringResource(R.string.find_added)

    // Remembered once, so every photo is written to the same cache file, find.jpg, and overwrites
    // the previous one. mkdirs makes sure the photos directory exists before the camera app writes
    // into it. The authority must match a FileProvider declared in the manifest, or getUriForFile
    // throws.
    val uri = remember {
        val f = File(File(ctx.cacheDir, "photos").apply { mkdirs() }, "find.jpg")
        // ctx.packageName + ".files": Kotlin string templates don't expand ${applicationId}.
        FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
    }
    // TakePicture reports true only when the camera saved an image to the URI; on false nothing
    // happens, and the mode, results and info stay as they were.
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { didTake ->
        // The mode chooses between recognition (BUILT) and reading the box label, so it is set
        // before the camera is launched.
        if (didTake) scope.launch {
            // modeState.value is read when the camera result arrives, not when the launcher was
            // created. That is why every entry point sets the mode before calling launch. The
            // helper's return value is invoked immediately inside the coroutine.
            FindScreenPhotoLauncher(modeState.value, sending, reading, nothing, busyState, resultsState, infoState, vm, ctx, uri, libState)()
        }
    }
    // Both the scaffold's back action and the "Retour" button in the content pop this screen off
    // the back stack.
    ScreenScaffold(stringResource(R.string.find_title), onBack = { nav.popBackStack() }) { pad ->
        FindScreenContent(
            pad, ctx, scope, vm, libState, looking, nothing, photoLauncher, uri, prefs, nav, queryState, busyState,
            modeState, infoState, resultsState, pendingEanState, askPhotoState, builtWarningState, toAddState,
        )
    }

    // Barcode unknown: offer a photo of the box instead.
    if (askPhotoState.value) {
        AlertDialog(
            onDismissRequest = { dismissAskPhoto(askPhotoState) },
            confirmButton = { photoButton(photoLauncher, uri, askPhotoState, modeState) },
            dismissButton = { askPhotoButton(askPhotoState) },
            text = { barcodeNotFoundText(pendingEanState) },
        )
    }

    // Consent before sending the photo (find by build).
    if (builtWarningState.value) {
        AlertDialog(
            onDismissRequest = { dismissBuiltWarning(builtWarningState) },
            confirmButton = { builtWarningConfirmButton(prefs, photoLauncher, uri, builtWarningState, modeState) },
            dismissButton = { builtWarningDismissButton(builtWarningState) },
            title = { Text(stringResource(R.string.find_built_consent_title)) },
            text = { Text(stringResource(R.string.find_built_warning), style = MaterialTheme.typography.bodySmall) }
        )
    }

    // Add the chosen result, asking how it is owned (kind, status, quantity); a wish is one
    // sealed copy.
    toAddState.value?.let { (key, wishlist) ->
        // Keyed on the set, so each newly chosen set starts from the defaults.
        val statusState = remember(key) { mutableStateOf(BuildStatus.SEALED) }
        // The quantity starts at 1, and the Stepper below never lets it drop under 1.
        val countState = remember(key) { mutableIntStateOf(1) }
        // Known sets keep their category; anything else falls back to a guess from the key.
        val kindState = remember(key) { mutableStateOf(lib?.sets?.get(key)?.kind ?: CatalogRepository.guessKind(key)) }
        AlertDialog(
            onDismissRequest = { clearToAdd(toAddState) },
            confirmButton = {
                addButton(vm, key, wishlist, countState, statusState, kindState, libState, addedMsg, modeState,
                    pendingEanState, askRemoveWish, infoState, toAddState)
            },
            dismissButton = { clearButton(toAddState) },
            title = { wishlistLabel(wishlist, key) },
            text = {
                if (!wishlist) Column {
                    // The body is empty for a wish: addButton forces quantity 1 and SEALED. The
                    // kind chips are hidden too, so a wish is stored with the known or guessed
                    // kind set above.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ItemKind.entries.forEach { k ->
                            FilterChip(kind(kindState) == k, { setKind(kindState, k) }, { Text(k.label(ctx)) })
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        BuildStatus.entries.forEach { st ->
                            FilterChip(status(statusState) == st, { setStatus(statusState, st) }, { Text(st.label(ctx)) })
                        }
                    }
                    // coerceAtLeast keeps the count positive: stepping down from 1 asks for 0 and
                    // stores 1.
                    Stepper(count(countState), { setCount(countState, it.coerceAtLeast(1)) })
                }
            },
        )
    }

    // Shown after an owned copy of a wished set was added; any close of the dialog clears the
    // request.
    askRemoveWish.value?.let { key ->
        RemoveWishDialog(vm, key) { askRemoveWish.value = null }
    }
}

/** Dialog offering to remove a found set from the wishlist. */
@Composable
fun RemoveWishDialog(vm: MainViewModel, key: String, onDismiss: () -> Unit) {
    // onDismiss runs only after removeWish has returned inside the coroutine, so the dialog stays
    // open while the removal runs.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { scope.launch { vm.removeWish(key); onDismiss() } }) { Text(stringResource(R.string.wish_remove)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.wish_keep)) } },
        title = { Text(stringResource(R.string.dlg_wish_remove_title)) },
        text = { Text(stringResource(R.string.dlg_wish_remove_text)) }
    )
}

/** Catalogue search of the typed query (name or number). */
private fun runSearch(
    scope: CoroutineScope, queryState: MutableState<String>, busyState: MutableState<Boolean>,
    modeState: MutableState<FindMode>, nothing: String, infoState: MutableState<String?>,
    resultsState: MutableState<List<Found>>, libState: State<Library?>, vm: MainViewModel,
) {
    // Surrounding spaces are dropped, so "  10497 " is searched as "10497", and a query of blanks
    // counts as empty.
    val q = queryState.value.trim()
    // The keyboard Search action bypasses the button's enabled state, so the checks are repeated.
    if (q.isEmpty() || busyState.value) return
    // A typed search is no barcode: no EAN is paired with the set added from it.
    modeState.value = FindMode.BOX
    // Busy is raised and the old info and results are cleared before the coroutine starts. The
    // progress bar shows at once, stale cards vanish, and a second search is refused until this
    // one ends.
    busyState.value = true; infoState.value = null; resultsState.value = emptyList()
    scope.launch {
        // FindScreenRunSearch returns a function that is invoked here. Each of its items becomes a
        // Found carrying only the number, name and image URL.
        resultsState.value = FindScreenRunSearch(vm, q)().map { Found(it.setNum, it.name, it.imgUrl) }
        busyState.value = false
        // The "nothing found" text appears only for an empty result; otherwise info stays cleared.
        infoState.value = if (resultsState.value.isEmpty()) nothing else null
    }
}

/** Scans a box barcode (EAN/UPC) and looks it up: local pairing, then the outside lookups. */
private fun scanClicked(
    ctx: Context, modeState: MutableState<FindMode>, scope: CoroutineScope, pendingEanState: MutableState<String?>,
    looking: String, nothing: String, busyState: MutableState<Boolean>, resultsState: MutableState<List<Found>>,
    infoState: MutableState<String?>, vm: MainViewModel, libState: State<Library?>, askPhotoState: MutableState<Boolean>,
) {
    // BARCODE is set before the scanner opens. A set later added from the lookup results then has
    // the scanned EAN paired with it in addButton.
    setMode(modeState, FindMode.BARCODE)
    // Only the three retail box formats are requested, so QR or other codes on the box are not
    // reported.
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_UPC_A, Barcode.FORMAT_EAN_8)
        .build()
    // The scanner UI comes from Google Play services and answers through the listeners. A barcode
    // without a raw value is ignored with no message, and a failure shows only its short message
    // in the info line.
    GmsBarcodeScanning.getClient(ctx, options).startScan()
        .addOnSuccessListener { barcode ->
            val code = barcode.rawValue ?: return@addOnSuccessListener
            // Kept for the photo fallback and for pairing the code with the set added.
            pendingEanState.value = code
            // askPhotoState is handed to the lookup so it can open the "barcode unknown" dialog,
            // which offers a box photo while the EAN stays parked.
            scope.launch { scanBarcodeLookup(looking, nothing, busyState, resultsState, infoState, vm, code, libState, askPhotoState) }
        }
        .addOnFailureListener { infoState.value = it.shortMessage() }
}

/** Photo of the box: its label is read on the device. */
private fun photoClicked(photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri, modeState: MutableState<FindMode>) {
    // BOX tells the photo result handler to read the box label. A set added from those results
    // gets no EAN paired, even if one is still parked from an earlier scan.
    setMode(modeState, FindMode.BOX)
    photoLauncher.launch(photoUri)
}

/** Photo of a built set: asks for consent until it was given once. */
private fun builtPhotoClicked(
    prefs: SharedPreferences, photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri,
    modeState: MutableState<FindMode>, builtWarningState: MutableState<Boolean>,
) {
    // The flag is written only by the consent dialog's confirm button. Until then the dialog opens
    // instead of the camera, and nothing is sent.
    if (prefs.getBoolean("built_warned", false)) startBuilt(photoLauncher, photoUri, modeState)
    else setBuiltWarning(builtWarningState, true)
}

/**
 * Called both directly and from the consent dialog. The mode is switched to BUILT even when the
 * URI is null, but the camera starts only with a URI.
 */
private fun startBuilt(photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri?, modeDelegate: MutableState<FindMode>) {
    setMode(modeDelegate, FindMode.BUILT)
    photoUri?.let { photoLauncher.launch(it) }
}

/** Opens the set's sheet once it exists; a new sheet is refreshed in the background. */
private fun openSet(scope: CoroutineScope, nav: NavHostController, vm: MainViewModel, setNum: String) {
    // The IO block is awaited before navigating, so the set's sheet opens only after
    // FindScreenOpenSetFresh has returned. The navigation itself runs back on the scope's
    // dispatcher.
    scope.launch {
        withContext(Dispatchers.IO) { FindScreenOpenSetFresh(vm, setNum)() }
        nav.navigate(Routes.set(setNum))
    }
}

/**
 * Used by the click on a whole result card; the "see" button calls openSet directly with the same
 * number.
 */
private fun openFound(found: Found, scope: CoroutineScope, nav: NavHostController, vm: MainViewModel) =
    openSet(scope, nav, vm, found.setNum)

// Ramène un numéro vers celui d'un exemplaire possédé : numéro exact,
// puis numéro de série de la variante, puis même base avant le tiret.
private fun canonicalSetNum(libState: State<Library?>, n: String): String {
    // With no library loaded yet, every number is shown as found.
    val l = libState.value ?: return n
    // Any key in copiesBySet counts here, even one whose copies are all gone or wished; those
    // copies are filtered out only when the card is built.
    if (l.copiesBySet.containsKey(n)) return n
    val seriesNum = l.variantByNum[n]?.seriesNum
    if (seriesNum != null && l.copiesBySet.containsKey(seriesNum)) return seriesNum
    val base = n.substringBefore('-')
    // Example: "10497-2" has no copies and no variant entry, and "10497-1" is held, so both share
    // base "10497" and "10497-1" is returned. If several held numbers share a base, the first in
    // copiesBySet's iteration order wins.
    return l.copiesBySet.keys.firstOrNull { it.substringBefore('-') == base } ?: n
}

/**
 * Used when a result is replaced by a held number. A set missing from lib.sets shows its number as
 * its name and has no image.
 */
internal fun knownFound(libState: State<Library?>, n: String): Found {
    val view = libState.value?.sets?.get(n)
    return Found(n, view?.name ?: n, view?.image)
}

/**
 * Thin accessors over the remembered states, used by the button and dialog helpers below.
 */
private fun setMode(modeDelegate: MutableState<FindMode>, value: FindMode) { modeDelegate.value = value }
private fun pendingEan(pendingEanDelegate: MutableState<String?>): String? = pendingEanDelegate.value
private fun setToAdd(toAddDelegate: MutableState<Pair<String, Boolean>?>, value: Pair<String, Boolean>?) { toAddDelegate.value = value }
private fun setBuiltWarning(builtWarningDelegate: MutableState<Boolean>, value: Boolean) { builtWarningDelegate.value = value }
private fun setAskPhoto(askPhotoDelegate: MutableState<Boolean>, value: Boolean) { askPhotoDelegate.value = value }

/**
 * Contenu de l'écran de recherche : champ de recherche, boutons scanner / photo,
 * messages d'état et liste des sets trouvés.
 */
@Composable
private fun FindScreenContent(
    padding: PaddingValues,
    ctx: Context,
    scope: CoroutineScope,
    vm: MainViewModel,
    libState: State<Library?>,
    looking: String,
    nothing: String,
    photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: Uri,
    prefs: SharedPreferences,
    nav: NavHostController,
    queryState: MutableState<String>,
    busyState: MutableState<Boolean>,
    modeState: MutableState<FindMode>,
    infoState: MutableState<String?>,
    resultsState: MutableState<List<Found>>,
    pendingEanState: MutableState<String?>,
    askPhotoState: MutableState<Boolean>,
    builtWarningState: MutableState<Boolean>,
    toAddState: MutableState<Pair<String, Boolean>?>,
) {
    // Reading the delegates during composition makes this content recompose whenever search, mode,
    // busy, info or results change.
    val lib by libState
    var query by queryState
    val busy by busyState
    val mode by modeState
    val info by infoState
    val results by resultsState
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.find_explain), style = MaterialTheme.typography.bodySmall)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The keyboard's Search action and the button below both call runSearch. The button is
            // disabled for a blank query or while busy, and runSearch repeats those checks.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                label = { Text("Numéro ou nom du set") },
                trailingIcon = clearIcon(query) { query = "" },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    runSearch(scope, queryState, busyState, modeState, nothing, infoState, resultsState, libState, vm)
                }),
                singleLine = true,
            )
            ReliefButton(
                onClick = {
                    runSearch(scope, queryState, busyState, modeState, nothing, infoState, resultsState, libState, vm)
                },
                enabled = query.isNotBlank() && !busy,
            ) { Text("Chercher") }
        }
        // The scanner can be started while a search is still busy; the lookup then writes its own
        // results and info.
        ReliefButton(
            onClick = {
                scanClicked(
                    ctx, modeState, scope, pendingEanState, looking, nothing, busyState, resultsState,
                    infoState, vm, libState, askPhotoState,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Scanner un code-barres") }
        ReliefButton(
            onClick = { photoClicked(photoLauncher, photoUri, modeState) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Photographier mes sets") }
        // This button does not open the camera directly: it goes through the one-time consent
        // check.
        OutlinedButton(
            onClick = { builtPhotoClicked(prefs, photoLauncher, photoUri, modeState, builtWarningState) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Photographier un modèle construit")
        }
        // Boîtes de minifigurines à collectionner : leur propre scan.
        OutlinedButton(
            onClick = { nav.navigate(Routes.figScan()) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.find_figures)) }
        OutlinedButton(
            onClick = { nav.popBackStack() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Retour") }
        // The notice stays as long as the mode is BUILT, that is, until a search, scan or box
        // photo sets another mode.
        if (mode == FindMode.BUILT) {
            Card(colors = CardDefaults.cardColors(containerColor = StatusColors.warning.copy(alpha = .15f))) {
                Text(
                    "Mode « modèle construit » activé : une seule photo, une seule construction.",
                    Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Busy is raised by runSearch and, through the shared state, by the scan and photo
        // helpers.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        info?.let { Text(it, color = StatusColors.warning, style = MaterialTheme.typography.bodyMedium) }
        // Ramène chaque résultat à son numéro canonique, puis supprime les doublons.
        val shown = results.map { f ->
            val canon = canonicalSetNum(libState, f.setNum)
            // The card for a replaced number shows the held set's name and image but keeps the
            // match's confidence. Example: results "10497-2" (0.8) and "10497-1" (0.5) with
            // "10497-1" held both become "10497-1", and distinctBy keeps the first, with 0.8.
            if (canon != f.setNum) knownFound(libState, canon).copy(confidence = f.confidence) else f
        }.distinctBy { it.setNum }
        shown.forEach { found ->
            val copies = (lib?.copiesBySet?.get(found.setNum) ?: emptyList()).filter { !it.gone }
            val owned = copies.filter { !it.wishlist }
            val wishlisted = copies.any { it.wishlist }
            // The outer card makes the whole result clickable to open the set; FindResultCard
            // draws its own inner card.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { openFound(found, scope, nav, vm) },
            ) {
                FindResultCard(found, owned, wishlisted, vm, ctx, libState, scope, nav, toAddState)
            }
        }
    }
}

// Body of one search result card: picture, title, confidence pill, ownership line,
// series progress, link and action buttons.
@Composable
private fun FindResultCard(
    f: Found,
    owned: List<CopyEntity>,
    wished: Boolean,
    vm: MainViewModel,
    ctx: Context,
    library: State<Library?>,
    scope: CoroutineScope,
    nav: NavHostController,
    toAdd: MutableState<Pair<String, Boolean>?>,
) {
    Card {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            SetImage(f.img, Modifier.size(72.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Numéro du set (sans le suffixe « -1 ») suivi de son nom.
                Text(
                    "${f.setNum.removeSuffix("-1")} ${f.name}",
                    style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                    fontWeight = FontWeight.SemiBold,
                )
                f.confidence?.let { conf ->
                    val pct = (conf * 100).toInt()
                    // The bands are 0.70 and above (high, built colour), 0.40 up to 0.70 (mid,
                    // warning), and below 0.40 (low, error). For example, 0.55 falls in mid.
                    val (lblRes, color) = when {
                        conf >= 0.70 -> R.string.find_conf_high to StatusColors.built
                        conf >= 0.40 -> R.string.find_conf_mid to StatusColors.warning
                        else -> R.string.find_conf_low to StatusColors.error
                    }
                    Pill(stringResource(R.string.find_confidence, pct, stringResource(lblRes)), color)
                }
                if (owned.isNotEmpty()) {
                    // Copies are grouped by their stored status name. Two SEALED and one BUILT
                    // copy give two parts, the first with "×2". A name that is not a BuildStatus
                    // entry makes valueOf throw, and runCatching then shows the raw name.
                    val parts = owned.groupBy { it.buildStatus }.map { (statusName, items) ->
                        val label = runCatching { BuildStatus.valueOf(statusName).label(ctx) }
                            .getOrDefault(statusName)
                        if (items.size > 1) "$label ×${items.size}" else label
                    }
                    Text(stringResource(R.string.find_owned, owned.size, parts.joinToString()),
                        style = MaterialTheme.typography.bodySmall, color = StatusColors.built,
                        fontWeight = FontWeight.SemiBold)
                } else if (wished) {
                    Text(stringResource(R.string.find_wished),
                        style = MaterialTheme.typography.bodySmall, color = StatusColors.warning)
                } else {
                    Text(stringResource(R.string.find_not_owned),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Progression dans la série : variantes possédées sur le nombre de
                // variantes de la série (compte du set, sinon variantes connues).
                val knownVariants = library.value?.variantsBySeries?.get(f.setNum).orEmpty().filter { !it.deleted }
                // Variants are looked up by the set number as a series key. Deleted ones are
                // dropped, and the progress line appears only if at least one remains.
                if (knownVariants.isNotEmpty()) {
                    // Counts distinct non-blank variant names among owned copies. Copies with
                    // variants "A", "A", "B" and "" give 2.
                    val built = owned.filter { it.variant.isNotBlank() }.map { it.variant }.toSet().size
                    // The set's own variantCount is preferred over the number of known variants.
                    // The line turns to the built colour once the count reaches or passes that
                    // total.
                    val total = library.value?.sets?.get(f.setNum)?.variantCount ?: knownVariants.size
                    Text(stringResource(R.string.find_series_progress, built, total),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = if (built >= total) StatusColors.built else StatusColors.warning)
                }
                LegoComLink(vm, f.setNum)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    findActions(scope, vm, nav, f, wished, toAdd, owned)
                }
            }
            // The mascot appears only on cards for sets with at least one owned copy.
            if (owned.isNotEmpty()) Brix(BrixPose.SURPRISE, size = 48.dp)
        }
    }
}

// Find screen helpers: its action buttons, the photo and built-warning handlers, the barcode text,
// and accessors for its remembered state.
/** Ligne d'actions d'un résultat. */
@Composable
private fun FlowRowScope.findActions(
    scope: CoroutineScope,
    vm: MainViewModel,
    nav: NavHostController,
    found: Found,
    wished: Boolean,
    toAddP: MutableState<Pair<String, Boolean>?>,
    owned: List<*>,
) {
    // "See" opens the sheet. The add button's label changes once a copy is owned, and the wish
    // button is hidden when the set is already wished. Both add buttons only fill toAdd, which
    // opens the add dialog.
    TextButton(onClick = { openSet(scope, nav, vm, found.setNum) }) { Text(stringResource(R.string.find_see)) }
    TextButton(onClick = { setToAdd(toAddP, found.setNum to false) }) {
        Text(stringResource(if (owned.isEmpty()) R.string.find_add_owned else R.string.find_add_another))
    }
    if (!wished) {
        TextButton(onClick = { setToAdd(toAddP, found.setNum to true) }) { Text(stringResource(R.string.find_add_wish)) }
    }
}

/**
 * Closing the unknown-barcode dialog leaves the EAN parked, so a box photo taken later in BARCODE
 * mode can still be paired.
 */
private fun dismissAskPhoto(askPhotoP: MutableState<Boolean>) {
    setAskPhoto(askPhotoP, false)
}

@Composable
private fun barcodeNotFoundText(pendingEanP: MutableState<String?>) {
    // orEmpty keeps the text valid when no EAN is parked.
    Text(stringResource(R.string.barcode_not_found_body, pendingEan(pendingEanP).orEmpty()))
}

@Composable
private fun photoButton(photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri?, askPhotoP: MutableState<Boolean>, modeP: MutableState<FindMode>) {
    // The dialog is closed and the mode set to BARCODE before launch, so both are already in place
    // when the camera result arrives and the parked EAN is paired with the set added.
    TextButton(onClick = {
        setAskPhoto(askPhotoP, false); setMode(modeP, FindMode.BARCODE)
        photoLauncher.launch(photoUri!!)
    }) { Text(stringResource(R.string.find_take_photo)) }
}

@Composable
private fun askPhotoButton(askPhotoP: MutableState<Boolean>) {
    // OK only closes the dialog; the mode stays BARCODE and the EAN stays parked.
    TextButton(onClick = { setAskPhoto(askPhotoP, false) }) { Text(stringResource(R.string.btn_ok)) }
}

private fun dismissBuiltWarning(builtWarnP: MutableState<Boolean>) {
    setBuiltWarning(builtWarnP, false)
}

@Composable
private fun builtWarningConfirmButton(prefs: SharedPreferences, photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri?, builtWarnP: MutableState<Boolean>, modeP: MutableState<FindMode>) {
    // The flag is stored with apply, an asynchronous write, before the camera opens. Cancelling
    // the camera therefore still counts as consent given, and the dialog is not shown again.
    TextButton(onClick = {
        prefs.edit().putBoolean("built_warned", true).apply()
        setBuiltWarning(builtWarnP, false)
        startBuilt(photoLauncher, photoUri, modeP)
    }) { Text(stringResource(R.string.course_open_confirm)) }
}

@Composable
private fun builtWarningDismissButton(builtWarnP: MutableState<Boolean>) {
    // Cancel writes nothing, so the consent dialog returns on the next built-photo tap.
    TextButton(onClick = { setBuiltWarning(builtWarnP, false) }) { Text(stringResource(R.string.type_cancel)) }
}

/**
 * Accessors for the add dialog's key-scoped states, used by the chips and the stepper.
 */
private fun status(statusDelegate: MutableState<BuildStatus>): BuildStatus = statusDelegate.value

private fun setStatus(statusDelegate: MutableState<BuildStatus>, value: BuildStatus) {
    statusDelegate.value = value
}

private fun count(countDelegate: MutableIntState): Int = countDelegate.intValue

private fun setCount(countDelegate: MutableIntState, value: Int) {
    countDelegate.intValue = value
}

private fun kind(kindDelegate: MutableState<ItemKind>): ItemKind = kindDelegate.value

private fun setKind(kindDelegate: MutableState<ItemKind>, value: ItemKind) {
    kindDelegate.value = value
}

private fun clearToAdd(toAddP: MutableState<Pair<String, Boolean>?>) {
    setToAdd(toAddP, null)
}

@Composable
private fun wishlistLabel(wishlist: Boolean, setNum: String) {
    // The title drops only a trailing "-1": "10497-1" is shown as "10497", while "10497-2" stays
    // as it is.
    Text(stringResource(if (wishlist) R.string.find_add_wish else R.string.find_add_owned) + " · " + setNum.removeSuffix("-1"))
}

// Adds the chosen set to the collection (or wishlist); if an owned copy is added for a set
// that is still wished, asks whether to remove it from the wishlist.
@Composable
internal fun addButton(
    vm: MainViewModel, setNum: String, wishlist: Boolean,
    count: MutableIntState, status: MutableState<BuildStatus>,
    kind: MutableState<ItemKind>, lib: State<Library?>, addedMsg: String,
    mode: MutableState<FindMode>, pendingEan: MutableState<String?>,
    askRemoveWish: MutableState<String?>, info: MutableState<String?>,
    toAdd: MutableState<Pair<String, Boolean>?>
) {
    // The click lambda is remembered per set and dialog state. It reads each State's value at
    // click time, so the kind, status and count chosen last are the ones used.
    TextButton(onClick = remember(vm, setNum, wishlist, count, status, kind, lib, addedMsg) { {
        // A wish is always stored as one SEALED copy, whatever the stepper and status chips show.
        vm.addCopies(
            setNum = setNum,
            quantity = if (wishlist) 1 else count.intValue,
            buildStatus = if (wishlist) BuildStatus.SEALED else status.value,
            wishlist = wishlist,
            kind = kind.value
        )
        // The EAN is paired only when the mode is still BARCODE and a code is parked. After a
        // typed search or a box photo, no pairing happens.
        if (mode.value == FindMode.BARCODE) pendingEan.value?.let { vm.rememberBarcode(setNum, it) }
        // Checked only when adding an owned copy: if the set still has a wish copy in the library
        // at that moment, the remove-from-wishlist dialog is queued.
        val wishedNow = lib.value?.copiesBySet?.get(setNum).orEmpty().any { it.wishlist }
        if (!wishlist && wishedNow) askRemoveWish.value = setNum
        info.value = addedMsg
        // Clearing toAdd closes the add dialog; the next set opened gets fresh defaults because
        // its states are keyed on the set.
        toAdd.value = null
    } }) { Text(stringResource(R.string.find_add)) }
}

@Composable
internal fun clearButton(toAdd: MutableState<Pair<String, Boolean>?>) {
    // Cancel only clears toAdd, which closes the dialog without adding anything.
    TextButton(onClick = remember { { toAdd.value = null } }) { Text(stringResource(R.string.screen_cancel)) }
}
