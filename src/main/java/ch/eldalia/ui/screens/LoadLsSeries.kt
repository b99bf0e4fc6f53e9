package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Ouvre le sélecteur de série depuis L-Scan (séries connues les plus proches du nom).
// `seriesName` force une série précise au lieu de la valeur du champ.
private suspend fun loadLsSeries(
    lsUnavailable: String,
    vm: MainViewModel,
    seriesName: String?,
    series: MutableState<String>,
    info: MutableState<String>,
    lsPicker: MutableState<List<LsSeries>>,
) {
    // Both the catalogue refresh and the lookup run on the IO dispatcher. Only the state writes
    // below run back on the caller's context.
    val list = withContext(Dispatchers.IO) {
        // Rafraîchit le catalogue L-Scan avant la recherche; un échec est ignoré.
        runCatching { vm.c.lscan.refresh(true) }
        vm.c.lscan.closest(seriesName ?: series.value ?: "")
    }
    // An empty result shows the unavailable message and leaves the previous picker list untouched.
    if (list.isEmpty()) info.value = lsUnavailable else lsPicker.value = list
}
