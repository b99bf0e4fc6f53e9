/*
 * Lists placed BrickLink orders, fetched on IO once BrickLink keys are set, and shows each with
 * the progress of its saved check. A shared loading flag drives the progress bar and disables the
 * cards, and an error text shows the failure message. Tapping a card runs LaunchOrderCheck with
 * the same scope, flags and navigation controller.
 */
package ch.eldalia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.eldalia.R
import ch.eldalia.data.net.BlOrder
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.ScreenScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Commandes BrickLink passées, avec l'avancement de leur contrôle ; un toucher ouvre le contrôle. */
@Composable
fun OrdersScreen(vm: MainViewModel, nav: NavHostController) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Null means not yet loaded, so the no-orders text appears only for a loaded, empty list.
    var orders by remember { mutableStateOf<List<BlOrder>?>(null) }
    val refused = stringResource(R.string.orders_refused)

    // Relu à chaque entrée dans l'écran, et dès que les clés BrickLink sont saisies.
    LaunchedEffect(settings.hasBrickLink) {
        // Without keys nothing is fetched, and the list keeps its last value.
        if (!settings.hasBrickLink) return@LaunchedEffect
        loading.value = true
        // The old error is cleared before each fetch.
        error.value = ""
        // A failure is caught and shown as a short message, and the previous list stays on screen.
        runCatching { withContext(Dispatchers.IO) { vm.c.orders.placedOrders() } }
            .onSuccess { orders = it }
            .onFailure { error.value = it.shortMessage() }
        // Reset after both success and failure.
        loading.value = false
    }

    ScreenScaffold(stringResource(R.string.nav_orders), { nav.popBackStack() }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(stringResource(R.string.orders_explain), style = MaterialTheme.typography.bodySmall) }
            if (!settings.hasBrickLink) item { Text(stringResource(R.string.orders_no_keys)) }
            if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (error.value.isNotEmpty()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
            if (orders?.isEmpty() == true) item { Text(stringResource(R.string.orders_none)) }
            items(orders.orEmpty(), key = { it.order_id }) { o ->
                // Avancement tiré du contrôle enregistré (relu à chaque retour sur l'écran).
                val check = remember(o.order_id) { vm.c.orders.saved(o.order_id) }
                // Cards are disabled while loading is set. The loading and error states are also
                // handed to LaunchOrderCheck.
                Card(LaunchOrderCheck(scope, loading, vm, o, nav, refused, error), Modifier.fillMaxWidth(),
                    enabled = !loading.value) {
                    // OrdersScreenCardContent returns a composable lambda, which is invoked at
                    // once inside the card.
                    OrdersScreenCardContent(o, check)()
                }
            }
        }
    }
}
