/*
 * Runs an order check when invoked as a no-argument callback, working in the given coroutine
 * scope. The check runs on the IO dispatcher, then the result either opens the order's route or
 * writes an error text, with the shared loading flag set around it.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ch.eldalia.data.net.BlOrder
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LaunchOrderCheck(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val vm: MainViewModel,
    private val order: BlOrder,
    private val nav: NavHostController,
    private val refused: String,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            loading.value = true
            // runCatching turns a thrown check into onFailure, so a failing check never escapes
            // the coroutine.
            runCatching { withContext(Dispatchers.IO) { vm.checkOrder(order) } }
                .onSuccess { nav.navigate(Routes.order(order.order_id)) }
                .onFailure {
                    // Permission failures get the refusal notice in front of the short message.
                    error.value = if (it.message.orEmpty().contains("PERMISSION", true) || it.message.orEmpty().contains("403"))
                        "$refused\n${it.shortMessage()}" else it.shortMessage()
                }
            // This line is reached after a failed check as well, so the loading flag is cleared in
            // both cases.
            loading.value = false
        }
    }
}
