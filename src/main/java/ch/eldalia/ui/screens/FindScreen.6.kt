package ch.eldalia.ui.screens

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

// Find screen helpers: its action buttons, the photo and built-warning handlers, the barcode text,
// and accessors for its remembered state.
// Declared elsewhere and used here:
// private fun setMode(modeDelegate: MutableState<FindMode>, value: FindMode)
// private fun pendingEan(pendingEanDelegate: MutableState<String?>): String?
// private fun setToAdd(toAddDelegate: MutableState<Pair<String, Boolean>?>, value: Pair<String, Boolean>?)
// private fun setBuiltWarning(builtWarningDelegate: MutableState<Boolean>, value: Boolean)
// private fun setAskPhoto(askPhotoDelegate: MutableState<Boolean>, value: Boolean)
// private fun openSet(scope: CoroutineScope, nav: NavHostController, vm: MainViewModel, setNum: String)
// private fun startBuilt(photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri?, modeDelegate: MutableState<FindMode>)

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
    TextButton(onClick = { openSet(scope, nav, vm, found.setNum) }) { Text(stringResource(R.string.find_see)) }
    // The Boolean in the pair picks the list: false adds to owned, true adds to the wishlist.
    TextButton(onClick = { setToAdd(toAddP, found.setNum to false) }) {
        // The label switches to "add another" once at least one owned copy exists.
        Text(stringResource(if (owned.isEmpty()) R.string.find_add_owned else R.string.find_add_another))
    }
    // The wishlist button is hidden when the set is already wished.
    if (!wished) {
        TextButton(onClick = { setToAdd(toAddP, found.setNum to true) }) { Text(stringResource(R.string.find_add_wish)) }
    }
}

private fun dismissAskPhoto(askPhotoP: MutableState<Boolean>) {
    setAskPhoto(askPhotoP, false)
}

@Composable
private fun barcodeNotFoundText(pendingEanP: MutableState<String?>) {
    // A missing EAN is shown as empty text rather than "null".
    Text(stringResource(R.string.barcode_not_found_body, pendingEan(pendingEanP).orEmpty()))
}

@Composable
private fun photoButton(photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri?, askPhotoP: MutableState<Boolean>, modeP: MutableState<FindMode>) {
    // The dialog is closed and the mode set to BOX before launch, so both are already in place
    // when the camera result arrives.
    TextButton(onClick = {
        setAskPhoto(askPhotoP, false); setMode(modeP, FindMode.BOX)
        photoLauncher.launch(photoUri!!)
    }) { Text(stringResource(R.string.find_take_photo)) }
}

@Composable
private fun askPhotoButton(askPhotoP: MutableState<Boolean>) {
    TextButton(onClick = { setAskPhoto(askPhotoP, false) }) { Text(stringResource(R.string.btn_ok)) }
}

private fun dismissBuiltWarning(builtWarnP: MutableState<Boolean>) {
    setBuiltWarning(builtWarnP, false)
}

@Composable
private fun builtWarningConfirmButton(prefs: SharedPreferences, photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: Uri?, builtWarnP: MutableState<Boolean>, modeP: MutableState<FindMode>) {
    TextButton(onClick = {
        prefs.edit().putBoolean("built_warned", true).apply()
        setBuiltWarning(builtWarnP, false)
        startBuilt(photoLauncher, photoUri, modeP)
    }) { Text(stringResource(R.string.course_open_confirm)) }
}

@Composable
private fun builtWarningDismissButton(builtWarnP: MutableState<Boolean>) {
    TextButton(onClick = { setBuiltWarning(builtWarnP, false) }) { Text(stringResource(R.string.type_cancel)) }
}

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
    // Drops only a trailing "-1" from the set number, so "10497-1" shows as "10497" while
    // "10497-2" stays as it is.
    Text(stringResource(if (wishlist) R.string.find_add_wish else R.string.find_add_owned) + " · " + setNum.removeSuffix("-1"))
}
