package ch.eldalia.ui

import ch.eldalia.data.repo.Library
import kotlinx.coroutines.flow.FlowCollector

/** Transmet à l’atelier le nombre d’exemplaires possédés et en wishlist. */
internal class LibraryCountsCollector(
    private val model: MainViewModel,
) : FlowCollector<Library?> {
    override suspend fun emit(value: Library?) {
        // A null library sends nothing, so the workshop keeps its previous counts.
        value?.let { lib ->
            model.c.atelier.noteCounts(
                lib.copies.count { !it.wishlist },
                lib.copies.count { it.wishlist }
            )
        }
    }
}
