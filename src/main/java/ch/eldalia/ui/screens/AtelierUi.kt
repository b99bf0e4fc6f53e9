/*
 * Builds the Compose pieces of the Atelier feedback area: a card that opens a feedback dialog and
 * toggles the details setting, a row for entering a beta code and showing the linked group, and a
 * host that shows unread Atelier messages one at a time. All three read and write the shared
 * vm.c.atelier object. BetaCodeRow and AtelierMessageHost recompose whenever its answer flow
 * emits. The dialog collects kind, text, an optional image, an email and the log choice, passes
 * them to sendFeedback (FeedbackSend.kt) inside a coroutine, which reports the result in a toast.
 */
package ch.eldalia.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ch.eldalia.R
import ch.eldalia.data.repo.AtelierApi
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.UpdateNews
import ch.eldalia.ui.brix.Brix
import ch.eldalia.ui.brix.BrixPose
import ch.eldalia.ui.components.ReliefButton
import kotlinx.coroutines.launch

/** Carte « Atelier » : ouvre le formulaire d’avis et règle l’envoi des détails. */
@Composable
internal fun FeedbackCard(vm: MainViewModel) {
    var open by remember { mutableStateOf(false) }
    // The stored setting is read only once, when the card first composes. The switch then writes
    // both this local state and vm.c.atelier.details, so the toggle redraws at once and the choice
    // persists.
    var details by remember { mutableStateOf(vm.c.atelier.details) }
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Brix(BrixPose.CURIOUS, Modifier.width(64.dp), 64.dp)
                Text(stringResource(R.string.fb_card_text),
                    Modifier.weight(1f), style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold)
            }
            ReliefButton(onClick = { open = true },
                modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.fb_card_btn)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fb_details),
                    Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Switch(checked = details,
                    onCheckedChange = { details = it; vm.c.atelier.details = it })
            }
            Text(stringResource(R.string.fb_details_hint),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The dialog sits outside the Card. Closing it removes it from composition, which drops its
    // remembered form state, so text, kind, image and log choice start empty on the next open.
    if (open) FeedbackDialog(vm) { open = false }
}

@Composable
private fun FeedbackDialog(vm: MainViewModel, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsState = vm.settings.collectAsState()
    // Holds one of the three keys offered by the chips ("bug", "idee", "question"). That raw key
    // is what sendFeedback receives.
    val kindState = remember { mutableStateOf("bug") }
    var kind by kindState
    val textState = remember { mutableStateOf("") }
    var text by textState
    // Prefilled from the last stored email, so the address check can already pass when the dialog
    // opens.
    val emailState = remember { mutableStateOf(vm.c.atelier.lastEmail) }
    var email by emailState
    val logState = remember { mutableStateOf(false) }
    var log by logState
    val shotState = remember { mutableStateOf<ByteArray?>(null) }
    var shot by shotState
    // Set from the send tap until sendFeedback returns. While it is set, it blocks outside
    // dismissal, the cancel button and a second send.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Image choisie, réduite en mémoire, jointe à l’avis.
    val pick = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { scope.launch { pickFeedbackShot(ctx, it, shotState) } }
    }
    // Recomputed on every recomposition, so the error state and the send button follow each
    // keystroke.
    val emailOk = AtelierApi.emailOk(email)
    // Pas de fermeture en plein envoi.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(stringResource(R.string.fb_dialog_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    listOf("bug" to R.string.fb_kind_bug, "idee" to R.string.fb_kind_idea,
                        "question" to R.string.fb_kind_question).forEach { (k, l) ->
                        FilterChip(selected = kind == k, onClick = { kind = k },
                            label = { Text(stringResource(l)) })
                    }
                }
                // Input longer than 4000 characters, for example a large paste, is cut to its
                // first 4000.
                OutlinedTextField(value = text, onValueChange = { text = it.take(4000) },
                    label = { Text(stringResource(R.string.fb_text_hint)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp))
                OutlinedButton(onClick = {
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, modifier = Modifier.fillMaxWidth()) {
                    // The label only changes once compression has finished and shot is set. Until
                    // then the button keeps its default text.
                    Text(stringResource(if (shot != null) R.string.fb_shot_ok else R.string.fb_shot))
                }
                if (shot != null) TextButton(onClick = { shot = null }) {
                    Text(stringResource(R.string.fb_shot_remove))
                }
                // The email is cut to 120 characters before validation sees it.
                OutlinedTextField(value = email, onValueChange = { email = it.take(120) },
                    label = { Text(stringResource(R.string.fb_email_hint)) },
                    supportingText = {
                        if (!emailOk) Text(stringResource(R.string.fb_email_bad))
                    },
                    isError = !emailOk, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = log, onCheckedChange = { log = it })
                    Text(stringResource(R.string.fb_log), Modifier.padding(start = 4.dp),
                        style = MaterialTheme.typography.bodyMedium)
                }
                Text(stringResource(R.string.fb_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && text.isNotBlank() && emailOk, onClick = {
                busy = true
                scope.launch {
                    // Capture jointe seulement si elle tient sous le plafond : au-delà, l'avis part
                    // sans l'image.
                    shot = shot?.takeIf { it.size <= ch.eldalia.data.repo.RE.capOr(
                        AtelierApi.SCREEN_MAX, 3 * 1024 * 1024) }
                    // Journal anonymisé si la case est cochée, envoi, bilan en toast ; busy est
                    // remis à false après l'envoi et la feuille se ferme s'il a réussi.
                    sendFeedback(vm, ctx, onClose, logState, settingsState, emailState, kindState, textState, shotState, busyState)
                }
            }) { Text(stringResource(if (busy) R.string.fb_sending else R.string.fb_send),
                fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("Non") } },
    )
}

