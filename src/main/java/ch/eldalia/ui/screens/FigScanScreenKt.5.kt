package ch.eldalia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.ui.components.SetImage
import kotlin.math.min

// One scanned figure in the box list, with its checkbox, image, name, code,
// identify and remove controls.
@Composable
fun BoxRow(
    item: BoxItem,
    missing: Int,
    total: Int,
    onToggle: (Boolean) -> Unit,
    onIdentify: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = item.take,
                onCheckedChange = onToggle,
                // A figure already in another series can't be toggled here.
                enabled = item.otherSeries == null,
            )
            // Variant image, falling back to the scanned image.
            Box(
                Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White),
            ) {
                SetImage(item.variant?.imgUrl ?: item.lsImg, Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Uses the variant name, then the scanned name, then a generic label when both are
                // null.
                Text(
                    item.variant?.name ?: item.lsName
                        ?: stringResource(R.string.box_unknown_fig),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    if (item.otherSeries != null) {
                        stringResource(R.string.box_already_in, item.otherSeries)
                    } else if (item.take) {
                        // An unidentified figure is counted against the series total, an
                        // identified one only against its missing count. The amount shown never
                        // exceeds the scanned quantity: missing 2 and qty 5 shows 2, while missing
                        // 4 and qty 1 shows 1.
                        val needed = if (item.variant == null) total else missing
                        stringResource(R.string.box_to_bring, min(needed, item.qty))
                    } else {
                        stringResource(R.string.box_have_enough)
                    },
                    color = when {
                        item.otherSeries != null ->
                            MaterialTheme.colorScheme.onSurfaceVariant
                        item.take ->
                            MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.tertiary
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
                // The printed label is added after a middle dot only when present, so rows without
                // one show just the code.
                Text(
                    stringResource(R.string.box_code, item.scan.code) +
                        (item.scan.printed?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Identify is offered only when no variant is matched and the figure isn't held by
                // another series.
                if (item.variant == null && item.otherSeries == null) {
                    OutlinedButton(onClick = onIdentify) {
                        Icon(Icons.Default.Search, null,
                            Modifier.padding(end = 6.dp).size(18.dp))
                        Text(stringResource(R.string.box_identify))
                    }
                }
            }
            IconButton(onClick = onRemove) { Icon(Icons.Default.Close, null) }
        }
    }
}
