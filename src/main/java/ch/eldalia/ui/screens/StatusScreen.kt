/*
 * Shows the status screen: one card per background job (update, Rebrickable, devices), coverage
 * figures for the owned sets, a list of sets flagged with an unknown number, and one row per
 * connection service. All data comes from the view model's flows, collected with lifecycle
 * awareness, and every button calls back into the view model. The local `fixing` state links the
 * unknown-number list to the dialog at the bottom. Choosing a set stores its number there, which
 * opens ChangeNumberDialog, and both dismiss and confirm reset it to null.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.model.Field
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.JobState
import ch.eldalia.data.status.JobStatus
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.ServiceStatus
import ch.eldalia.data.status.StatusRules
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import ch.eldalia.ui.components.ScreenScaffold
import ch.eldalia.ui.components.SectionCard
import ch.eldalia.ui.components.ReliefButton
import ch.eldalia.ui.label
import ch.eldalia.ui.formatDateTime
import ch.eldalia.ui.theme.StatusColors
import ch.eldalia.util.testMark

/** Menu Statut : jobs, couverture, connexions + diagnostic. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StatusScreen(vm: MainViewModel, nav: NavHostController) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val services by vm.services.collectAsStateWithLifecycle()
    val jobs by vm.jobs.collectAsStateWithLifecycle()
    val lib by vm.library.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Null means no dialog is open. A non-null value is the full set number being corrected, and
    // the dialog at the end of the screen reads it.
    var fixing by remember { mutableStateOf<String?>(null) }   // set en correction du numéro

    ScreenScaffold(title = stringResource(R.string.status_title), onBack = { nav.popBackStack() }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // ---- Jobs : statut + progression + erreurs, actions contextuelles
            val uj = jobs[JobKind.UPDATE] ?: JobStatus()
            // The whole update card is clickable and opens the same route as the details button
            // below.
            JobCard(JobKind.UPDATE, uj, onClick = { nav.navigate("update_status") }) {
                // The jobs map is read again inside the actions lambda, and a missing entry falls
                // back to a default JobStatus.
                val s = jobs[JobKind.UPDATE] ?: JobStatus()
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // RUNNING offers pause and stop, and PAUSED offers resume plus a stop labelled
                    // as a reset. Every other state (IDLE, ERROR, STOPPED) offers start, which
                    // also goes through resumeUpdate.
                    when (s.state) {
                        JobState.RUNNING -> {
                            OutlinedButton(onClick = { vm.pauseUpdate() }) { Text(stringResource(R.string.action_pause)) }
                            OutlinedButton(onClick = { vm.stopUpdate() }) { Text(stringResource(R.string.action_stop)) }
                        }
                        JobState.PAUSED -> {
                            ReliefButton(onClick = { vm.resumeUpdate() }) {
                                Text(stringResource(R.string.action_resume))
                            }
                            OutlinedButton(onClick = { vm.stopUpdate() }) { Text(stringResource(R.string.action_stop_reset)) }
                        }
                        else -> ReliefButton(onClick = { vm.resumeUpdate() }) {
                            Text(stringResource(R.string.action_start))
                        }
                    }
                }
                // Quota BrickEconomy restant.
                if (settings.hasBrickEconomy) {
                    // The remaining quota is clamped at zero, so a counter that went negative is
                    // shown as 0.
                    Text(stringResource(R.string.be_quota_left, vm.brickEconomyRemaining().coerceAtLeast(0)),
                        style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = { nav.navigate("update_status") }) { Text(stringResource(R.string.action_details)) }
            }
            val rj = jobs[JobKind.REBRICKABLE] ?: JobStatus()
            JobCard(JobKind.REBRICKABLE, rj) {
                // Resync is enabled only when a Rebrickable user is configured, this device is
                // master according to deviceSync, and the job is not already running. This keeps
                // the UI from starting a second run.
                val rebrickableEnabled = settings.hasRebrickableUser &&
                    vm.c.deviceSync.isMaster(settings) &&
                    jobs[JobKind.REBRICKABLE]?.state != JobState.RUNNING
                ReliefButton(onClick = { vm.syncRebrickable() }, enabled = rebrickableEnabled) {
                    Text(stringResource(R.string.action_resync))
                }
            }
            val dj = jobs[JobKind.DEVICES] ?: JobStatus()
            JobCard(JobKind.DEVICES, dj) {
                // Device sync is enabled only when it is configured and not already running.
                val devicesEnabled = settings.hasDeviceSync &&
                    jobs[JobKind.DEVICES]?.state != JobState.RUNNING
                ReliefButton(onClick = { vm.syncDevices() }, enabled = devicesEnabled, modifier = androidx.compose.ui.Modifier.testMark("synchro_appareils")) {
                    Text(stringResource(R.string.action_sync_devices))
                }
            }

            // ---- Couverture
            lib?.let { library ->
                val sets = library.copiesBySet.keys.mapNotNull { library.sets[it] }
                    .filter { !it.setNum.startsWith("MOC-", ignoreCase = true) }
                // The current time is read once, so every set is compared against the same
                // instant.
                val now = System.currentTimeMillis()
                // A set counts as having catalog info once lastCatalogFetch is positive. A null
                // catalog is treated as 0, meaning never fetched.
                val withCatalog = sets.count { (it.catalog?.lastCatalogFetch ?: 0L) > 0L }
                val withPrice = sets.count {
                    val fetched = it.catalog?.lastPriceFetch ?: 0L
                    // A price counts as fresh when it was fetched less than priceMaxAgeDays + 1
                    // days ago, computed in Long milliseconds. For example, 7 days gives 8 ×
                    // 86,400,000 = 691,200,000 ms. A null catalog gives fetched = 0, so that set
                    // is never counted.
                    now - fetched < (settings.priceMaxAgeDays + 1L) * 24L * 3600L * 1000L
                }
                SectionCard(stringResource(R.string.coverage_title)) {
                    // Both rows share the same denominator: owned sets found in library.sets,
                    // excluding numbers that start with "MOC-" in any case.
                    CoverageRow(stringResource(R.string.coverage_info), withCatalog, sets.size)
                    CoverageRow(stringResource(R.string.coverage_prices), withPrice, sets.size)
                }

                // Sorting by setNum keeps the list in a stable order across recompositions.
                val unknown = sets.filter { it.unknownNumber }.sortedBy { it.setNum }
                if (unknown.isNotEmpty()) {
                    SectionCard(stringResource(R.string.unknown_numbers_title, unknown.size)) {
                        Text(stringResource(R.string.unknown_number_explain), style = MaterialTheme.typography.bodySmall)
                        unknown.forEach { s ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(s.shortNum, style = MaterialTheme.typography.bodyLarge)
                                    // The name line is drawn only when the NAME field has a value,
                                    // and it is cut to a single line with an ellipsis.
                                    s.fields[Field.NAME]?.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                }
                                TextButton(onClick = { nav.navigate(Routes.set(s.setNum)) }) { Text(stringResource(R.string.action_view)) }
                                // The full setNum is stored, not shortNum, so changeSetNumber
                                // later receives the library key unchanged.
                                TextButton(onClick = { fixing = s.setNum }) { Text(stringResource(R.string.change_number_title)) }
                            }
                        }
                    }
                }
            }

            // ---- Connexions
            SectionCard(stringResource(R.string.connections_title)) {
                // Every Service entry gets a row even when the services map has no status for it.
                // A divider separates rows but never appears before the first one.
                Service.entries.forEachIndexed { idx, svc ->
                    if (idx > 0) HorizontalDivider()
                    val st = services[svc] ?: ServiceStatus()
                    ServiceRow(svc, st) { vm.testConnection(svc) }
                }
                Spacer(Modifier.height(4.dp))
                OutlinedButton(onClick = { vm.testAll() }) { Text(stringResource(R.string.diagnostic_all)) }
            }
        }
    }

    // The dialog is prefilled without a trailing "-1", so "10294-1" shows as "10294". Confirm
    // clears `fixing` first and then passes the original setNum and the edited value to
    // changeSetNumber.
    fixing?.let { setNum ->
        ChangeNumberDialog(current = setNum.removeSuffix("-1"), onDismiss = { fixing = null },
            onConfirm = { newNum -> fixing = null; vm.changeSetNumber(setNum, newNum) })
    }
}

/**
 * Une carte de job : pastille de statut (Construit = succès, Scellé =
 * en cours), statut, progression (remplie = fait, vide = reste), étape, erreur, puis
 * les actions propres au job.
 */
