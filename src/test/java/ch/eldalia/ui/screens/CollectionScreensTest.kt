package ch.eldalia.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.Field
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Collection, fiche set, exemplaire et ajout, conduits depuis MainActivity avec le vrai container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CollectionScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ApplicationProvider.getApplicationContext<BrikoApp>().container
    private fun str(id: Int) = rule.activity.getString(id)

    private fun owned(setNum: String, name: String): CopyEntity = runBlocking {
        c.collection.addCopy(setNum).also { c.catalog.setManualValue(setNum, Field.NAME, name) }
    }

    /** Attend [done] en laissant tourner le fil principal (les jobs du view-model y reprennent). */
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); done() }

    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun copy(id: String) = runBlocking { c.dao.getCopy(id) }

    /** Au premier démarrage, l'assistant de Brix couvre l'écran : l'utilisateur le remet à plus tard. */
    @Before fun later() {
        shows(str(R.string.action_later))
        rule.onNodeWithText(str(R.string.action_later)).performClick()
    }

    @Test fun theSearchNarrowsTheCollection() {
        owned("75192-1", "Millennium Falcon")
        owned("10305-1", "Le château du Lion")
        shows("Millennium Falcon")
        rule.onNodeWithText("Le château du Lion").assertExists()

        rule.onNodeWithContentDescription(str(R.string.search)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("falcon")
        rule.waitForIdle()
        rule.onNodeWithText("Le château du Lion").assertDoesNotExist()
        rule.onNodeWithText("Millennium Falcon").assertExists()
    }

    @Test fun aCopyOpenedFromItsSetIsEditedThenDeletedAndBroughtBack() {
        val added = owned("10305-1", "Le château du Lion")
        shows("Le château du Lion")
        rule.onNodeWithText("Le château du Lion").performClick()
        rule.onNodeWithText(str(R.string.copies_title)).performScrollTo()
        rule.onAllNodesWithText("Le château du Lion").onFirst().assertExists()

        rule.onNodeWithText(str(R.string.status_sealed)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.status_built)).performClick()
        rule.onNodeWithText(str(R.string.save)).performScrollTo().performClick()
        until { copy(added.id)?.buildStatus == "BUILT" }
        until { runBlocking { c.journal.observe().first() }.any { it.copyId == added.id && str(R.string.status_built) in it.text } }

        rule.onNodeWithContentDescription(str(R.string.delete)).performClick()
        rule.onNodeWithText(str(R.string.delete)).performClick()
        until { copy(added.id)?.deleted == true }
        shows(str(R.string.undo))
        rule.onNodeWithText(str(R.string.undo)).performClick()
        until { copy(added.id)?.deleted == false }
    }

    @Test fun aSetAddedByNumberCreatesItsCopy() {
        rule.onNodeWithContentDescription(str(R.string.more)).performClick()
        rule.onNodeWithText(str(R.string.add_by_number)).performClick()
        rule.onNode(hasSetTextAction() and hasText(str(R.string.field_set_num))).performTextInput("10305")
        rule.onNodeWithText(str(R.string.add_as_owned)).performClick()
        until { runBlocking { c.dao.copiesOfSet("10305-1") }.any { !it.deleted && !it.wishlist } }
    }
}
