/*
 * Holds the add step of the find screen: addButton saves copies through the view model, stores a
 * scanned barcode in barcode mode, sets askRemoveWish when an owned copy is added for a wished
 * set, and clears toAdd; clearButton only clears toAdd; RemoveWishDialog removes a set from the
 * wishlist on confirm.
 */
package ch.eldalia.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel

// Adds the chosen set to the collection (or wishlist); if an owned copy is added for a set
// that is still wished, asks whether to remove it from the wishlist.
@Composable
internal fun addButton(
    vm: MainViewModel, setNum: String, wishlist: Boolean,
    count: MutableIntState, status: MutableState<BuildStatus>,
    kind: MutableState<ItemKind>, lib: State<Library?>, addedMsg: String,
    mode: MutableState<FindMode>, pendingEan: MutableState<String?>,
    askRemoveWish: MutableState<String?>, info: MutableState<String>,
    toAdd: MutableState<Pair<String, Boolean>?>
) {
    // The lambda reads every holder's value at click time, so the remembered lambda still sees the
    // current count, status and kind.
    TextButton(onClick = remember(vm, setNum, wishlist, count, status, kind, lib, addedMsg) { {
        // A wishlist entry is always one SEALED copy, ignoring the counter and status picker.
        vm.addCopies(
            setNum = setNum,
            quantity = if (wishlist) 1 else count.intValue,
            buildStatus = if (wishlist) BuildStatus.SEALED else status.value,
            wishlist = wishlist,
            kind = kind.value
        )
        if (mode.value == FindMode.BARCODE) pendingEan.value?.let { vm.rememberBarcode(setNum, it) }
        // A missing library or an unknown set gives an empty list, so no prompt is raised.
        val wishedNow = lib.value?.copiesBySet?.get(setNum).orEmpty().any { it.wishlist }
        if (!wishlist && wishedNow) askRemoveWish.value = setNum
        info.value = addedMsg
        toAdd.value = null
    } }) { addLabel() }
}

@Composable
internal fun clearButton(toAdd: MutableState<Pair<String, Boolean>?>) {
    TextButton(onClick = remember { { toAdd.value = null } }) { clearLabel() }
}

@Composable
fun RemoveWishDialog(vm: MainViewModel, setNum: String, onDone: () -> Unit) {
    // For example, "6000-1" is shown as "6000"; a number without that suffix is shown as it is.
    val num = setNum.removeSuffix("-1")
    AlertDialog(
        onDismissRequest = onDone,
        title = { dialogTitle() },
        text = { Text(stringResource(R.string.remove_wish_body, num)) },
        confirmButton = {
            TextButton(onClick = remember(vm, setNum, onDone) { {
                // Removes first, then closes the dialog through onDone.
                vm.removeFromWishlist(setNum); onDone()
            } }) { confirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDone) { cancelLabel() } }
    )
}
