/*
 * Acts as a stepper's change handler: each new quantity launches a coroutine in the given scope
 * that stores it as this part's missing count for the copy, so the caller never waits on the
 * write.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.InventoryPartEntity
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StepperChange(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val copyId: String,
    private val p: InventoryPartEntity,
) : (Int) -> Unit {
    override fun invoke(q: Int) {
        scope.launch {
            vm.c.collection.setMissing(
                copyId, p.partNum, p.colorId, q, p.blPartId, p.blColorId, p.partName, p.colorName, p.imgUrl
            )
        }
    }
}
