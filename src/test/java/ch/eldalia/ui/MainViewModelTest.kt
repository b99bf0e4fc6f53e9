/*
 * Runs MainViewModel on the real application container. Dispatchers.Main is replaced by an
 * unconfined test dispatcher, so launched jobs run in place and join returns once they are done.
 * Two tests start a collector on a one-shot view-model flow before acting, so that its emission is
 * not missed. Each test then checks the DAO and the value the flow gave.
 */
package ch.eldalia.ui

import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.R
import ch.eldalia.WAIT_MS
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The view-model on the application's own container, its coroutines run in place. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = BrikoApp::class)
class MainViewModelTest {
    private lateinit var app: BrikoApp
    private lateinit var vm: MainViewModel

    @Before fun start() {
        // This must be set before the view-model is built so its coroutines start on this
        // dispatcher; stop puts the real Main back.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        app = ApplicationProvider.getApplicationContext()
        vm = MainViewModel(app)
    }

    @After fun stop() = Dispatchers.resetMain()

    @Test fun addCopiesAddsEachCopyAndPostsTheAddedMessage() = runBlocking {
        // The collector is started before addCopies, so the single added message is caught rather
        // than lost.
        val posted = async(Dispatchers.Unconfined) { vm.messages.first() }
        vm.addCopies(setNum = "10497-1", quantity = 3, buildStatus = BuildStatus.SEALED, wishlist = false,
            kind = ItemKind.SET).join()
        assertEquals(3, app.container.dao.copiesOfSet("10497-1").count { !it.wishlist })
        // The message is the msg_added string formatted with the set number.
        assertEquals(vm.str(R.string.msg_added, "10497-1"), withTimeout(WAIT_MS) { posted.await() })
    }

    @Test fun deletedCopyComesBackWithUndoLast() = runBlocking {
        val copy = app.container.collection.addCopy("75192-1")
        // Waiting on this event shows that the delete offered an undo before undoLast is called.
        val event = async(Dispatchers.Unconfined) { vm.undoEvents.first() }
        vm.deleteCopy(copy).join()
        assertTrue(app.container.dao.copiesOfSet("75192-1").isEmpty())
        withTimeout(WAIT_MS) { event.await() }
        // undoLast returns a job or null; after the delete event it is taken as present, and the
        // copy row comes back with its old id.
        vm.undoLast()!!.join()
        assertEquals(listOf(copy.id), app.container.dao.copiesOfSet("75192-1").map { it.id })
    }

    @Test fun analyzeListSeparatesKnownFromUnknownNumbers() = runBlocking {
        val dao = app.container.dao
        for ((n, name) in listOf("10305-1" to "Le château du chevalier", "75192-1" to "Faucon Millenium")) {
            dao.upsertSet(CatalogSetEntity(n))
            dao.upsertFieldValues(listOf(FieldValueEntity(n, Field.NAME.name, "MANUAL", name)))
        }
        // Bare numbers get the -1 suffix. The two numbers with a catalogue name come out as new
        // sets and the third, with no catalogue row, as unknown, while checked counts all three.
        vm.analyzeList("10305, 75192 et 1234567").join()
        val a = vm.listAnalysis.first()
        assertFalse(a.running)
        assertEquals(listOf("10305-1", "75192-1"), a.newSets.map { it.setNum })
        assertEquals(listOf("1234567-1"), a.unknown)
        assertEquals(3, a.checked)
    }
}
