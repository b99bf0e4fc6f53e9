/*
 * Loads the photo off the main thread, then analyses either the whole image or, in pile mode, each
 * part crop found on the default dispatcher, adding results to the shared proposal list. The busy
 * flag covers the whole run, and info ends up holding the no-object message, a short error text,
 * or null.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import ch.eldalia.data.db.ColorEntity
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.util.PartPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Charge la photo, la découpe en objets en mode pile et lance l'analyse de chaque image. */
internal suspend fun loadOrderCheckPhoto(
    proposals: SnapshotStateList<Proposal>,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    noObject: String,
    ctx: Context,
    photoUri: Uri,
    pileMode: MutableState<Boolean>,
    vm: MainViewModel,
    c: OrderCheck,
    colors: State<List<ColorEntity>>,
) {
    // Clearing info and proposals first keeps results from an earlier photo out of this run.
    busy.value = true; info.value = null; proposals.clear()
    runCatching {
        val bmp = withContext(Dispatchers.IO) { PartPhoto.load(ctx, photoUri) }
        if (!pileMode.value) analyse(proposals, vm, c, colors, bmp)
        else {
            val crops = withContext(Dispatchers.Default) { detectPartCrops(bmp) }
            // With no crops, the message is shown and the loop below does nothing.
            if (crops.isEmpty()) info.value = noObject
            for (crop in crops) analyse(proposals, vm, c, colors, crop)
        }
    }.onFailure { info.value = it.shortMessage() }
    // Because runCatching absorbs failures, this reset is reached after errors too.
    busy.value = false
}
