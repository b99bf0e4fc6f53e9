/*
 * Records a free part as missing for one copy by adding its quantity to any missing count stored
 * under the same part number and color, saving the total and then showing a confirmation message.
 */
package ch.eldalia.ui.screens

import android.app.Application
import ch.eldalia.R
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.ui.MainViewModel

private class AddFreePart(
    private val missingByKey: Map<Pair<String, Int>, MissingPartEntity>,
    private val f: FreePart,
    private val vm: MainViewModel,
    private val copyId: String,
) {
    suspend operator fun invoke() {
        // Adds the free part's quantity on top of any already recorded as missing
        val existing = missingByKey[f.partNum to f.colorId]?.quantity ?: 0
        vm.c.collection.setMissing(
            copyId, f.partNum, f.colorId, existing + f.quantity,
            f.blPartId, f.blColorId, f.partName, f.colorName, f.imgUrl
        )
        vm.message(vm.getApplication<Application>().getString(R.string.part_added))
    }
}
