/*
 * Lets the user find a set by barcode scan, by typed number or name, or by a photo, and shows the
 * matches as cards that open the set's detail screen. Each path clears the old results, sets busy
 * and a status text, does its lookup on the IO dispatcher, and then runs every returned number
 * through canonical and known before removing duplicates by set number. The owned-copies map in
 * the library decides whether a number counts as owned, and it also supplies each card's copies
 * line. The mode survives recreation, but busy, info and results do not, so a photo result that
 * arrives after recreation starts from empty state.
 */
package ch.eldalia.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.BuildConfig
import ch.eldalia.R
import ch.eldalia.data.repo.CatalogRepository
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Un résultat trouvé : déjà dans ta collection, ou connu au catalogue. */
data class Found(
    val setNum: String,
    val name: String,
    val image: String?,
    val extra: String? = null
)

/** Mode actif de la recherche : code-barres ou photo de la boîte/d'un set construit. */
private enum class FindMode { BARCODE, BUILT }

/** Recherche « Light » du set à ajouter — avec filet photo si le code-barres échoue. */
@Composable
fun FindScreen(nav: NavHostController, vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The library can be null before it loads, so every helper below falls back to the raw number,
    // and the name search then finds nothing.
    val lib by vm.library
        .collectAsStateWithLifecycle()
    // Mode actif (déclenche l'analyse quand une photo arrive). Persisté :
    // le tirage photo quitte l'app, donc l'état doit survivre à la recréation.
    var mode by rememberSaveable { mutableStateOf<FindMode?>(null) }
    // Unlike mode, these are plain remember, so they reset if the activity is recreated while the
    // camera is open.
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<Found>>(emptyList()) }
    // Dernier EAN scanné, retenu pour la photo de secours si le catalogue n'en sait rien.
    var pendingEan by remember { mutableStateOf<String?>(null) }
    // Dialogue : où enregistrer un set qu'on ne possède pas (Collection/Wishlist).
    var toAdd by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // numéro, estimé
    // Avertissement set construit : confirmer l'enregistrement.
    var builtWarning by remember { mutableStateOf(false) }
    // Étape 2 du scan code-barres : proposer la photo de la boîte.
    var askPhoto by remember { mutableStateOf(false) }

    // If the set is missing from the library, or the library is null, the name falls back to the
    // number and the image is null. For example, an unknown "75192-1" gives Found("75192-1",
    // "75192-1", null).
    fun known(n: String): Found {
        val view = lib?.sets?.get(n)
        return Found(n, view?.name ?: n, view?.image)
    }

    // Ramène un numéro vers celui d'un exemplaire possédé : numéro exact,
    // puis numéro de série de la variante, puis même base avant le tiret.
    fun canonical(n: String): String {
        // With no library loaded yet, the input comes back unchanged.
        val l = lib ?: return n
        if (l.copiesBySet.containsKey(n)) return n
        val seriesNum = l.variantByNum[n]?.seriesNum
        if (seriesNum != null && l.copiesBySet.containsKey(seriesNum)) return seriesNum
        // Example: with only "10276-1" owned, input "10276-2" has base "10276" and maps to
        // "10276-1". If several owned numbers share a base, the first key in map order wins.
        val base = n.substringBefore('-')
        return l.copiesBySet.keys.firstOrNull { it.substringBefore('-') == base } ?: n
    }

    var query by remember { mutableStateOf("") }
    var askRemoveWish by remember { mutableStateOf<String?>(null) }

    // These texts are read here during composition because stringResource cannot be called from
    // the coroutines and listeners below.
    val sending = stringResource(R.string.find_status_sending)
    val reading = stringResource(R.string.find_status_reading)
    val looking = stringResource(R.string.find_status_looking_up)
    val nothing = stringResource(R.string.find_msg_nothing)
    // The photo Uri is created once and saved across recreation, so the launcher callback reads
    // the same Uri the camera was asked to write to. Every capture targets this same Uri.
    val photoUri: Uri? = rememberSaveable { mutableStateOf(vm.newPhotoUri(ctx)) }.value

    // Reçoit la photo prise via la caméra système.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) return@rememberLauncherForActivityResult
        // The mode is captured when the result arrives, before the coroutine starts, so
        // identifySets gets the mode that was active for this capture.
        val m = mode
        scope.launch {
            busy = true
            results = emptyList()
            info = sending
            // The photo is sent for recognition off the main thread. The reading status only
            // appears after this call returns.
            val nums = withContext(Dispatchers.IO) { vm.identifySets(ctx, photoUri!!, m) }
            info = reading
            // Two detected numbers can map to the same owned set through canonical, so duplicates
            // are removed after the mapping, not before.
            results = nums.map { known(canonical(it)) }.distinctBy { it.setNum }
            busy = false
            info = if (results.isEmpty()) nothing else null
        }
    }

    // The mode is set before scanning even though the barcode path never reads it. This also makes
    // any earlier BUILT mode stale.
    fun scanBarcode() {
        mode = FindMode.BARCODE
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_UPC_A, Barcode.FORMAT_EAN_8)
            .build()
        GmsBarcodeScanning.getClient(ctx, options).startScan()
            .addOnSuccessListener { barcode ->
                val code = barcode.rawValue ?: return@addOnSuccessListener
                // The EAN is kept so that a photo fallback can still refer to it when the
                // catalogue knows nothing.
                pendingEan = code
                scope.launch {
                    busy = true
                    results = emptyList()
                    info = looking
                    val nums = withContext(Dispatchers.IO) { vm.lookupEan(code) }
                    results = nums.map { known(canonical(it)) }.distinctBy { it.setNum }
                    busy = false
                    // An unknown barcode shows the nothing message and raises askPhoto for the
                    // second, photo step.
                    if (results.isEmpty()) {
                        info = nothing
                        askPhoto = true
                    } else {
                        info = null
                    }
                }
            }
            .addOnFailureListener { info = it.shortMessage() }
    }

    /** Ouvre la fiche d'un set, puis la rafraîchit si la vérification en arrière-plan le demande. */
    fun openSet(setNum: String) {
        // ensureSet runs on IO before navigating so the detail screen has the set to show. Its
        // boolean result then asks for a refresh once the screen is open.
        scope.launch {
            val fresh = withContext(Dispatchers.IO) { vm.ensureSet(setNum) }
            nav.navigate(Routes.set(setNum))
            if (fresh) vm.refreshSet(setNum)
        }
    }

    // The mode is stored before the camera leaves the app, so the saved value tells the callback
    // to treat the photo as a built set.
    fun startBuilt() {
        mode = FindMode.BUILT
        photoLauncher.launch(photoUri!!)
    }

    // Un numéro (chiffres et tirets) cherche l'exemplaire possédé ; sinon recherche par nom
    // dans la collection. À défaut, recherche au catalogue.
    fun runSearch() {
        val q = query.trim()
        // The busy check matters for the keyboard Search action, which, unlike the button, is not
        // disabled while busy.
        if (q.isEmpty() || busy) return
        mode = null
        scope.launch {
            busy = true
            info = null
            results = emptyList()
            val l = lib
            val list = ArrayList<Found>()
            // A query is numeric only if it has digits and nothing but digits and hyphens.
            // "75192-1" qualifies, "---" does not (no digit), and "75 192" does not (inner space).
            val isNumber = q.all { it.isDigit() || it == '-' } && q.any { it.isDigit() }
            if (isNumber) {
                // A numeric query adds a result only when the normalized, canonical number is
                // owned, so unowned numbers fall through to the catalogue.
                val n = canonical(CatalogRepository.normalizeSetNum(q))
                if (l?.copiesBySet?.containsKey(n) == true) {
                    list.add(known(n))
                }
            } else {
                // The name match is case-insensitive and covers owned sets only, capped at ten in
                // key order.
                l?.copiesBySet?.keys
                    ?.filter { l.sets[it]?.name?.contains(q, ignoreCase = true) == true }
                    ?.take(10)
                    ?.forEach { list.add(known(it)) }
            }
            // The catalogue is searched only when the owned sets gave nothing, and that search is
            // also capped at ten.
            if (list.isEmpty()) {
                list.addAll(
                    withContext(Dispatchers.IO) { vm.searchCatalog(q) }
                        .take(10)
                        .map { Found(it.setNum, it.name, it.imgUrl) }
                )
            }
            // A numeric query that matched nothing anywhere still yields one entry for the
            // normalized number, so the user can open it directly.
            if (list.isEmpty() && isNumber) {
                list.add(known(CatalogRepository.normalizeSetNum(q)))
            }
            results = list.distinctBy { it.setNum }
            busy = false
            info = if (results.isEmpty()) nothing else null
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {

        Text(stringResource(R.string.find_section_scan_barcode), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.find_hint_barcode_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The barcode button exists only in builds where IS_OFFERS is true, and it is disabled
        // while a search or a view-model fetch is running.
        if (BuildConfig.IS_OFFERS) {
            Button(
                enabled = !busy && !vm.fetchBusy(),
                onClick = { scanBarcode() },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.find_btn_scan_barcode)) }
        }

        Text(stringResource(R.string.find_section_search), style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(stringResource(R.string.find_label_search_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { runSearch() })
        )
        // Enabled only with a non-blank query and no search in progress, which matches the guard
        // in runSearch.
        Button(
            onClick = { runSearch() },
            enabled = !busy && query.trim().isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (busy) ctx.getString(R.string.find_btn_in_progress) else ctx.getString(R.string.find_btn_search))
        }

        Text(stringResource(R.string.find_section_photo), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.find_hint_photo_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton(
            enabled = !busy,
            onClick = { startBuilt() },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.find_btn_photo_built)) }

        // While busy, the spinner row shows the current status, or a generic searching text when
        // info is null.
        if (busy) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(info ?: ctx.getString(R.string.find_status_searching))
            }
        }
        info?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Each card reads its copies from the library at the moment of composition, so the copies
        // line follows library updates without a new search.
        results.forEach { f ->
            val copies = lib?.copiesBySet?.get(f.setNum) ?: emptyList()
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SetImage(f.image, Modifier.size(60.dp))
                    Column(Modifier.weight(1f)) {
                        Text(f.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            buildString {
                                append("#${f.setNum}")
                                // The copies suffix is added only for owned sets, leaving
                                // catalogue-only results with just their number.
                                if (copies.isNotEmpty()) append(ctx.getString(R.string.find_fmt_set_copies, pieceLabel(copies)))
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    OutlinedButton(onClick = { openSet(f.setNum) }) { Text(stringResource(R.string.find_btn_open_detail)) }
                }
            }
        }

        // Leaves the screen by popping the back stack, without saving any state.
        OutlinedButton(onClick = { nav.popBackStack() }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.btn_back))
        }
    }
}
