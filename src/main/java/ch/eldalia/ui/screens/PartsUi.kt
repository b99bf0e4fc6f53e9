/*
 * Compose UI that shows a part as a row and lets the user add a part by hand. PartRow lays out a
 * thumbnail, the name, and a color and number line, then whatever trailing content the caller
 * passes. FreePartEntry keeps the typed number, the looked-up part, the chosen color and the
 * quantity in remembered state. A lookup fills in the found part, the picker dialog sets the
 * color, and the add button builds a FreePart from both and hands it to onAdd.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource

import ch.eldalia.R
import ch.eldalia.data.db.ColorEntity
import ch.eldalia.data.net.RbPart
import ch.eldalia.data.net.brickLinkId
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ColorDot
import ch.eldalia.ui.components.ColorPickerDialog
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.components.Stepper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A part row: thumbnail · name / color · number · optional trailing content. */
@Composable
fun PartRow(
    imgUrl: String?, name: String, colorName: String, rgb: String?, partNum: String,
    subtitle: String? = null, trailing: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        SetImage(imgUrl, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color.White))
        Spacer(Modifier.width(10.dp))
        // The weight of 1f lets this column take the leftover width, so the trailing content keeps
        // its natural size at the right end.
        Column(Modifier.weight(1f)) {
            Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot appears only when rgb is non-null. A subtitle is joined with the same
                // separator, so "Red", "3001" and "x2" give "Red · 3001 · x2", and without a
                // subtitle the line is just "Red · 3001".
                rgb?.let { ColorDot(it, 12.dp); Spacer(Modifier.width(4.dp)) }
                Text(
                    colorName + " · " + partNum + (subtitle?.let { " · $it" } ?: ""),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        trailing()
    }
}

/** Free add: a part number is resolved through Rebrickable (name + image); the color is picked
 *  from the synced color catalog. */
@Composable
fun FreePartEntry(vm: MainViewModel, onAdd: (FreePart) -> Unit) {
    val scope = rememberCoroutineScope()
    val colors by vm.colors.collectAsState()
    var number by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<RbPart?>(null) }
    var lookupError by remember { mutableStateOf<String?>(null) }
    var color by remember { mutableStateOf<ColorEntity?>(null) }
    var qty by remember { mutableIntStateOf(1) }
    var pickerOpen by remember { mutableStateOf(false) }
    // This is resolved during composition because stringResource can't be called inside the
    // coroutine that uses it below.
    val notFound = stringResource(R.string.part_not_found)

    // This runs once when the entry enters composition. A failure is swallowed so the form still
    // works, and the notice at the bottom covers a catalog that stays empty.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { runCatching { vm.c.catalog.ensureColors() } } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each edit trims the text and clears the previous result and error, so a part found
            // for an older number is never shown or added under the new one.
            OutlinedTextField(number, { number = it.trim(); found = null; lookupError = null },
                label = { Text(stringResource(R.string.part_number)) }, singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            OutlinedButton({
                lookupError = null
                scope.launch {
                    // The lookup runs off the main thread. A thrown error becomes a short message
                    // in lookupError and leaves found null.
                    found = withContext(Dispatchers.IO) {
                        runCatching { vm.c.rebrickable.findPart(number) }
                            .onFailure { lookupError = it.shortMessage() }.getOrNull()
                    }
                    // A null result with no exception means the number matched nothing, so the
                    // generic not-found message is shown.
                    if (found == null && lookupError == null) lookupError = notFound
                }
            }, enabled = number.isNotBlank()) { Text(stringResource(R.string.find)) }
        }
        found?.let {
            PartRow(
                imgUrl = it.imgUrl, name = it.name,
                colorName = color?.name ?: "—", rgb = color?.rgb, partNum = it.partNum,
                trailing = {},
            )
        }
        lookupError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ pickerOpen = true }) {
                color?.let { ColorDot(it.rgb); Spacer(Modifier.width(6.dp)) }
                Text(color?.name ?: stringResource(R.string.choose_color))
            }
            Spacer(Modifier.weight(1f))
            // The quantity is clamped so it never drops below 1.
            Stepper(qty, { qty = it.coerceAtLeast(1) })
        }
        ReliefButton({
            // Nothing happens without a color, and the button is also disabled in that case.
            color?.let { cc ->
                onAdd(FreePart(found?.partNum ?: number, cc.id, qty, found?.let { brickLinkId(it) } ?: number,
                    cc.blId, found?.name ?: number, cc.name, found?.imgUrl))
                // The color is kept after adding, so several parts of the same color can be
                // entered one after another.
                number = ""; found = null; qty = 1
            }
        }, Modifier.fillMaxWidth(), enabled = number.isNotBlank() && color != null) { Text(stringResource(R.string.add)) }
        // This notice shows while the synced color catalog is empty, because the picker then has
        // nothing to offer.
        if (colors.isEmpty()) Text(stringResource(R.string.colors_need_rebrickable), style = MaterialTheme.typography.bodySmall)
    }
    // The dialog sits outside the column. Picking a color sets it and closes the dialog, while
    // dismissing only closes it.
    if (pickerOpen) ColorPickerDialog(colors, { color = it; pickerOpen = false }, { pickerOpen = false })
}