/** Saisie du code bêta et état du groupe rattaché. */
@Composable
fun BetaCodeRow(vm: MainViewModel, betaOn: Boolean = vm.c.atelier.betaAuto) {
    // Every value read and written below goes through this shared atelier object, which also feeds
    // AtelierMessageHost.
    val a = vm.c.atelier
    var saved by remember { mutableStateOf(a.betaCode) }
    // saved is the last stored code and code is the field's draft. The save button is enabled only
    // while they differ.
    var code by remember { mutableStateOf(saved) }
    val answer by a.answer.collectAsState()
    // Until a server answer arrives, the group and author flag fall back to the values stored on
    // the atelier object.
    val group = answer?.group ?: a.group
    val byAuthor = answer?.byAuthor ?: a.groupByAuthor
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every edit passes through cleanCode, so the draft only ever holds cleaned text.
        OutlinedTextField(value = code, onValueChange = { code = AtelierApi.cleanCode(it) },
            label = { Text(stringResource(R.string.fb_beta_hint)) },
            singleLine = true, modifier = Modifier.weight(1f))
        // saved is read back from a.betaCode rather than copied from code, so it matches whatever
        // the setter stored. checkUpdate then runs with the new code.
        ReliefButton(onClick = { a.betaCode = code; saved = a.betaCode; vm.checkUpdate() },
            enabled = code != saved) {
            Text(stringResource(R.string.fb_beta_save_btn))
        }
    }
    // The branches are checked in order. The cut case comes first and can hide a known group, and
    // the author variant comes before the plain group text.
    Text(when {
        AtelierApi.betaCut(group.isNotBlank(), betaOn) ->
            stringResource(R.string.fb_beta_cut, group)
        group.isNotBlank() && byAuthor ->
            stringResource(R.string.fb_beta_in_author, group)
        group.isNotBlank() ->
            stringResource(R.string.fb_beta_in, group)
        // Only an explicit codeOk == false counts. A null answer, or a blank saved code, falls
        // through to the hint.
        saved.isNotBlank() && answer?.codeOk == false ->
            stringResource(R.string.fb_beta_unknown)
        else ->
            stringResource(R.string.fb_beta_hint)
    }, style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Affiche le prochain message non lu de l’Atelier ; le bouton le marque comme lu. */
@Composable
fun AtelierMessageHost(vm: MainViewModel) {
    val a = vm.c.atelier
    val answer by a.answer.collectAsState()
    // a.seen() is not a key of the remember below. Bumping this counter after markSeen is what
    // forces the next unread message to be looked up.
    var seenTick by remember { mutableStateOf(0) }
    val quiet = UpdateNews.quiet
    // Recalculé quand la réponse change ou qu’un message vient d’être lu.
    val msg = remember(answer, seenTick) { AtelierApi.nextMessage(answer, a.seen()) }
    // When UpdateNews.quiet is set, nothing is shown and messages stay unread until a later
    // composition where it is false.
    if (msg == null || quiet) return
    // Maps each one-letter message kind to a Brix pose and a title string. Any unknown kind, for
    // example "x", falls back to the news title with the HELLO pose.
    val (pose, chip) = when (msg.kind) {
        "f" -> BrixPose.PARTY to R.string.fb_chip_fixed
        "g" -> BrixPose.DANCE to R.string.fb_chip_idea_done
        "i" -> BrixPose.LOVE to R.string.fb_chip_idea_yes
        "n" -> BrixPose.PAUSE to R.string.fb_chip_idea_no
        "r" -> BrixPose.HELLO to R.string.fb_chip_reply
        else -> BrixPose.HELLO to R.string.fb_chip_news
    }
    // The empty dismiss handler means tapping outside does nothing. Only OK closes the dialog, and
    // it does so by marking the message seen, which immediately brings up the next unread one, if
    // any.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = { a.markSeen(msg.id); seenTick += 1 }) { Text("OK") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Brix(pose, Modifier.width(56.dp), 56.dp)
                Text(stringResource(chip),
                    Modifier.weight(1f), style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold)
            }
        },
        text = { Text(msg.text, style = MaterialTheme.typography.bodyMedium) },
    )
}
