package ch.eldalia.ui.screens

import ch.eldalia.ui.MainViewModel

// Annule le dernier ajout (en décrémentant de la qty ajoutée).
internal suspend fun undoLastAdded(vm: MainViewModel, last: Added) {
    // Without a matching active loose row there is nothing to undo.
    val loose = vm.c.dao.activeLoose().firstOrNull { it.partNum == last.partNum && it.colorId == last.colorId } ?: return
    // The result is clamped, so quantity 2 minus qty 5 gives 0, never a negative value.
    vm.c.collection.setLoose(loose.partNum, loose.colorId, (loose.quantity - last.qty).coerceAtLeast(0),
        loose.blPartId, loose.blColorId, loose.partName, loose.colorName, loose.imgUrl)
}
