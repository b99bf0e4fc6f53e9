package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.ui.MainViewModel

/** Ajoute les lots du contrôle au stock libre avec l'étiquette donnée, puis affiche le résultat et transmet le contrôle enregistré. */
suspend fun addToLooseAndReport(
    vm: MainViewModel,
    c: OrderCheck,
    addedFmt: String,
    failedFmt: String,
    onUpdated: (OrderCheck) -> Unit,
    tag: MutableState<String>,
    result: MutableState<String?>,
) {
    // Spaces around the tag are trimmed before it is passed on.
    val (added, failed) = vm.c.orders.addToLoose(c, tag.value.trim())
    result.value = String.format(addedFmt, added) +
        if (failed.isNotEmpty()) "\n" +
            String.format(failedFmt, failed.joinToString { "${it.itemNo} ${it.colorName}" }) else ""
    // onUpdated is not called when saved returns null.
    vm.c.orders.saved(c.orderId)?.let(onUpdated)
}
