/*
 * Drives the collection screens from MainActivity under Robolectric on a tall phone-sized screen,
 * with the real container behind them. Tests put data in straight through the repositories. They
 * act through Compose semantics nodes found by string resource or text, then poll the DAO or the
 * journal until the change shows. The @Before step dismisses the first-start wizard, so every test
 * begins on the main screen. Tests that need a deeper screen navigate through NavProbe.nav instead
 * of tapping their way there.
 */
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
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.WAIT_MS
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.Field
import ch.eldalia.ui.NavProbe
import ch.eldalia.ui.Routes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.content.Intent
import ch.eldalia.util.InsurancePdfTest
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Collection, fiche set, exemplaire et ajout, conduits depuis MainActivity avec le vrai container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CollectionScreensTest {
    /**
     * The rule launches MainActivity itself, so the wizard and the collection are already up when
     * each test body starts.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ApplicationProvider.getApplicationContext<BrikoApp>().container
    private fun str(id: Int) = rule.activity.getString(id)

    /**
     * Adds one owned copy and gives its set a manual catalogue name, so the list shows that name.
     */
    private fun owned(setNum: String, name: String): CopyEntity = runBlocking {
        c.collection.addCopy(setNum).also { c.catalog.setManualValue(setNum, Field.NAME, name) }
    }

    /** Attend [done] en laissant tourner le fil principal (les jobs du view-model y reprennent). */
    private fun until(done: () -> Boolean) = rule.waitUntil(WAIT_MS) { rule.waitForIdle(); done() }

    /**
     * Waits until at least one node carries exactly this text.
     */
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the copy row fresh from the DAO; polling it is how tests see that an edit was saved.
     */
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

        // The lowercase query still matches the capitalised name, and waitForIdle lets the
        // filtered list recompose before the checks.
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

        // A new copy starts as sealed. Choosing built and saving must write BUILT to the row and
        // add a journal entry whose text names the status.
        rule.onNodeWithText(str(R.string.status_sealed)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.status_built)).performClick()
        rule.onNodeWithText(str(R.string.save)).performScrollTo().performClick()
        until { copy(added.id)?.buildStatus == "BUILT" }
        until { runBlocking { c.journal.observe().first() }.any { it.copyId == added.id && str(R.string.status_built) in it.text } }

        // The icon opens a confirmation whose button has the same label. Deleting only flags the
        // row as deleted, which is why undo can bring the same row back.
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
        // The field is found by its label; the stored copy carries the number with the -1 suffix.
        rule.onNode(hasSetTextAction() and hasText(str(R.string.field_set_num))).performTextInput("10305")
        rule.onNodeWithText(str(R.string.add_as_owned)).performClick()
        until { runBlocking { c.dao.copiesOfSet("10305-1") }.any { !it.deleted && !it.wishlist } }
    }

    @Test fun selectedCopiesGetABulkStatusThatUndoTakesBack() {
        val copies = listOf(owned("75192-1", "Millennium Falcon"), owned("10305-1", "Le château du Lion"))
        shows("Millennium Falcon")
        // A long press starts selection and select all takes in the second copy. Applying the bulk
        // status dialog as it opens gives BUILT to both, and undo puts both back to SEALED.
        rule.onNodeWithText("Millennium Falcon").performTouchInput { longClick() }
        rule.onNodeWithContentDescription(str(R.string.select_all)).performClick()
        rule.onNodeWithContentDescription(str(R.string.bulk_actions)).performClick()
        rule.onNodeWithText(str(R.string.bulk_status)).performClick()
        rule.onNodeWithText(str(R.string.apply)).performClick()
        until { copies.all { copy(it.id)?.buildStatus == "BUILT" } }
        shows(str(R.string.undo))
        rule.onNodeWithText(str(R.string.undo)).performClick()
        until { copies.all { copy(it.id)?.buildStatus == "SEALED" } }
    }

    // Un champ de texte dans un dialogue ne devient jamais inactif avec une taille d'écran imposée (Robolectric, issue 8460) : écran par défaut.
    @Config(qualifiers = "notnight")
    @Test fun aCopyLentToPaulShowsSince() {
        val lent = owned("10305-1", "Le château du Lion")
        // Goes straight to the copy screen through the navigation controller on the UI thread.
        rule.runOnUiThread { NavProbe.nav!!.navigate(Routes.copy(lent.id)) }
        rule.onNodeWithText(str(R.string.sit_lend)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasSetTextAction() and hasText(str(R.string.col_lent_to))).performTextInput("Paul")
        rule.onNodeWithText(str(R.string.ok)).performClick()
        until { copy(lent.id)?.let { it.lent && it.lentTo == "Paul" } == true }
        // The lent-since string is formatted with an empty date and trimmed, so the substring
        // match holds whatever date the screen shows.
        until { rule.onAllNodes(hasText(rule.activity.getString(R.string.lent_since, "Paul", "").trim(), substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aSetRefreshedFromItsSheetGetsTheCatalogueFields() {
        // The key lets the refresh button fetch the set. Success shows as a NAME field whose
        // source is REBRICKABLE and as the fetched name on screen.
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") }; c.collection.addCopy("42115-1") }
        rule.runOnUiThread { NavProbe.nav!!.navigate(Routes.set("42115-1")) }
        rule.onNodeWithContentDescription(str(R.string.refresh_set)).performClick()
        until { runBlocking { c.dao.fieldValues("42115-1") }.any { it.field == Field.NAME.name && it.source == "REBRICKABLE" } }
        shows("Lamborghini Sián FKP 37")
    }

    /** L'intent remis au dernier sélecteur de partage lancé (une demande de permission peut précéder). */
    private fun shared(): Intent? = generateSequence { shadowOf(rule.activity).nextStartedActivity }
        .lastOrNull { it.action == Intent.ACTION_CHOOSER }?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)

    @Test fun theLegoComWishlistOpensFromTheWishlist() {
        rule.onNodeWithText(str(R.string.situation_wishlist)).performClick()
        // The wishlist view's icon opens the screen for the online wishlist, checked by its
        // explanation text and the current route.
        rule.onNodeWithContentDescription(str(R.string.wish_title)).performClick()
        shows(str(R.string.wish_explain))
        rule.runOnIdle { assertEquals(Routes.LEGO_WISHLIST, NavProbe.nav?.currentDestination?.route) }
    }

    // Robolectric n'a pas de moteur PDF : les shadows d'InsurancePdfTest donnent un canevas aux pages et gardent leurs textes.
    @Config(shadows = [InsurancePdfTest.Doc::class, InsurancePdfTest.Page::class])
    @Test fun theWishlistIsSharedAsTextThenAsPdf() {
        val wishes = mapOf("10497-1" to "Galaxy Explorer", "21348-1" to "Le conte du dragon rouge")
        // Two wished copies with manual names. The text share must carry each name and a product
        // link built from the number without its -1 suffix.
        runBlocking { wishes.forEach { (n, name) -> c.collection.addCopy(n, wishlist = true); c.catalog.setManualValue(n, Field.NAME, name) } }
        rule.onNodeWithText(str(R.string.situation_wishlist)).performClick()
        rule.onNodeWithContentDescription(str(R.string.share_wish_title)).performClick()
        rule.onNodeWithText(str(R.string.via_text)).performClick()
        val text = shared()!!.getStringExtra(Intent.EXTRA_TEXT)!!
        wishes.forEach { (n, name) -> assertTrue(text, name in text && "lego.com/fr-ch/product/${n.removeSuffix("-1")}" in text) }

        // Pages kept by the shadows are cleared so that single() sees only the page of this PDF.
        InsurancePdfTest.pages.clear()
        rule.onNodeWithText(str(R.string.share_wish_do)).performClick()
        var pdf: Intent? = null
        // The PDF chooser may start after the click returns, so the test polls for it instead of
        // reading it at once.
        until { pdf = shared(); pdf != null }
        assertEquals("application/pdf", pdf!!.type)
        // The footer carries today's date in the default date format, so the expected text is
        // built the same way.
        val footer = rule.activity.getString(R.string.share_wish_footer, DateFormat.getDateInstance().format(Date()))
        assertTrue(InsurancePdfTest.pages.single().let { p -> footer in p && wishes.values.all { it in p } })
    }
}
