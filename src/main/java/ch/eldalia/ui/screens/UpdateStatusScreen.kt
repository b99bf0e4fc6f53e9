/*
 * Collects job, service, settings and library state from the view model, builds an UpdateReport
 * from them and draws it as a scrolling stack of cards. The report is rebuilt inside a
 * LaunchedEffect whenever the update job, the price-age setting, the library or a local tick
 * counter changes. Until the first report exists, only a progress bar is shown. The private
 * helpers FreshRows, CountRow and ServiceLine draw the per-source rows that the cards share.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.repo.Freshness
import ch.eldalia.data.repo.UpdateReport
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.JobStatus
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.ServiceStatus
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.formatDate
import ch.eldalia.ui.formatDateTime
import ch.eldalia.ui.theme.StatusColors
import kotlin.math.ceil

/**
 * «État des mises à jour» — fraîcheur des données par source (BrickEconomy, BrickLink,
 * boutiques, méta-données), réglage de l'échéance et liste des sets périmés.
 */
@Composable
fun UpdateStatusScreen(vm: MainViewModel, nav: NavHostController) {
    val jobs by vm.jobs.collectAsStateWithLifecycle()
    val services by vm.services.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // With no UPDATE entry in the map, a default JobStatus() stands in, so the code below reads
    // lastRun and state without null checks.
    val job = jobs[JobKind.UPDATE] ?: JobStatus()
    // Null until the first compute finishes; remember keeps the last report across recompositions.
    var report by remember { mutableStateOf<UpdateReport?>(null) }
    // tick is used only as an effect key, and incrementing it after a per-set refresh forces the
    // report to be rebuilt.
    var tick by remember { mutableIntStateOf(0) }
    val lib by vm.library.collectAsStateWithLifecycle()
    // Any change to one of these keys restarts the effect, so a finished job, a new delay setting
    // or a library update each give a fresh report.
    LaunchedEffect(tick, job.lastRun, job.state, settings.priceMaxAgeDays, lib) {
        report = UpdateReport.compute(vm.c)
    }
    var showAll by remember { mutableStateOf(false) }

    ScreenScaffold(stringResource(R.string.update_title), onBack = { nav.popBackStack() }) { padding ->
        val r = report
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // return@Column leaves only the Column lambda, so while the report is null the
            // progress bar is the only content.
            if (r == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                return@Column
            }

            // En-tête — état global.
            SectionCard {
                Text(stringResource(R.string.update_sets, r.sets, r.owned, r.wished), style = MaterialTheme.typography.bodyMedium)
                // A daysToFresh of 0 is treated as everything fresh; otherwise the stale-set count
                // and the day count are shown in the warning colour.
                val allFresh = r.daysToFresh == 0
                Text(
                    if (allFresh) stringResource(R.string.update_all_fresh)
                    else stringResource(R.string.update_days_to_fresh, r.staleSets.size, r.daysToFresh),
                    color = if (allFresh) StatusColors.built else StatusColors.warning, fontWeight = FontWeight.SemiBold,
                )
                // A lastRun of 0 or less gets no line, which skips a meaningless timestamp.
                if (job.lastRun > 0) Text(stringResource(R.string.last_run, job.lastRun.formatDateTime()), style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.update_conditions), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Réglage de l'échéance — slider de minDays à 15 jours.
            SectionCard(stringResource(R.string.update_delay_title)) {
                // The local slider value is keyed on r.delayDays, so it resets when a new report
                // brings a different delay, and dragging changes only this local value.
                var slider by remember(r.delayDays) { mutableFloatStateOf(r.delayDays.toFloat()) }
                Text(stringResource(R.string.update_delay_value, slider.toInt()), fontWeight = FontWeight.SemiBold)
                // The slider is shown only when minDays is below 15, because the range minDays..15
                // would otherwise be a single point or inverted. steps = 15 - minDays - 1 gives
                // one stop per whole day; for minDays 7 that is 7 steps, or the positions 7 to 15.
                // The setting is saved only in onValueChangeFinished, truncated with toInt.
                // Because priceMaxAgeDays is an effect key, saving it rebuilds the report.
                if (r.minDays < 15) {
                    Slider(
                        value = slider,
                        onValueChange = { slider = it },
                        valueRange = r.minDays.toFloat()..15f,
                        steps = (15 - r.minDays - 1).coerceAtLeast(0),
                        onValueChangeFinished = {
                            val d = slider.toInt()
                            vm.updateSettings { s -> s.copy(priceMaxAgeDays = d) }
                        },
                    )
                    // The labels mark the two ends of the slider range, minDays on the left and 15
                    // on the right.
                    Row { Text(stringResource(R.string.update_days_short, r.minDays), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall); Text(stringResource(R.string.update_days_short, 15), style = MaterialTheme.typography.labelSmall) }
                }
                Text(stringResource(R.string.update_delay_min, r.minDays, r.beIndividual, 75), style = MaterialTheme.typography.bodySmall)
                // Warns when the stored setting is below the minimum the report computed.
                if (settings.priceMaxAgeDays < r.minDays) Text(
                    stringResource(R.string.update_delay_raised, settings.priceMaxAgeDays, r.minDays),
                    color = StatusColors.warning, style = MaterialTheme.typography.bodySmall,
                )
                Text(stringResource(R.string.update_delay_explain), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // BrickEconomy — fraîcheur, partage et quota.
            SectionCard("BrickEconomy") {
                // Without BrickEconomy configured, the card shows only the not-configured text.
                if (!r.hasBrickEconomy) {
                    Text(stringResource(R.string.update_not_configured), style = MaterialTheme.typography.bodySmall)
                } else {
                    FreshRows(r.be)
                    Text(stringResource(R.string.update_be_split, r.beViaCollection, r.beIndividual), style = MaterialTheme.typography.bodySmall)
                    // beSync is read directly from vm.c rather than collected like the flows
                    // above.
                    val be = vm.c.beSync
                    // There are three cases: sharing is on; this device is not the master, which
                    // names the master or shows "?" when the name is blank; or this device is the
                    // master with sharing off.
                    if (r.beShare) {
                        Text(
                            when {
                                // Pending sets are counted in batches of 74, rounded up and never
                                // below 1. For example, 150 pending gives ceil(2.03) = 3, and 10
                                // pending gives 1.
                                r.bePending > 0 -> stringResource(
                                    R.string.update_be_pending,
                                    r.bePending,
                                    ceil(r.bePending / 74.0).toInt().coerceAtLeast(1),
                                )
                                // Once nothing is left to send, the card shows the shared message;
                                // otherwise it shows the sent count.
                                be.toSend == 0 -> stringResource(R.string.update_be_shared)
                                else -> stringResource(R.string.be_sent_status, be.sentCount, 0)
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A collectionReadAt of 0 or less means the collection was never read. The
                        // size is clamped to 0 so a negative value never shows.
                        Text(
                            if (be.collectionReadAt > 0) stringResource(R.string.be_coll_read, be.collectionReadAt.formatDateTime(), be.collectionSize.coerceAtLeast(0))
                            else stringResource(R.string.be_coll_never),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A blank lastError shows nothing. The exact string "quota" gets its own
                        // message in the warning colour, and any other text is shown in the error
                        // colour.
                        be.lastError.takeIf { it.isNotBlank() }?.let { err ->
                            Text(
                                if (err == "quota") stringResource(R.string.be_error_quota) else stringResource(R.string.be_error_last, err),
                                color = if (err == "quota") StatusColors.warning else StatusColors.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else if (!vm.c.deviceSync.isMaster(settings)) {
                        Text(
                            stringResource(R.string.update_be_other_device, settings.masterName.ifBlank { "?" }),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(stringResource(R.string.update_be_not_shared), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // A negative beServerLeft leaves out the server headroom; otherwise it is
                    // appended after a space.
                    val headroom = if (r.beServerLeft >= 0) " " + stringResource(R.string.update_be_server_left, r.beServerLeft) else ""
                    Text(stringResource(R.string.update_be_quota, r.beAutoUsed, 75, 25) + headroom, style = MaterialTheme.typography.bodySmall)
                    // The services map may have no entry for this service; ServiceLine draws
                    // nothing for null.
                    ServiceLine(services[Service.BRICKECONOMY])
                }
            }

            // BrickLink.
            SectionCard(stringResource(R.string.update_bl_title)) {
                if (!r.hasBrickLink) {
                    Text(stringResource(R.string.update_not_configured), style = MaterialTheme.typography.bodySmall)
                } else {
                    FreshRows(r.bl)
                    ServiceLine(services[Service.BRICKLINK])
                    // Warns when BrickLink has sets to cover but none of them is fresh.
                    if (r.bl.fresh == 0 && r.bl.total > 0) Text(stringResource(R.string.update_bl_none), color = StatusColors.warning, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Boutiques.
            SectionCard(stringResource(R.string.update_shops_title)) {
                // The placeholder appears only when there are neither counted shops nor shop
                // errors.
                if (r.shops.total + r.shopErrors == 0) {
                    Text(stringResource(R.string.update_shops_none), style = MaterialTheme.typography.bodySmall)
                } else {
                    FreshRows(r.shops)
                    if (r.shopErrors > 0) CountRow(stringResource(R.string.update_shops_errors), r.shopErrors, StatusColors.error)
                    Text(stringResource(R.string.update_shops_explain), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Méta-données sets.
            SectionCard(stringResource(R.string.update_info_title)) {
                FreshRows(r.info)
                Text(stringResource(R.string.update_info_explain, 30), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Sets périmés — les 20 premiers, puis tous sur demande.
            if (r.staleSets.isNotEmpty()) {
                SectionCard(stringResource(R.string.update_stale_title, r.staleSets.size)) {
                    // Lists only the first 20 sets until showAll is set, and nothing on this
                    // screen sets it back to false.
                    val shown = if (showAll) r.staleSets else r.staleSets.take(20)
                    for (st in shown) {
                        // If the library is null or lacks the set, the number is shown with a
                        // trailing "-1" removed and no name, so "10305-1" becomes "10305".
                        val view = lib?.sets?.get(st.setNum)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${view?.shortNum ?: st.setNum.removeSuffix("-1")} ${view?.name ?: ""}",
                                    style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                // An oldest value of 0 means the set was never read.
                                val read = if (st.oldest == 0L) stringResource(R.string.update_never)
                                else stringResource(R.string.update_read_on, st.oldest.formatDate())
                                // A middle dot separates the read date from the wishlist tag.
                                val wish = if (st.wishlist) " \u00b7 " + stringResource(R.string.situation_wishlist) else ""
                                Text(read + wish, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            TextButton(onClick = { nav.navigate(Routes.set(st.setNum)) }) { Icon(Icons.AutoMirrored.Filled.OpenInNew, null) }
                            // Asks for a refresh of this one set, then bumps tick so the effect
                            // rebuilds the report. Whether the rebuild sees new data depends on
                            // what refreshSet has finished by then.
                            TextButton(onClick = { vm.refreshSet(st.setNum); tick++ }) { Icon(Icons.Default.Refresh, null) }
                        }
                    }
                    // The show-all button appears only while the list is collapsed and more than
                    // 20 sets are stale.
                    if (!showAll && r.staleSets.size > 20) {
                        TextButton(onClick = { showAll = true }) { Text(stringResource(R.string.update_show_all, r.staleSets.size)) }
                    }
                }
            }
        }
    }
}

/** Une segmentation Fraîches / Périmées / Jamais + sa barre. */
@Composable
private fun FreshRows(f: Freshness) {
    CountRow(stringResource(R.string.update_fresh), f.fresh, StatusColors.built)
    CountRow(stringResource(R.string.update_stale), f.stale, StatusColors.warning)
    CountRow(stringResource(R.string.update_never_read), f.never, StatusColors.neutral)
    // The bar shows fresh / total, for example 30 / 40 = 0.75. The total > 0 check avoids dividing
    // by zero, and with no total no bar is drawn.
    if (f.total > 0) LinearProgressIndicator(progress = { f.fresh.toFloat() / f.total }, Modifier.fillMaxWidth(), color = StatusColors.built)
}

/**
 * Draws a coloured Dot and an 8 dp gap, then the label filling the remaining width, then the count
 * at the right end.
 */
@Composable
private fun CountRow(label: String, n: Int, color: androidx.compose.ui.graphics.Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Dot(color); Spacer(Modifier.width(8.dp))
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text("$n", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Ligne d’erreur d’un service (si en erreur/avertissement). */
@Composable
private fun ServiceLine(st: ServiceStatus?) {
    // A missing status gives no health, and the function returns without drawing anything.
    val h = st?.health ?: return
    // Only ERROR and WARNING produce a line. A blank message is replaced by a generic error
    // string, and the colour follows the severity.
    if (h == Health.ERROR || h == Health.WARNING) Text(
        st.message.ifBlank { stringResource(R.string.nas_state_error) },
        color = if (h == Health.ERROR) StatusColors.error else StatusColors.warning, style = MaterialTheme.typography.bodySmall,
    )
}
