package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.navigation.NavHostController
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.LScanCatalog
import ch.eldalia.data.repo.Library
import ch.eldalia.data.repo.LsSeries
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════════════════
//                               SCAN LOGIC
// ══════════════════════════════════════════════════════════════════════════════

private fun startScan(
    ctx: Context,
    notACode: String,
    scope: CoroutineScope,
    info: MutableState<String?>,
    boxes: SnapshotStateList<BoxItem>,
    series: MutableState<String?>,
    vm: MainViewModel,
    library: Library,
    autoFound: String,
    notice: MutableState<String?>,
    pendingScan: MutableState<FigScan?>,
    pendingLs: MutableState<LsSeries?>,
    lsMatch: MutableState<Pair<LsSeries, List<LScanCatalog.Match>>?>,
    lsAwaiting: MutableState<LsSeries?>
) {
    // Only Data Matrix and QR codes are accepted, so other formats never reach onScanned.
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    val scanner = GmsBarcodeScanning.getClient(ctx, options)
    // Failures only show a short message in info and change no boxes or series state.
    scanner.startScan()
        .addOnSuccessListener { barcode ->
            val raw = barcode.rawValue ?: return@addOnSuccessListener
            // Codes without a raw value were already dropped above without any message; every
            // other scan goes on to onScanned with the full screen state.
            onScanned(notACode, scope, info, boxes, series, vm, library, autoFound, notice, pendingScan, pendingLs, lsMatch, lsAwaiting, raw)
        }
        .addOnFailureListener { e -> info.value = e.shortMessage() }
}

/** Zurück zur vorigen Seite. */
private fun navigateBack(nav: NavHostController) {
    // If the back stack cannot be popped, this does nothing.
    nav.popBackStack()
}

/** Overflow-Menü (⋮): CSV-Ex-/Import, dazu je nach Zustand Serien- und Box-Aktionen. */
@Composable
private fun RowScope.scanMenu(
    menu: MutableState<Boolean>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    vm: MainViewModel,
    seriesName: String,
    lsUnavailable: String,
    boxes: SnapshotStateList<BoxItem>,
    series: MutableState<String?>,
    info: MutableState<String?>,
    lsPicker: MutableState<LsSeries?>
) {
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menu.value = true }) { menuIconContent() }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            DropdownMenuItem(
                text = { exportItemText() },
                onClick = {
                    menu.value = false
                    exportLauncher.launch("eldalia-codes.csv")
                }
            )
            DropdownMenuItem(
                text = { importItemText() },
                onClick = {
                    menu.value = false
                    importLauncher.launch(arrayOf("text/*", "*/*"))
                }
            )
            // Series lookup is offered only while a series is set.
            if (series.value != null) {
                DropdownMenuItem(
                    text = { seriesItemText() },
                    onClick = { menu.value = false; scope.launch { lookUpLsSeries(lsUnavailable, vm, seriesName, series, info, lsPicker) } }
                )
            }
            // This only empties the box list and keeps the series session.
            if (boxes.isNotEmpty()) {
                DropdownMenuItem(
                    text = { boxesItemText() },
                    onClick = { menu.value = false; boxes.clear() }
                )
            }
            // Ending the session resets both the local series and the series in the view model, so
            // the two stay in step.
            if (series.value != null) {
                DropdownMenuItem(
                    text = { vmItemText() },
                    onClick = {
                        menu.value = false
                        // Ad-hoc-Boxen gehören zur Session → mit ihr weg.
                        boxes.clear()
                        series.value = null
                        vm.setBoxSessionSeries(null)
                    }
                )
            }
        }
    }
}
