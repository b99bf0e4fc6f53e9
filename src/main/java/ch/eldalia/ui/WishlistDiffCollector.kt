package ch.eldalia.ui

import ch.eldalia.data.repo.Library
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Quand un modèle quitte la wishlist alors qu’il est possédé et suivi,
 * il est ajouté à [stopTrackingAsk] pour proposer d’arrêter le suivi.
 */
internal class WishlistDiffCollector(
    private val prev: Ref.ObjectRef<Set<String>>,
    private val model: MainViewModel,
) : FlowCollector<Library?> {
    override suspend fun emit(lib: Library?) {
        lib ?: return
        val wish = lib.copies.filter { it.wishlist && !it.deleted }.map { it.setNum }.toSet()
        val owned = lib.owned.map { it.setNum }.toSet()
        val before = prev.element
        prev.element = wish
        // The first emission only records a baseline, so the existing wishlist never triggers a
        // prompt.
        if (before == null) return
        // Example: before {A,B} and now {B}. A is proposed only if it is owned and has a link.
        val left = (before - wish).filter { s -> s in owned && model.links.value.any { it.setNum == s } }
        if (left.isNotEmpty()) {
            // distinct stops a set that is already waiting from being asked about twice.
            model.stopTrackingAsk.value = (model.stopTrackingAsk.value + left).distinct()
        }
    }
}
