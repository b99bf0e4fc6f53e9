/*
 * Exercises the repositories of the application's own container under Robolectric: collection,
 * journal, device sync, Rebrickable sync and series codes. Each test drives one repository through
 * its public calls. It then reads back through the DAO, the settings store or the Rebrickable
 * client to check what was written. Within a test, every step works on the same container, so rows
 * written by one call are seen by the next.
 */
package ch.eldalia.data.repo

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.net.json
import java.io.File
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Les dépôts tels que BrikoApp les assemble dans son container. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val app = ApplicationProvider.getApplicationContext<BrikoApp>()
    private val c = app.container

    @Test fun addedCopyShowsInTheLibraryAndFollowsAChangedSetNumber() = runBlocking {
        val copy = c.collection.addCopy("10497-1")
        val lib = c.collection.observeLibrary().first()
        assertEquals(listOf(copy), lib.copies)
        assertTrue("10497-1" in lib.sets)

        // The new number is trimmed and given the -1 suffix, so " 10498 " becomes "10498-1". The
        // copy moves to that number, and the catalogue row for it has kind SET.
        assertEquals("10498-1", c.collection.changeSetNumber("10497-1", " 10498 "))
        assertEquals(listOf("10498-1"), c.collection.observeLibrary().first().copies.map { it.setNum })
        assertEquals("SET", c.dao.getSet("10498-1")?.kind)
    }

    @Test fun restoringAJournalEntryPutsTheOldCopyBack() = runBlocking {
        val copy = c.collection.addCopy("75192-1")
        // The log holds the copy as it was before the notes change, so restoring the entry writes
        // the empty notes back.
        c.journal.log("UPDATE", "notes", copy.setNum, copy.id, listOf(copy))
        c.collection.updateCopy(copy.copy(notes = "boîte abîmée"))
        val entry = c.journal.observe().first().first { it.type == "UPDATE" }

        // restoreEntry returns 1 here for the one copy it restores. It also logs an UNDO entry,
        // and restoring that entry returns 0.
        assertEquals(1, c.journal.restoreEntry(entry.id))
        assertEquals("", c.dao.getCopy(copy.id)?.notes)
        assertEquals(0, c.journal.restoreEntry(c.journal.observe().first().first { it.type == "UNDO" }.id))
    }

    @Test fun deviceSyncKeepsTheNewerRowOfEachSide() = runBlocking {
        // Row a is newer on the remote side (200 against 100) and row b is newer locally (300
        // against 200), so only a takes the remote notes and received counts 1.
        c.dao.upsertCopies(listOf(CopyEntity("a", "10497-1", notes = "ici", updatedAt = 100),
            CopyEntity("b", "10497-1", notes = "ici", updatedAt = 300)))
        val file = File(app.filesDir, "synchro.json")
        file.writeText(json.encodeToString(SyncPayload.serializer(), SyncPayload(device = "Tab", copies = listOf(
            CopyEntity("a", "10497-1", notes = "là-bas", updatedAt = 200),
            CopyEntity("b", "10497-1", notes = "là-bas", updatedAt = 200)))))
        // Pointing syncUri at the file makes deviceSync read it and then rewrite it.
        c.settingsStore.update { it.copy(syncUri = Uri.fromFile(file).toString()) }

        assertEquals(1, c.deviceSync.sync(manual = true)?.received)
        assertEquals("là-bas", c.dao.getCopy("a")?.notes)
        assertEquals("ici", c.dao.getCopy("b")?.notes)
        // Le fichier réécrit (gzip) porte le résultat de la fusion.
        val written = json.decodeFromString(SyncPayload.serializer(),
            GZIPInputStream(file.inputStream()).use { String(it.readBytes()) })
        assertEquals(mapOf("a" to "là-bas", "b" to "ici"), written.copies.associate { it.id to it.notes })
    }

    @Test fun copiesAddedToTheRebrickableListArePulledIn() = runBlocking {
        // A key and a login put a user token and a set list id into the settings, and the later
        // calls read them from there.
        c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") }
        c.rebrickableSync.loginAndStoreToken("anna", "brique")
        c.collection.addCopy("10497-1")
        c.rebrickableSync.syncAll()
        val s = c.settingsStore.current()
        val onList = c.rebrickable.setListSets(s.rebrickableUserToken, s.rebrickableSetListId).first { it.set.setNum == "10497-1" }.quantity
        // Raising the list quantity by two on the remote side makes the next syncAll add local
        // copies until the non-deleted count matches the list, with no errors.
        c.rebrickable.updateSetInList(s.rebrickableUserToken, s.rebrickableSetListId, "10497-1", onList + 2)

        assertEquals(emptyList<String>(), c.rebrickableSync.syncAll().errors)
        assertEquals(onList + 2, c.dao.copiesOfSet("10497-1").count { !it.deleted })
    }

    @Test fun figCodesExportedComeBackWithTheirWholeNames() = runBlocking {
        // A code learned with its variant must survive export, forget and import with its full
        // name, comma included.
        c.series.learnCode("6484917", SeriesVariantEntity("71045-3", "71045-1", "Pirate, capitaine"))
        val text = c.series.exportCodes()
        c.series.forgetCode("6484917")

        assertEquals(1, c.series.importCodes(text))
        assertEquals("Pirate, capitaine", c.dao.figCode("6484917")?.variantName)
    }
}