@Composable
private fun JobCard(kind: JobKind, job: JobStatus, onClick: (() -> Unit)? = null, actions: @Composable () -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The when covers all five JobState values. An idle job is colored as built only if it has
    // succeeded before (lastSuccess > 0); otherwise it stays neutral.
    val dot = when (job.state) {
        JobState.RUNNING -> StatusColors.sealed
        JobState.PAUSED -> StatusColors.warning
        JobState.IDLE -> if (job.lastSuccess > 0) StatusColors.built else StatusColors.neutral
        JobState.ERROR -> StatusColors.error
        JobState.STOPPED -> StatusColors.neutral
    }
    // The card becomes clickable only when onClick is given; otherwise a plain Modifier is used.
    SectionCard(kind.label(ctx), modifier = onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Dot(dot); Spacer(Modifier.width(8.dp))
            Text(job.label(ctx), style = MaterialTheme.typography.bodyLarge)
        }
        // The step and progress block appears while running, or while paused with a known total. A
        // paused job without a total shows no progress at all.
        if (job.state == JobState.RUNNING || (job.state == JobState.PAUSED && job.total > 0)) {
            if (job.step.isNotBlank()) Text(job.step, style = MaterialTheme.typography.bodySmall)
            if (job.total > 0) {
                // Progress is the integer percent scaled to 0–1, so percent 45 becomes 0.45.
                LinearProgressIndicator(progress = { job.percent / 100f }, modifier = Modifier.fillMaxWidth())
                Text(stringResource(R.string.progress_counts, job.done, job.total, job.percent),
                    style = MaterialTheme.typography.labelMedium)
            } else if (job.state == JobState.RUNNING) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())   // indéterminé
            }
        }
        // The message uses the error color only in ERROR state.
        if (job.message.isNotBlank())
            Text(job.message, color = if (job.state == JobState.ERROR) StatusColors.error
                else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The last run time is hidden in IDLE state, where the dot color already reflects past
        // success.
        if (job.lastRun > 0 && job.state != JobState.IDLE)
            Text(stringResource(R.string.last_run, job.lastRun.formatDateTime()), style = MaterialTheme.typography.labelSmall)
        // The job-specific actions always come last, under the status lines.
        actions()
    }
}

