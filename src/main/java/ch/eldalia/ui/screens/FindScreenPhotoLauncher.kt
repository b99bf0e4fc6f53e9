/*
 * Runs a photo lookup and drives the screen's state around it: busy is turned on, results are
 * cleared and a sending or reading message is shown, then the lookup runs on the IO dispatcher,
 * then busy is turned off.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FindScreenPhotoLauncher(
    private val mode: FindMode,
    private val sending: String,
    private val reading: String,
    private val nothing: String,
    private val busy: MutableState<Boolean>,
    private val results: MutableState<List<Found>>,
    private val info: MutableState<String?>,
    private val vm: MainViewModel,
    private val ctx: Context,
    private val photoUri: Uri?,
    private val lib: State<Library?>,
) {
    operator suspend fun invoke() {
        busy.value = true
        results.value = emptyList()
        info.value = if (mode == FindMode.BUILT) sending else reading
        val found =
            withContext(Dispatchers.IO) {
                FindScreenPhotoFound(mode, vm, ctx, photoUri, lib, info).invoke()
            }
        busy.value = false
        // A null result means failure, so results stay empty and info keeps the error text; on
        // success, info shows the nothing text only for an empty list.
        if (found != null) {
            results.value = found
            info.value = if (found.isEmpty()) nothing else null
        }
    }
}
