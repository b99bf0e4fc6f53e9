/*
 * Round-trips entities through an in-memory Room database built on the real AppDatabase. Copies go
 * through upsert, single and list reads, and soft delete. Price snapshots and alerts go through
 * insert and read. Each test gets a fresh database, closed after it.
 */
package ch.eldalia.data.db

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // la base seule, sans le démarrage de l'app
class BrikoDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val dao = db.dao()

    @After fun close() = db.close()

    @Test fun upsertedCopyIsReadBackAndSoftDeleteHidesIt() = runBlocking {
        val copy = CopyEntity(id = "c1", setNum = "10497-1", minifigsComplete = true, purchasePrice = 89.9, tags = "noël")
        dao.upsertCopy(copy)
        // All four read paths must return the same copy, including the first emission of the
        // observed flow. A wrong filter in any one query shows up here.
        assertEquals(copy, dao.getCopy("c1"))
        assertEquals(listOf(copy), dao.activeCopies())
        assertEquals(listOf(copy), dao.copiesOfSet("10497-1"))
        assertEquals(listOf(copy), dao.observeCopies().first())
        // The second upsert of the same id takes the update path.
        dao.upsertCopy(copy.copy(deleted = true))
        // With deleted set, the active and per-set queries drop the copy.
        // allCopiesIncludingDeleted still returns it once, updated in place rather than
        // duplicated.
        assertTrue(dao.activeCopies().isEmpty() && dao.copiesOfSet("10497-1").isEmpty())
        assertEquals(listOf(copy.copy(deleted = true)), dao.allCopiesIncludingDeleted())
    }

    @Test fun priceSnapshotAndAlertAreReadBack() = runBlocking {
        val snap = PriceSnapshotEntity(setNum = "10497-1", kind = "NEW", source = "BE", amount = 120.5, currency = "CHF", date = 5L)
        dao.insertSnapshots(listOf(snap, snap.copy(date = 9L)))
        val read = dao.snapshotsOf("10497-1", "NEW")
        // Both snapshots come back for that set and kind, with dates 5 then 9. Their generated ids
        // are positive and rise in that order.
        assertEquals(listOf(5L, 9L), read.map { it.date })
        assertTrue(read[0].id > 0 && read[1].id > read[0].id)
        dao.insertAlert(AlertEntity(setNum = "10497-1", type = "VALUE", message = "+15 %", createdAt = 7L))
        // The first alert in a fresh database gets id 1. The trailing false must equal the
        // entity's default for the field not passed above, or the equality fails.
        assertEquals(listOf(AlertEntity(1, "10497-1", "VALUE", "+15 %", 7L, false)), dao.observeAlerts().first())
    }
}
