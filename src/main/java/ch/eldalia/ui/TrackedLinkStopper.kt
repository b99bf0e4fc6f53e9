package ch.eldalia.ui

import ch.eldalia.data.db.TrackedLinkEntity

class TrackedLinkStopper(
    private val model: MainViewModel,
    private val removed: List<TrackedLinkEntity>
) {
    suspend fun run() {
        val now = System.currentTimeMillis()
        val dao = model.c.dao
        // Links are kept as soft-deleted rows, all with the same updatedAt, so the next sync
        // carries the change.
        dao.upsertLinks(removed.map {
            it.copy(
                deleted = true,
                updatedAt = now
            )
        })
    }
}
