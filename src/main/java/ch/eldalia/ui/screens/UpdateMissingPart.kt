/*
 * Sets an existing missing-part record's count to a new quantity, passing the record's own part,
 * color, names and image URL unchanged, so only the count differs.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.ui.MainViewModel

private class UpdateMissingPart(
    private val vm: MainViewModel,
    private val copyId: String,
    private val m: MissingPartEntity,
    private val q: Int,
) {
    suspend operator fun invoke() {
        vm.c.collection.setMissing(
            copyId, m.partNum, m.colorId, q, m.blPartId, m.blColorId, m.partName, m.colorName, m.imgUrl
        )
    }
}
