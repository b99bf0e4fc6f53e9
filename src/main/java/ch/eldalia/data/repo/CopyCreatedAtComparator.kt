package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity

/** Sortiert Exemplare aufsteigend nach Anlagezeit. */
class CopyCreatedAtComparator : Comparator<CopyEntity> {
  /**
   * Equal times return 0, so a stable sort keeps their input order.
   */
  override fun compare(a: CopyEntity, b: CopyEntity) = compareValues(a.createdAt, b.createdAt)
}
