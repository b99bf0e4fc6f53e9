/*
 * Builds the parts of a dialog for assigning a variant to a scanned code: a body that lists
 * candidate variants and a cancel button. Both parts close the dialog by setting the shared
 * identify state to null. Picking a variant also records the pairing of code and variant through
 * the view model, then replaces the code in the item's cottage inside a coroutine on scanScope.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.SetImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the identify dialog: the body text and the list of matching variants.
@Composable
private fun identifyBodyContent(
    item: BoxItem,
    variants: List<SeriesVariantEntity>,
    vm: MainViewModel,
    scanScope: CoroutineScope,
    s: String,
    boxes: SnapshotStateList<BoxItem>,
    identify: MutableState<BoxItem?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            stringResource(R.string.scan_identify_body, item.scan.code),
            style = MaterialTheme.typography.bodySmall,
        )
        // An empty list shows only this notice, because the forEach below then draws no rows and
        // cancel is the only way out.
        if (variants.isEmpty()) {
            Text(
                stringResource(R.string.scan_no_variants),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        variants.forEach { v ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Clearing identify first closes the dialog on the same click, before the
                        // learning and replacement calls.
                        identify.value = null
                        // Apprendre ce code → variant.
                        vm.learnFigCode(item.scan.code, v)
                        // learnFigCode has already run when this coroutine starts, so the learned
                        // pairing stays even if the replacement below is skipped.
                        scanScope.launch {
                            // The cottage is looked up against the current boxes; with no key, the
                            // coroutine ends and nothing in the cottage changes.
                            val key = item.cottageKey(boxes) ?: return@launch
                            vm.replaceCodeInCottage(key, item.scan.code, v, s)
                        }
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 44 dp thumbnail, clipped to rounded corners and drawn on white.
                SetImage(
                    url = v.imgUrl,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White),
                )
                Spacer(Modifier.width(8.dp))
                Text(v.name, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun identifyCancelButton(identify: MutableState<BoxItem?>) {
    // Cancel only closes the dialog and neither learns the code nor replaces anything.
    TextButton(onClick = { identify.value = null }) {
        Text(stringResource(R.string.cancel))
    }
}
