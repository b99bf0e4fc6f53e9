/*
 * For each guess having both a part and a color, adds its quantity to the collection's loose count
 * and returns an Added record for each stored guess.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.net.brickLinkId
import ch.eldalia.ui.MainViewModel

internal suspend fun collectAdded(list: List<Guess>, vm: MainViewModel): List<Added> {
    val added = mutableListOf<Added>()
    for (g in list) {
        val part = g.part ?: continue
        val color = g.color ?: continue
        // A missing loose entry counts as 0, so having 3 and adding qty 2 stores 5.
        val have = vm.c.dao.activeLoose().firstOrNull {
            it.partNum == part.partNum && it.colorId == color.id
        }?.quantity ?: 0
        vm.c.collection.setLoose(
            part.partNum, color.id, have + g.qty,
            brickLinkId(part) ?: g.items.getOrNull(g.pick)?.id, color.blId,
            part.name, color.name, part.imgUrl,
        )
        added += Added(part.partNum, color.id, g.qty, "${part.partNum} ${part.name} · ${color.name} ×${g.qty}")
    }
    return added
}
