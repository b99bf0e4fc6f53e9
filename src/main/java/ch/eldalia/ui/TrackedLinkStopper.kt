package ch.eldalia.ui

import ch.eldalia.data.db.TrackedLinkEntity

class TrackedLinkStopper(
    private val model: MainViewModel,
    private val removed: List<TrackedLinkEntity>
) {
    suspend fun run() {
        val now = System.currentTimeMillis()
        val dao = model.c.dao
        // Links are kept, not deleted: each gets the same endedAt and is marked unsynced.
        dao.upsertLinks(removed.map {
            it.copy(
                endedAt = now,
                synced = false
            )
        })
    }
}
