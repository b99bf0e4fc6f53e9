/*
 * Shows images full screen in a black dialog, one per page of a horizontal pager that opens at
 * start. The close button is always shown at the top left. The delete button at the top right is
 * composed only while the current page's image carries a saved photo, and that photo is handed to
 * onDelete. The viewer neither drops the page nor closes itself after a delete.
 */
package ch.eldalia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ch.eldalia.R
import ch.eldalia.data.db.CopyPhotoEntity
import coil.compose.AsyncImage

/**
 * Visionneuse plein écran sur fond noir : on fait défiler [images] en partant de [start].
 * La corbeille n'apparaît que sur une photo enregistrée ([ViewerImage.photo]) et la passe à [onDelete].
 */
@Composable
fun PhotoViewer(images: List<ViewerImage>, start: Int, onClose: () -> Unit, onDelete: (CopyPhotoEntity) -> Unit) {
    // The page count is read through a lambda, so it follows images.size when the list changes.
    // start only seeds the first composition, because the remembered pager state is kept
    // afterwards.
    val pager = rememberPagerState(initialPage = start) { images.size }
    // usePlatformDefaultWidth = false lets the content fill the whole screen instead of the
    // platform's dialog width. A back press or a dismiss tap calls onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                AsyncImage(images[page].model, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
            }
            // getOrNull covers a currentPage past the end of a shrunk or empty list, in which case
            // no delete button appears. A page whose photo is null also gets none.
            images.getOrNull(pager.currentPage)?.photo?.let { photo ->
                IconButton(onClick = { onDelete(photo) }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                    Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.photo_delete), tint = Color.White)
                }
            }
        }
    }
}
