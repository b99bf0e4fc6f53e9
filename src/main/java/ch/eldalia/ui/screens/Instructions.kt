/*
 * Shows buttons that open the building instructions for a set. One button always opens the LEGO
 * page through the URI handler. A second appears only when settings report a Brickset link, and it
 * opens a dialog listing Brickset instruction files. That list is fetched on the first press, on
 * the IO dispatcher, and kept in state remembered per set number, so reopening the dialog does not
 * fetch again. The dialog reads the same loading and list state to choose between a spinner, an
 * empty message and one link button per instruction.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.data.net.BsInstruction
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Page des notices LEGO pour le numéro de set, sans le suffixe de version (« -1 »). */
fun legoInstructionsUrl(setNum: String): String =
    "https://www.lego.com/fr-ch/service/building-instructions/${setNum.substringBefore('-')}"

/**
 * Lien(s) vers les notices de montage : le site LEGO systématiquement, et la
 * liste Brickset si le compte y est relié.
 */
@Composable
fun InstructionsLinks(vm: MainViewModel, setNum: String) {
    val uri = LocalUriHandler.current
    val st by vm.settings.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Null means nothing has been fetched yet; all three states are keyed on setNum, so switching
    // to another set clears the cached list and closes the dialog.
    var instr by remember(setNum) { mutableStateOf<List<BsInstruction>?>(null) }
    var showDialog by remember(setNum) { mutableStateOf(false) }
    var loading by remember(setNum) { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { uri.openUri(legoInstructionsUrl(setNum)) }) {
            Text(stringResource(R.string.instructions_lego))
        }
        if (st.hasBrickset) {
            TextButton(onClick = {
                showDialog = true
                if (instr == null && !loading) {
                    // Fetch only when nothing is cached and no fetch is running, so repeated
                    // presses neither start parallel requests nor refetch a list already loaded,
                    // even an empty one.
                    scope.launch {
                        loading = true
                        instr = withContext(Dispatchers.IO) {
                            // Any exception becomes an empty list, which stops the spinner and
                            // shows the none message instead of leaving the dialog loading.
                            runCatching { vm.c.brickset.instructions(setNum) }.getOrElse { emptyList() }
                        }
                        loading = false
                    }
                }
            }) { Text(stringResource(R.string.instructions_brickset)) }
        }
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.close)) } },
            title = { Text(stringResource(R.string.instructions_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    when {
                        loading || instr == null -> CircularProgressIndicator()
                        instr!!.isEmpty() -> Text(stringResource(R.string.instructions_none), style = MaterialTheme.typography.bodySmall)
                        else -> instr!!.forEach { bi ->
                            TextButton(onClick = { uri.openUri(bi.URL) }) {
                                // A blank description falls back to the text after the last slash
                                // of the URL, e.g. a URL ending in /notice.pdf is labelled
                                // notice.pdf.
                                Text(bi.description.ifBlank { bi.URL.substringAfterLast('/') })
                            }
                        }
                    }
                }
            },
        )
    }
}
