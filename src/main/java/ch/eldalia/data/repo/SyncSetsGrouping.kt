/*
 * Groups copies by setNum so Kotlin's Grouping operations, such as eachCount or fold, can run over
 * them.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity
import kotlin.collections.Grouping

/** Regroupe les exemplaires par numéro de set. */
internal class SyncSetsGrouping(private val source: Iterable<CopyEntity>) : Grouping<CopyEntity, String> {
    override fun sourceIterator(): Iterator<CopyEntity> = source.iterator()
    /**
     * Copies sharing a setNum fall into one group.
     */
    override fun keyOf(element: CopyEntity) = element.setNum
}
