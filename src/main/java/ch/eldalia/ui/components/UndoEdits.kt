package ch.eldalia.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Petit bouton « annuler » générique : compare l'état courant au snapshot initial fourni par
 * [MainViewModel.editInitial] et, au clic, demande à [MainViewModel.undoEdits] de restaurer l'état
 * initial (avec l'état courant pour refaire).
 *
 * - [key] : identifie le flux d'édition ; suffixé par l'id de l'entrée de navigation courante
 * - [trigger] : changer-le pour relire l'état courant
 * - [load] : lecture de l'état courant — appelée hors du thread principal ; une erreur donne null
 * - [restore] : réinjecte un état
 */
@Composable
fun <T> UndoEditsButton(
    vm: MainViewModel,
    key: String,
    trigger: Any?,
    load: suspend () -> T,
    restore: suspend (T) -> Unit,
) {
    // Suffixe la clé par l'id de l'entrée de la pile de navigation, pour que des écrans qui
    // partagent la même clé ne partagent pas le même snapshot initial.
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry
    // Without a NavBackStackEntry owner the suffix is empty, so screens outside navigation that
    // pass the same key get the same full key.
    val entryId = entry?.id.orEmpty()
    val fullKey = "$key@$entryId"

    val current = remember(fullKey) { mutableStateOf<T?>(null) }
    LaunchedEffect(fullKey, trigger) {
        // A failed load stores null, which disables the button until a later trigger or key change
        // loads successfully.
        val loaded = withContext(Dispatchers.IO) { runCatching { load() }.getOrNull() }
        current.value = loaded
    }
    val initial = vm.editInitial(fullKey, current.value)
    // Both sides must be loaded. The comparison uses T's equals, so T needs value equality for the
    // button to track real edits.
    val changed = initial != null && current.value != null && current.value != initial
    IconButton(
        onClick = {
            val init = initial
            val cur = current.value
            if (init != null && cur != null) {
                // Both values are captured at click time. Undo restores the snapshot, and redo
                // restores the state shown when clicked.
                vm.undoEdits({ restore(init) }, { restore(cur) })
            }
        },
        enabled = changed,
    ) { Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource(R.string.undo_edits)) }
}
