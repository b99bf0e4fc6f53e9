package ch.eldalia.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ch.eldalia.R
import ch.eldalia.ui.MainViewModel

// Repeat of FindScreen.kt's RemoveWishDialog (kept there); addButton and clearButton moved into
// FindScreen.kt.
@Composable
fun RemoveWishDialog(vm: MainViewModel, setNum: String, onDone: () -> Unit) {
    // The "-1" suffix is removed only for display; removal still uses the full set number.
    val num = setNum.removeSuffix("-1")
    AlertDialog(
        onDismissRequest = onDone,
        title = { dialogTitle() },
        text = { Text(stringResource(R.string.remove_wish_body, num)) },
        confirmButton = {
            TextButton(onClick = remember(vm, setNum, onDone) { {
                vm.removeFromWishlist(setNum); onDone()
            } }) { confirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDone) { cancelLabel() } }
    )
}
