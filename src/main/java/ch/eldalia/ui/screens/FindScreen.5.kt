package ch.eldalia.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.ui.components.Pill
import ch.eldalia.ui.components.SetImage
import ch.eldalia.ui.label
import ch.eldalia.ui.theme.StatusColors
import kotlinx.coroutines.CoroutineScope

// Body of one search result card: picture, title, confidence pill, ownership line,
// series progress, link and action buttons.
@Composable
private fun FindResultCard(
    f: Found,
    owned: List<CopyEntity>,
    wished: Boolean,
    vm: MainViewModel,
    ctx: Context,
    library: State<Library?>,
    scope: CoroutineScope,
    nav: NavHostController,
    toAdd: MutableState<Boolean>,
) {
    Card {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            SetImage(f.img, Modifier.size(72.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Numéro du set (sans le suffixe « -1 ») suivi de son nom.
                Text(
                    "${f.setNum.removeSuffix("-1")} ${f.name}",
                    style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                    fontWeight = FontWeight.SemiBold,
                )
                // Results without a confidence get no pill at all.
                f.confidence?.let { conf ->
                    val pct = (conf * 100).toInt()
                    // Thresholds are inclusive. 0.70 is high and 0.40 to 0.69 is mid. The
                    // percentage is truncated, so 0.709 shows 70%.
                    val (lblRes, color) = when {
                        conf >= 0.70 -> R.string.find_conf_high to StatusColors.built
                        conf >= 0.40 -> R.string.find_conf_mid to StatusColors.warning
                        else -> R.string.find_conf_low to StatusColors.error
                    }
                    Pill(stringResource(R.string.find_confidence, pct, stringResource(lblRes)), color)
                }
                // Ownership wins over the wishlist, so an owned set that is also wished shows only
                // the owned line.
                if (owned.isNotEmpty()) {
                    // buildStatus holds an enum name as text. An unknown name makes valueOf throw,
                    // so the raw text is shown instead of failing the card.
                    val parts = owned.groupBy { it.buildStatus }.map { (statusName, items) ->
                        val label = runCatching { BuildStatus.valueOf(statusName).label(ctx) }
                            .getOrDefault(statusName)
                        // The count is added only for repeated statuses, e.g. two built copies and
                        // one other give "Built ×2, <other>".
                        if (items.size > 1) "$label ×${items.size}" else label
                    }
                    Text(stringResource(R.string.find_owned, owned.size, parts.joinToString()),
                        style = MaterialTheme.typography.bodySmall, color = StatusColors.built,
                        fontWeight = FontWeight.SemiBold)
                } else if (wished) {
                    Text(stringResource(R.string.find_wished),
                        style = MaterialTheme.typography.bodySmall, color = StatusColors.warning)
                } else {
                    Text(stringResource(R.string.find_not_owned),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Progression dans la série : variantes possédées sur le nombre de
                // variantes de la série (compte du set, sinon variantes connues).
                val knownVariants = library.value?.variantsBySeries?.get(f.setNum).orEmpty().filter { !it.deleted }
                // The progress line is hidden when the series has no non-deleted variants, even if
                // variantCount is set.
                if (knownVariants.isNotEmpty()) {
                    // Counts distinct non-blank variants, so two copies of one variant count once
                    // and copies with no variant are not counted.
                    val built = owned.filter { it.variant.isNotBlank() }.map { it.variant }.toSet().size
                    // The set's declared variantCount takes precedence, and non-deleted known
                    // variants are the fallback total.
                    val total = library.value?.sets?.get(f.setNum)?.variantCount ?: knownVariants.size
                    Text(stringResource(R.string.find_series_progress, built, total),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = if (built >= total) StatusColors.built else StatusColors.warning)
                }
                LegoComLink(vm, f.setNum)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    findActions(scope, vm, nav, f, wished, toAdd, owned)
                }
            }
            // The mascot appears only for sets with at least one copy.
            if (owned.isNotEmpty()) Brix(BrixPose.SURPRISE, size = 48.dp)
        }
    }
}
