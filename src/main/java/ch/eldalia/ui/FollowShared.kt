package ch.eldalia.ui

import ch.eldalia.R
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.repo.CatalogRepository

/**
 * Le set de la liste d'envies est ajouté à la collection comme une copie - si
 * ce n'est pas déjà fait - et ses offres sont surveillées.
 */
suspend fun followShared(setNum: String, model: MainViewModel, url: String): String {
    val set = CatalogRepository.normalizeSetNum(setNum)
    // A wanted sealed copy is added only when the set has none, so following twice adds no second
    // copy.
    if (model.c.dao.copiesOfSet(set).isEmpty()) {
        model.c.collection.addCopy(set, BuildStatus.SEALED, wishlist = true)
        model.c.journal.log("ADD", model.str(R.string.j_added_wish, 1, model.setLabel(set)), set)
        // A failed catalog refresh is ignored, so the link is still added.
        runCatching { model.c.catalog.refreshCatalog(set) }
    }
    model.c.priceWatch.addLink(set, url)
    model.c.priceWatch.checkSet(set)
    model._shared.value = null
    return model.str(R.string.msg_link_added)
}
