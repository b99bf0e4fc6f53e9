package ch.eldalia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.JobState
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.util.UpdateRules
import ch.eldalia.work.UpdateNotifier



/**
 * quiet stays true while any key still holds it; hold(key, false) releases only that key. shownFor
 * returns "" until markShown runs.
 */
object UpdateNews { val requested = mutableStateOf(false); private val quietHolders = mutableStateMapOf<String, Boolean>(); val quiet: Boolean get() = quietHolders.isNotEmpty(); fun hold(key: String, on: Boolean) { if (on) quietHolders[key] = true else quietHolders.remove(key) }; private fun prefs(c: Context) = c.getSharedPreferences("app_update", Context.MODE_PRIVATE); fun shownFor(c: Context) = prefs(c).getString("window_for", "") ?: ""; fun markShown(c: Context, lot: String) = prefs(c).edit().putString("window_for", lot).apply() }

/**
 * Retient la fenêtre de news pendant qu'il est monté (p. ex. depuis un écran déjà occupé
 * par un chargement) : la fenêtre n'apparaît qu'une fois l'écran redevenu libre.
 */
@Composable
fun QuietWhile(key: String, active: Boolean = true) {
    DisposableEffect(key, active) {
        UpdateNews.hold(key, active)
        // Releasing on dispose keeps an unmounted screen from holding the window forever. A change
        // of `active` also passes through here before holding again.
        onDispose { UpdateNews.hold(key, false) }
    }
}

/** Montée dans le contenu de l'app : ouvre (si besoin) la fenêtre « maj » quand la
 *  notification l'a réclamée ou qu'un nouveau lot a été trouvé. */
@Composable
fun UpdateNewsHost(vm: MainViewModel) {
    val ctx = LocalContext.current
    val ui by vm.updateUi.collectAsStateWithLifecycle()
    val jobs by vm.jobs.collectAsStateWithLifecycle()
    val requested by UpdateNews.requested
    var open by remember { mutableStateOf(false) }

    // Une synchro des appareils en cours retient aussi la fenêtre.
    val syncing = jobs[JobKind.DEVICES]?.state == JobState.RUNNING
    // The hold comes either from a mounted QuietWhile or from a running device sync.
    val quiet = UpdateNews.quiet || syncing
    val f = ui.found

    // La notification a réclamé l'info : ouvre la fenêtre, retire la notification et
    // lance le contrôle si aucune maj n'est connue ni en cours de recherche.
    LaunchedEffect(requested) {
        if (requested) {
            // Clearing the flag first means each request opens the window once; a later request
            // sets it again and re-runs this effect.
            UpdateNews.requested.value = false
            open = true
            UpdateNotifier.cancel(ctx)
            // This reads the current value rather than `ui`, because the effect is keyed only on
            // `requested`. A known lot or a running search must not start a second check.
            if (vm.updateUi.value.found == null && !vm.updateUi.value.busy) vm.checkUpdate()
        }
    }
    // Nouveau lot trouvé : ouvre la fenêtre si UpdateRules l'autorise (lot pas encore
    // montré, fenêtre non retenue), puis marque le lot comme montré.
    LaunchedEffect(f?.lot, quiet) {
        // The effect also re-runs when `quiet` turns false, so a lot found while the window was
        // held opens once the screen is free.
        val lot = f?.lot ?: return@LaunchedEffect
        // If the window is already open, the dialog itself marks the lot as shown.
        if (!open && UpdateRules.shouldOpenWindow(lot, UpdateNews.shownFor(ctx), quiet)) {
            open = true
            UpdateNews.markShown(ctx, lot)
        }
    }
    if (open) UpdateNewsDialog(vm) { open = false }
}

/** Fenêtre de news : recherche en cours, déjà à jour, ou nouveautés du lot trouvé avec
 *  le choix de l'installer. */
@Composable
private fun UpdateNewsDialog(vm: MainViewModel, close: () -> Unit) {
    val ctx = LocalContext.current
    val ui by vm.updateUi.collectAsStateWithLifecycle()
    val f = ui.found
    // Dès que la news est affichée, le lot est marqué lu : même « plus tard » (ou une
    // fermeture brutale) ne la réclamera plus au prochain écran.
    LaunchedEffect(f?.lot) { f?.lot?.let { UpdateNews.markShown(ctx, it) } }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            if (f != null) {
                // Disabled while busy so a second tap cannot start another download.
                TextButton(onClick = { close(); vm.installUpdate { ctx.startActivity(it) } }, enabled = !ui.busy) { Text(stringResource(R.string.upd_download)) }
            }
        },
        // « Plus tard » sur une version proposée la refuse : elle n'est plus proposée (SiteUpdate.shouldPropose).
        dismissButton = { TextButton(onClick = { f?.let { vm.c.appUpdater.refuse(it) }; close() }) { Text(stringResource(if (f != null) R.string.upd_later else R.string.close)) } },
        title = {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Brix(if (f != null) BrixPose.PARTY else BrixPose.CURIOUS, Modifier.width(56.dp), 56.dp)
                Text(
                    stringResource(if (f != null) R.string.upd_news_brix else R.string.upd_news_title_none),
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The busy test must come before the up-to-date case, or a running search would
                // read as "up to date".
                when {
                    f == null && ui.busy -> Text(stringResource(R.string.upd_news_searching))
                    f == null -> Text(stringResource(R.string.upd_news_uptodate))
                    else -> {
                        Text(
                            stringResource(R.string.upd_news_title, f.lot),
                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                        )
                        val lines = UpdateRules.newsLines(ui.news)
                        if (lines.isEmpty()) {
                            Text(stringResource(R.string.upd_news_empty))
                        } else {
                            lines.forEach { l ->
                                Text("• $l", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        Text(
                            stringResource(R.string.upd_news_confirm),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
    )
}
