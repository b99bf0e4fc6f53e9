package ch.eldalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.repo.Library
import ch.eldalia.ui.components.SetImage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun stopTrackingConfirmButton(vm: MainViewModel, sets: List<String>) {
    TextButton(onClick = { vm.stopTracking(sets) }) { Text(stringResource(R.string.delivery_stop_confirm)) }
}

@Composable
private fun stopTrackingKeepButton(vm: MainViewModel) {
    TextButton(onClick = vm::keepTracking) { Text(stringResource(R.string.delivery_stop_keep)) }
}

/** Year recap: owned copies whose purchase date falls in the current calendar year, with totals and highlights. */
@Composable
private fun YearRecapDialog(vm: MainViewModel, onClose: () -> Unit) {
    val lib by vm.library.collectAsStateWithLifecycle()
    val year = LocalDate.now().year
    val zone = ZoneId.systemDefault()
    val copies = lib?.owned.orEmpty().filter { c ->
        val t = c.purchaseDate ?: return@filter false
        // The year is taken in the device's default time zone, the same zone as LocalDate.now(),
        // so a purchase near midnight on New Year's Eve counts toward the year local to the
        // device.
        Instant.ofEpochMilli(t).atZone(zone).year == year
    }.sortedBy { it.purchaseDate }
    // Copies whose set is missing from the library count as zero pieces.
    fun piecesOf(c: CopyEntity) = lib?.sets?.get(c.setNum)?.pieces ?: 0
    val totalPieces = copies.sumOf(::piecesOf)
    val biggest = copies.maxByOrNull(::piecesOf)
    // Without library data, the set number is shown with a trailing "-1" removed.
    fun nameOf(setNum: String) = lib?.sets?.get(setNum)?.let { "${it.shortNum} ${it.name}" } ?: setNum.removeSuffix("-1")

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { yearRecapConfirmButton(onClose) },
        title = { Text(stringResource(R.string.recap_title, year)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (copies.isEmpty()) {
                    Text(stringResource(R.string.recap_none))
                } else {
                    // Duplicate copies of one set count once in the set total, but each copy adds
                    // its pieces to the piece total.
                    Text(stringResource(R.string.recap_sets, copies.map { it.setNum }.distinct().size, "%,d".format(totalPieces)), style = MaterialTheme.typography.titleMedium)
                    if (biggest != null) {
                        val big = lib?.sets?.get(biggest.setNum)
                        SetImage(big?.image, Modifier.fillMaxWidth().height(140.dp))
                        Text(stringResource(R.string.recap_biggest, nameOf(biggest.setNum), "%,d".format(piecesOf(biggest))))
                    }
                    // The list is sorted by purchase date, so first and last are the earliest and
                    // latest purchases.
                    Text(stringResource(R.string.recap_first, nameOf(copies.first().setNum)))
                    // A single copy would repeat the "first" line, so it is skipped.
                    if (copies.size > 1) Text(stringResource(R.string.recap_last, nameOf(copies.last().setNum)))
                }
            }
        },
    )
}
