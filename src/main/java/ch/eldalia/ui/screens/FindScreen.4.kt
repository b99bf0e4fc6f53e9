/*
 * Lets the user find sets by typed text, by a scanned barcode or by a camera photo, then open a
 * result. Every lookup path follows the same steps: set busy, a status message and cleared
 * results, ask MainViewModel, then store the returned list and an empty-result message. Text and
 * barcode lookups run in the composition's coroutine scope. Photo lookups go through one
 * remembered camera launcher whose result callback calls vm.searchByPhoto. A private preference
 * flag makes sure the built-model warning dialog is confirmed once before that photo path is used.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import kotlinx.coroutines.launch

@Composable
fun FindScreen(vm: MainViewModel, nav: NavHostController) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Remembered so the preferences file is looked up once per composition rather than on every
    // recomposition.
    val prefs: SharedPreferences = remember { ctx.getSharedPreferences("eldalia", Context.MODE_PRIVATE) }

    // Records which lookup path was started last; each path sets it before its lookup begins.
    var mode by remember { mutableStateOf(FindMode.TEXTE) }
    var query by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    // Null means no lookup has finished yet, so no list is drawn; an empty list means a lookup
    // finished with no matches.
    var results by remember { mutableStateOf<List<Found>?>(null) }
    // A single target URI is created once and reused by every photo path, so each new picture is
    // written to the same location.
    val photoUri: Uri? = remember { vm.newPhotoUri() }
    var builtWarning by remember { mutableStateOf(false) }

    // This scope is tied to FindScreen's composition, so lookups still running are cancelled when
    // the screen leaves it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Each lookup gets the library value collected at the moment it starts.
    val lib by vm.library.collectAsState()
    var pendingEan by remember { mutableStateOf<String?>(null) }
    var askPhoto by remember { mutableStateOf(false) }

    // Resolved here because stringResource is composable and cannot be called inside the
    // coroutines and callbacks below.
    val looking = stringResource(R.string.main_searching)
    val nothing = stringResource(R.string.main_nothing)

    /** searches the typed query */
    fun runSearch() {
        // Surrounding spaces are dropped, so " 75192 " is searched as "75192". A query of only
        // spaces returns before any state changes.
        val n = query.trim()
        if (n.isBlank()) return
        mode = FindMode.TEXTE
        // Old results and messages are cleared before the coroutine starts, so stale matches never
        // show beside the busy state.
        busy = true; info = null; results = null
        scope.launch {
            val next = vm.search(n, lib)
            busy = false; results = next
            info = if (next.isEmpty()) nothing else null
        }
    }

    fun scanBarcode() {
        // The block runs only once scanBarcodeIntoMain delivers a code, and the lookup starts from
        // inside it.
        scanBarcodeIntoMain(ctx) { ean ->
            mode = FindMode.BARCODE; pendingEan = ean
            busy = true; info = looking; results = null
            scope.launch {
                val next = vm.findByEan(ean, lib)
                busy = false; results = next
                // nothing known for this barcode: offer a photo lookup instead
                if (next.isEmpty()) { info = nothing; askPhoto = true } else info = null
            }
        }
    }

    fun openSet(setNum: String) {
        scope.launch {
            // Navigation waits for vm.openSet to return, because both steps run in order in the
            // same coroutine.
            vm.openSet(setNum)
            nav.navigate(Routes.set(setNum))
        }
    }

    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val shot = photoUri
        // A cancelled or failed capture leaves all screen state as it was.
        if (ok && shot != null) { busy = true; info = looking; results = null
            // The callback's error text, or null, replaces the searching message, and its list
            // becomes the results.
            vm.searchByPhoto(shot) { err, next -> busy = false; info = err; results = next }
        }
    }

    fun startBuilt() {
        mode = FindMode.BOX
        val shot = photoUri; if (shot != null) photoLauncher.launch(shot)
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { query = "" }) { Icon(Icons.Default.Clear, contentDescription = null) }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch() }),
            )
            TextButton(onClick = { runSearch() }) { Text(stringResource(R.string.find_search)) }
        }

        Row {
            TextButton(onClick = { scanBarcode() }) { Text(stringResource(R.string.find_scan)) }
            // Opens the camera in BOX mode right away, taking the same path as startBuilt but
            // without the warning check.
            TextButton(onClick = {
                mode = FindMode.BOX
                val shot = photoUri; if (shot != null) photoLauncher.launch(shot)
            }) { Text(stringResource(R.string.find_photo)) }
            TextButton(onClick = {
                // the warning about built models is shown only once
                if (prefs.getBoolean("built_warned", false)) {
                    startBuilt()
                } else {
                    builtWarning = true
                }
            }) { Text(stringResource(R.string.find_built)) }
            TextButton(onClick = { nav.navigate(Routes.figScan()) }) { Text(stringResource(R.string.find_figures)) }
        }

        // Shows the searching message, the nothing-found message or a photo error, whichever was
        // set last.
        info?.let { Text(it) }

        results?.let { list ->
            LazyColumn {
                // Each row shows only the set number, and tapping it opens that set.
                items(list) { f ->
                    Text(f.setNum, Modifier.fillMaxWidth().clickable { openSet(f.setNum) }.padding(12.dp))
                }
            }
        }
    }

    // Only the confirm button stores the flag, and it does so before starting the camera.
    // Dismissing or cancelling leaves the flag unset, so the warning shows again on the next tap.
    if (builtWarning) AlertDialog(
        onDismissRequest = { builtWarning = false },
        text = { Text(stringResource(R.string.built_warning)) },
        confirmButton = { TextButton(onClick = {
            builtWarning = false
            prefs.edit().putBoolean("built_warned", true).apply()
            startBuilt()
        }) { Text(stringResource(R.string.dialog_ok)) } },
        dismissButton = { TextButton(onClick = { builtWarning = false }) { Text(stringResource(R.string.dialog_cancel)) } },
    )

    // offers a photo lookup for a scanned barcode that found nothing
    if (askPhoto) AlertDialog(
        onDismissRequest = { askPhoto = false },
        title = { Text(stringResource(R.string.q_ask_title), fontWeight = FontWeight.Black) },
        text = { Text(stringResource(R.string.q_ask_body)) },
        confirmButton = { OutlineCta(text = stringResource(R.string.q_ask_photo),
            onClick = {
                askPhoto = false; mode = FindMode.BARCODE; query = ""; results = null; info = null
                val shot = photoUri; if (shot != null) photoLauncher.launch(shot)
            }) },
        dismissButton = { TextButton(onClick = { askPhoto = false }) { Text(stringResource(R.string.dialog_cancel)) } },
    )

}
