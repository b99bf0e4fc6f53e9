/*
 * Sets a loose part's quantity to q as given rather than adding to it, and keeps its other fields.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.ui.MainViewModel

suspend fun saveLooseQuantity(vm: MainViewModel, p: LoosePartEntity, q: Int) {
    vm.c.collection.setLoose(
        p.partNum,
        p.colorId,
        q,
        p.blPartId,
        p.blColorId,
        p.partName,
        p.colorName,
        p.imgUrl,
    )
}
