package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.util.PartPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Traitement d'une photo prise depuis l'écran de scan.
// - Onglet 0 : on analyse toute la photo telle quelle (pas de recadrage).
// - Autre onglet : on découpe la photo en plusieurs recadrages, puis on analyse
//   chaque recadrage un par un.
// Toute erreur est affichée dans le message d'info.
internal suspend fun handlePartScanPhoto(
    guesses: SnapshotStateList<Guess>, busy: MutableState<Boolean>,
    info: MutableState<String?>, noObject: String, ctx: Context, uri: Uri,
    tab: MutableState<Int>, nextKey: MutableState<Int>, vm: MainViewModel,
    noPart: String, needKey: String,
) {
    // Clears earlier results first, so guesses from a previous photo never mix with this one.
    busy.value = true; info.value = null; guesses.clear()
    try {
        val full = withContext(Dispatchers.IO) { PartPhoto.load(ctx, uri) }
        if (tab.value == 0) {
            analyse(guesses, nextKey, vm, noPart, needKey, full)
        } else {
            val regions = withContext(Dispatchers.Default) { detectPartCrops(full) }
            // With no crops the message is shown, the loop below runs zero times, and guesses stay
            // empty.
            if (regions.isEmpty()) info.value = noObject
            for (r in regions) analyse(guesses, nextKey, vm, noPart, needKey, r)
        }
    } catch (e: Throwable) { info.value = e.shortMessage() }
    // Reached on success and after any caught error, so busy is always reset.
    busy.value = false
}
