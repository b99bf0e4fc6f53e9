/*
 * Moves a copy's parts into loose parts, one addLoose call per pair, then stamps the copy's
 * updatedAt and journals the change.
 */
package ch.eldalia.ui

import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.InventoryPartEntity

// Ajoute les pièces aux pièces libres et retourne le message de confirmation.
suspend fun dismantle(parts: List<Pair<InventoryPartEntity, Int>>, copy: CopyEntity,
                      model: MainViewModel, tag: String): String {
    for ((part, qty) in parts)
        model.c.collection.addLoose(part.partNum, part.colorId, qty, part.blPartId, part.blColorId,
            part.partName, part.colorName, part.imgUrl, tag)
    model.c.collection.updateCopy(copy.copy(updatedAt = System.currentTimeMillis()))
    model.c.journal.log("UPDATE",
        model.str(R.string.j_dismantled, model.setLabel(copy.setNum), parts.sumOf { (_, q) -> q }),
        copy.setNum, copy.id, listOf(copy))
    // The count sums quantities, not pairs: pairs with 3 and 2 give 5, the same figure as in the
    // journal entry.
    return model.str(R.string.msg_dismantled, parts.sumOf { (_, q) -> q })
}
