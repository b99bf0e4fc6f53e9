/*
 * Shows a Stepper for a loose part's quantity, and on each change launches a coroutine in the
 * given scope to save the new value.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.Composable
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.Stepper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LooseQuantityStepper(scope: CoroutineScope, vm: MainViewModel, p: LoosePartEntity) {
    Stepper(p.quantity, { q -> scope.launch { saveLooseQuantity(vm, p, q) } })
}
