package ch.eldalia.ui

import android.net.Uri
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity

/** Ajoute des photos à une copie existante ; renvoie un message d'erreur si aucune n'a pu être ajoutée. */
internal class AddPhotos(
    private val uris: List<Uri>,
    private val viewModel: MainViewModel,
    private val copy: CopyEntity,
) {
    suspend operator fun invoke(): String? {
        // Each failed add is skipped, so one bad URI doesn't stop the rest.
        val added = uris.mapNotNull { runCatching { viewModel.c.photos.add(copy, it) }.getOrNull() }
        // Error only when nothing was added, including an empty list.
        return if (added.isEmpty()) viewModel.str(R.string.msg_photo_failed)
        else {
            viewModel.c.journal.log("UPDATE",
                viewModel.str(R.string.j_photos_added, added.size, viewModel.setLabel(copy.setNum)),
                copy.setNum, copy.id)
            null
        }
    }
}
