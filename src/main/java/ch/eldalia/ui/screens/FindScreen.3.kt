package ch.eldalia.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.clearIcon
import ch.eldalia.ui.theme.StatusColors
import kotlinx.coroutines.CoroutineScope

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
    toAddState: MutableState<Set<String>>,
) {
    // Reading through these delegates during composition makes the screen recompose when any of
    // the states change. query is a var because the text field writes it back.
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
            // Same search as the keyboard Search action. The button is disabled while the query is
            // blank or a search is running.
            ReliefButton(
                onClick = {
                    runSearch(scope, queryState, busyState, modeState, nothing, infoState, resultsState, libState, vm)
                },
                enabled = query.isNotBlank() && !busy,
            ) { Text("Chercher") }
        }
        ReliefButton(
            onClick = {
                scanClicked(
                    ctx, modeState, scope, pendingEanState, looking, nothing, busyState, resultsState,
                    infoState, vm, libState, askPhotoState,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Scanner un code-barres") }
        // Both photo buttons share one launcher and one target Uri. Only the mode they leave in
        // modeState and the extra warning state tell the two results apart.
        ReliefButton(
            onClick = { photoClicked(photoLauncher, photoUri, modeState) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Photographier mes sets") }
        OutlinedButton(
            onClick = { builtPhotoClicked(prefs, photoLauncher, photoUri, modeState, builtWarningState) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Photographier un modèle construit")
        }
        OutlinedButton(
            onClick = { nav.popBackStack() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Retour") }
        // Shown only while mode is BUILT.
        if (mode == FindMode.BUILT) {
            // The low alpha keeps the warning tint light enough for the text to stay readable.
            Card(colors = CardDefaults.cardColors(containerColor = StatusColors.Warning.copy(alpha = .15f))) {
                Text(
                    "Mode « modèle construit » activé : une seule photo, une seule construction.",
                    Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        info?.let { Text(it, color = StatusColors.Warning, style = MaterialTheme.typography.bodyMedium) }
        // Ramène chaque résultat à son numéro canonique, puis supprime les doublons.
        val shown = results.map { f ->
            val canon = canonicalSetNum(libState, f.setNum)
            // Swaps in the library entry for the canonical number but keeps the original match's
            // confidence. Because distinctBy keeps the first occurrence, when two results map to
            // the same canonical set, the earlier one's confidence is the one shown.
            if (canon != f.setNum) knownFound(libState, canon).copy(confidence = f.confidence) else f
        }.distinctBy { it.setNum }
        shown.forEach { found ->
            val copies = (lib?.copiesBySet?.get(found.setNum) ?: emptyList()).filter { !it.gone }
            // Owned and wishlisted are split from the same filtered list, so a set can be both
            // owned and on the wishlist.
            val owned = copies.filter { !it.wishlist }
            val wishlisted = copies.any { it.wishlist }
            // The whole card is clickable and opens that found set.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { openFound(found, scope, nav, vm) },
            ) {
                FoundCardContent(found, owned, wishlisted, vm, ctx, libState, scope, nav, toAddState)
            }
        }
    }
}
