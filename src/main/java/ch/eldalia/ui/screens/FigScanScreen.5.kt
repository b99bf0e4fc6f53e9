package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.SeriesRepository
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.theme.StatusColors
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

@Composable
private fun scanStatusContent(
    toTake: List<BoxItem>,
    boxes: SnapshotStateList<BoxItem>,
    total: Int?,
    afterPurchase: Set<*>,
    unknownTaken: Int,
    seriesComplete: Boolean,
    variants: List<*>,
    factories: Set<*>,
    ctx: Context,
    notACode: String,
    scope: CoroutineScope,
    info: MutableState<String?>,
    series: MutableState<Series?>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    notice: MutableState<String?>,
    pendingScan: MutableState<String?>,
    pendingLs: MutableState<Ls?>,
    lsMatch: MutableState<LsMatch?>,
    lsAwaiting: MutableState<Ls?>,
) {
    // A box that is both owned and a duplicate counts only as a duplicate, so the two counts never
    // overlap.
    Text(
        stringResource(R.string.scan_summary, toTake.size, boxes.count { it.duplicate },
            boxes.count { it.ownership == SeriesRepository.BoxOwnership.OWNED && !it.duplicate }),
        style = MaterialTheme.typography.bodyMedium
    )
    // The progress is clamped with min so it never reads past the total: 12 boxes after purchase
    // with a total of 10 shows 10 of 10. The unknown count is appended only when it is above zero.
    Text(
        (if (total != null) stringResource(R.string.scan_progress_of, min(afterPurchase.size, total), total)
        else stringResource(R.string.scan_progress, afterPurchase.size)) +
                (if (unknownTaken > 0) " " + stringResource(R.string.scan_progress_unknown, unknownTaken) else ""),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium
    )
    if (seriesComplete) Text(stringResource(R.string.scan_series_complete),
        color = StatusColors.warning, style = MaterialTheme.typography.bodySmall)
    // Se non trovo varianti mostro un avviso.
    if (variants.isEmpty()) Text(stringResource(R.string.scan_no_variants), style = MaterialTheme.typography.bodySmall)
    // Shown only when the boxes span more than one factory.
    if (factories.size > 1) Text(stringResource(R.string.scan_mixed_factories),
        color = StatusColors.warning, style = MaterialTheme.typography.bodySmall)
    // The click lambda is rebuilt only when ctx changes, so it keeps the other arguments from the
    // composition where it was created.
    ReliefButton(
        remember(ctx) { { scan(ctx, notACode, scope, info, boxes, series, vm, library, autoFound, notice, pendingScan, pendingLs, lsMatch, lsAwaiting) } },
        Modifier.fillMaxWidth().height(56.dp)
    ) {
        Icon(Icons.Filled.QrCodeScanner, null); Spacer(Modifier.width(8.dp))
        // The label switches once the first box has been scanned.
        Text(stringResource(if (boxes.isEmpty()) R.string.scan_first else R.string.scan_next))
    }
    // The info text is shown in the error colour and the notice in primary. Each is hidden while
    // its value is null.
    info.value?.let { Text(it, color = StatusColors.error, style = MaterialTheme.typography.bodySmall) }
    notice.value?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Stable key for a list entry: the box id. */
private fun boxKey(b: BoxItem): Any = b.id

@Composable
private fun LazyItemScope.addSectionItem(
    vm: MainViewModel, s: String, toTake: List<BoxItem>, boxes: SnapshotStateList<BoxItem>,
    status: MutableState<String>, ctx: Context,
    fillUnassigned: MutableState<Boolean>,
) {
    SectionCard(stringResource(R.string.scan_add_title)) {
        addSectionBody(vm, s, toTake, boxes, status, ctx, fillUnassigned)
    }
}
