/*
 * Wraps copies as a Kotlin Grouping keyed by set number, so callers can count or fold them per
 * set.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity

/** Gruppiert Exemplare nach Set-Nummer. */
class BeSyncCopyGrouping(private val source: Iterable<CopyEntity>) : Grouping<CopyEntity, String> {
  override fun sourceIterator(): Iterator<CopyEntity> = source.iterator()
  /**
   * Keys are the raw setNum strings, so only exactly equal set numbers share a group.
   */
  override fun keyOf(element: CopyEntity): String = element.setNum
}