/**
 * Une ligne de connexion : pastille couleur + libellé + détail + dernier succès.
 * La pastille reflète l’état à afficher selon StatusRules ; le libellé de santé,
 * le message, la couleur du détail et `lastOk` restent ceux du test réel.
 */
@Composable
private fun ServiceRow(service: Service, st: ServiceStatus, onTest: () -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Pastille : état à afficher selon StatusRules, pas forcément le test réel.
        val shownHealth = StatusRules.shown(service, st.health)
        // The test tag combines the service name with the displayed health, not the tested health.
        Dot(healthColor(shownHealth), Modifier.testMark("pastille_${service.name}_${shownHealth.name}"))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(service.label(ctx), style = MaterialTheme.typography.bodyLarge)
            // The detail text uses the real tested health, joined to a non-blank message with " ·
            // ", for example "label · message".
            val detail = st.health.label(ctx) + (if (st.message.isNotBlank()) " · ${st.message}" else "")
            Text(detail, color = if (st.health == Health.ERROR) StatusColors.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // For an unconfigured service, both the last success time and the test button are
            // hidden.
            if (st.lastOk > 0 && st.health != Health.NOT_CONFIGURED)
                Text(stringResource(R.string.last_ok, st.lastOk.formatDateTime()), style = MaterialTheme.typography.labelSmall)
        }
        if (st.health != Health.NOT_CONFIGURED)
            TextButton(onClick = onTest) { Text(stringResource(R.string.action_test)) }
    }
}

/**
 * Draws one coverage line with counts and a percentage bar. The percentage uses integer division,
 * so 2 of 3 gives 66. A total of 0 gives 0 instead of dividing by zero.
 */
@Composable
private fun CoverageRow(label: String, done: Int, total: Int) {
    val pct = if (total == 0) 0 else done * 100 / total
    Column {
        Row(Modifier.fillMaxWidth()) {
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.progress_counts, done, total, pct), style = MaterialTheme.typography.labelMedium)
        }
        LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Maps a health value to its dot color: OK is built, WARNING and ERROR have their own colors, and
 * any other value, including NOT_CONFIGURED, is neutral.
 */
fun healthColor(h: Health) = when (h) {
    Health.OK -> StatusColors.built
    Health.WARNING -> StatusColors.warning
    Health.ERROR -> StatusColors.error
    else -> StatusColors.neutral
}

/**
 * Draws a 12 dp filled circle. The caller's modifier is applied before size, clip and background.
 */
@Composable
fun Dot(color: Color, modifier: Modifier = Modifier) =
    Box(modifier.size(12.dp).clip(CircleShape).background(color))

/** Dialogue de remplacement du numéro de set. */
@Composable
fun ChangeNumberDialog(current: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The field value is seeded from current once, when the dialog first enters composition.
    var value by remember { mutableStateOf(current) }
    // Replace is enabled only when the value is non-blank and differs from the prefilled number,
    // so confirming never sends an empty or unchanged number.
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = value.isNotBlank() && value != current,
                onClick = { onConfirm(value) }) { Text(stringResource(R.string.replace)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.change_number_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.change_number_explain), style = MaterialTheme.typography.bodySmall)
                // Each edit is trimmed, so leading and trailing spaces never stay in the value,
                // and the blank check reduces to an empty check.
                OutlinedTextField(value = value, onValueChange = { value = it.trim() },
                    label = { Text(stringResource(R.string.field_set_num)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text), singleLine = true)
            }
        })
}
