/*
 * Adds a free part to the loose list, summing its quantity with any entry already held.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.State
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.ui.MainViewModel

suspend fun addToLoose(vm: MainViewModel, loose: State<List<LoosePartEntity>>, part: FreePart) {
    // Match is on part number and color: held 3 plus incoming 2 stores 5, and with no match it
    // stores 2.
    val existing = loose.value.firstOrNull { it.partNum == part.partNum && it.colorId == part.colorId }
    vm.c.collection.setLoose(
        part.partNum,
        part.colorId,
        (existing?.quantity ?: 0) + part.quantity,
        part.blPartId,
        part.blColorId,
        part.partName,
        part.colorName,
        part.imgUrl,
    )
}
