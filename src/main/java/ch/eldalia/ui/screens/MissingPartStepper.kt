/*
 * Shows a stepper for one inventory part's missing count and hands each change to a StepperChange,
 * which saves the new value asynchronously.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ch.eldalia.data.db.InventoryPartEntity
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.components.Stepper
import kotlinx.coroutines.CoroutineScope

private class MissingPartStepper(
    private val current: Int,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val copyId: String,
    private val p: InventoryPartEntity,
) {
    @Composable
    operator fun invoke() {
        // remember reuses the same handler across recompositions until the scope, model, copy or
        // part changes.
        val onChange = remember(scope, vm, copyId, p) { StepperChange(scope, vm, copyId, p) }
        // The third argument is the larger of the inventory quantity and the current count; for
        // example, quantity 4 and current 6 give 6.
        Stepper(current, onChange, p.quantity.coerceAtLeast(current))
    }
}
