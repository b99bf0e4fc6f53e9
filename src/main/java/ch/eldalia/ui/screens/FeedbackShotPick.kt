package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.Atelier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Récupération d'une capture dans la galerie : réduction hors thread → octets.
internal suspend fun pickFeedbackShot(ctx: Context, uri: Uri, shot: MutableState<ByteArray?>) {
    // Shrinking runs on IO, and its result replaces any capture picked earlier.
    shot.value = withContext(Dispatchers.IO) { Atelier.shrinkJpeg(ctx, uri) }
}
