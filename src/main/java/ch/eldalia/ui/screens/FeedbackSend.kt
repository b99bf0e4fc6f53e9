package ch.eldalia.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.eldalia.R
import ch.eldalia.data.repo.Settings
import ch.eldalia.ui.MainViewModel
import ch.eldalia.util.TechLog
import ch.eldalia.util.TechLogText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Envoi des remarques : log anonymisé → c.atelier.send → bilan. Mémorise l'email saisi,
// ferme la feuille si l'envoi a réussi.
internal suspend fun sendFeedback(
    vm: MainViewModel,
    ctx: Context,
    onClose: () -> Unit,
    logOn: MutableState<Boolean>,
    settings: State<Settings>,
    email: MutableState<String>,
    kind: MutableState<String>,
    text: MutableState<String>,
    shot: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
) {
    // Journal technique anonymisé — seulement si la case est cochée.
    val logText = if (logOn.value) withContext(Dispatchers.IO) {
        // Reading and anonymizing the log run on IO, off the main thread. With the box unchecked,
        // send gets null and no log is attached.
        val a = ctx.applicationContext
        TechLogText.anonymize(TechLog.text(a, 2), privateTerms(settings.value), true)
    } else null
    // Stored before sending, so the address is kept even if the send fails.
    vm.c.atelier.lastEmail = email.value     // mémorisé pour la prochaine saisie
    val ok = vm.c.atelier.send(kind.value, text.value, email.value, logText, shot.value)
    // Cleared on success and failure alike, so the form is usable again.
    busy.value = false
    Toast.makeText(ctx, ctx.getString(if (ok) R.string.fb_sent else R.string.fb_not_sent), Toast.LENGTH_LONG).show()
    if (ok) onClose() // en cas d'échec on garde la saisie pour réessayer
}
