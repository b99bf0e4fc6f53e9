/*
 * Drives the find, minifigure box scan, roulette and list import flows from MainActivity under
 * Robolectric, with the real container. Tests that search, scan or import first set a Rebrickable
 * key. They act through nodes matched by resource strings or set titles, then poll the DAO until
 * owned copies or field values appear. HostInput carries the next barcode or picture: a test sets
 * it before the scanner or picker flow asks for one. openFind calls later first, because the
 * wizard covers the screen until it is dismissed.
 */
package ch.eldalia.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.WAIT_MS
import ch.eldalia.data.model.Field
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.SeriesRepository
import ch.eldalia.ui.MainViewModel
import ch.eldalia.standins.HostInput
import kotlinx.coroutines.runBlocking
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Recherche, scan de boîtes de minifigurines et roulette, depuis MainActivity avec le vrai container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class FindScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ApplicationProvider.getApplicationContext<BrikoApp>().container
    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /** Waits for [done] while the main thread runs (the view-model's jobs resume there). */
    private fun until(done: () -> Boolean) = rule.waitUntil(WAIT_MS) { rule.waitForIdle(); done() }
    /**
     * Waits until at least one node matches, which lets tests wait on substring and ancestor
     * matchers as well as plain text.
     */
    private fun shows(m: SemanticsMatcher) = until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Copies of the set that count as owned: not deleted and not on the wishlist.
     */
    private fun owned(setNum: String) = runBlocking { c.dao.copiesOfSet(setNum) }.filter { !it.deleted && !it.wishlist }

    /** Brix's wizard covers the first start: the user puts it off. */
    private fun later() {
        shows(hasText(str(R.string.action_later)))
        rule.onNodeWithText(str(R.string.action_later)).performClick()
    }

    /**
     * Opens the find screen from its icon and waits for its explanation text.
     */
    private fun openFind() {
        later()
        rule.onNodeWithContentDescription(str(R.string.find_title)).performClick()
        shows(hasText(str(R.string.find_explain)))
    }

    @Test fun aSetFoundByNameIsAddedAsOwned() {
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") } }
        openFind()
        rule.onNode(hasSetTextAction()).performTextInput("millennium")
        rule.onNodeWithText("Chercher").performClick()
        // The card is matched by a substring of its title, so the add button can be picked inside
        // that card alone.
        val card = hasText("75192 Millennium Falcon", substring = true)
        shows(card)
        rule.onNode(hasText(str(R.string.find_add_owned)) and hasAnyAncestor(card)).performScrollTo().performClick()
        // A second button, find_add, confirms, and only then does an owned copy appear.
        rule.onNodeWithText(str(R.string.find_add)).performClick()
        until { owned("75192-1").isNotEmpty() }
    }

    @Test fun threeBoxesOfASeriesArePlaced() {
        openFind()
        rule.onNodeWithText(str(R.string.find_figures)).performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("71045")
        rule.onNodeWithText(str(R.string.continue_label)).performClick()
        shows(hasText(str(R.string.scan_first)))
        // The session lives in the view-model; the boxes stand for three scans of the series.
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        val codes = listOf("6484917", "6484919", "6484920")
        // Items are put into the session on the idle main thread with ownership NEW, so the add
        // button names three boxes.
        rule.runOnIdle { codes.forEach { vm.boxSession.add(BoxItem(System.nanoTime(), FigScan(it, null), null, SeriesRepository.BoxOwnership.NEW, false)) } }
        rule.onNodeWithText(str(R.string.scan_add_n, 3)).performScrollTo().performClick()
        // Each placed box becomes an owned copy of the series set carrying its code, and the
        // session is emptied afterwards.
        until { owned("71045-1").map { it.figCode }.sorted() == codes }
        until { vm.boxSession.isEmpty() }
    }

    @Test fun theRouletteOverFiveSealedSetsOpensThePickedOne() {
        // Five sets whose numbers are built from the loop index, all with the same piece count, so
        // they can all fall within the small size range picked later.
        val names = (1..5).map { "Boîte scellée $it" }
        runBlocking {
            names.forEachIndexed { i, n ->
                val s = "4010$i-1"
                c.collection.addCopy(s)
                c.catalog.setManualValue(s, Field.NAME, n)
                c.catalog.setManualValue(s, Field.PIECES, "120")
            }
        }
        later()
        shows(hasText(names[0]))
        rule.onNodeWithContentDescription(str(R.string.roulette_title)).performClick()
        shows(hasText(str(R.string.roulette_open), substring = true))
        // Back to the size choice: picking a size spins the wheel again.
        rule.onNodeWithText(str(R.string.roulette_change), substring = true).performClick()
        rule.onNodeWithText(str(R.string.size_small_range)).performClick()
        shows(hasText(str(R.string.roulette_open), substring = true))
        // The wheel shows its pick between guillemets with two spaces on each side, and exactly
        // one name must match that form.
        val picked = names.filter { rule.onAllNodes(hasText("«  $it  »")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, picked.size)
        rule.onNodeWithText(str(R.string.roulette_open), substring = true).performClick()
        // Opening the pick leads to its set sheet, shown by the copies title and the picked name.
        shows(hasText(str(R.string.copies_title)))
        shows(hasText(picked[0]))
    }

    @Test fun aWishedSetAddedAsOwnedLeavesTheWishlistOnRequest() {
        // The set starts as a wished copy. After it is added as owned and the wishlist prompt is
        // accepted, a single non-deleted row remains and it is no longer wished.
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") }; c.collection.addCopy("10497-1", wishlist = true) }
        openFind()
        rule.onNode(hasSetTextAction()).performTextInput("galaxy")
        rule.onNodeWithText("Chercher").performClick()
        val card = hasText("10497 Galaxy Explorer", substring = true)
        shows(card)
        rule.onNode(hasText(str(R.string.find_add_owned)) and hasAnyAncestor(card)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.find_add)).performClick()
        shows(hasText(str(R.string.wish_remove)))
        rule.onNodeWithText(str(R.string.wish_remove)).performClick()
        until { runBlocking { c.dao.copiesOfSet("10497-1") }.filter { !it.deleted }.map { it.wishlist } == listOf(false) }
    }

    @Test fun aScannedBoxBarcodeFindsItsSetAndThePairingIsKept() {
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") } }
        openFind()
        // The code is set before the scan button is pressed, so the scanner flow gets it as soon
        // as it asks.
        HostInput.nextCode = "5702017191553"
        rule.onNodeWithText("Scanner un code-barres").performClick()
        val card = hasText("75192 Millennium Falcon", substring = true)
        shows(card)
        rule.onNode(hasText(str(R.string.find_add_owned)) and hasAnyAncestor(card)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.find_add)).performClick()
        until { owned("75192-1").isNotEmpty() }
        // Adding keeps the pairing: the scanned code is stored as a MANUAL EAN field of the set.
        until { runBlocking { c.dao.allFieldValues() }.any { it.setNum == "75192-1" && it.field == "EAN" && it.source == "MANUAL" } }
    }

    @Test fun aPhotoOfTheBoxLabelFindsItsSet() {
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") } }
        // Draws the set number in large black type on a white image, which the photo flow must
        // read to find the set.
        val label = BufferedImage(600, 240, BufferedImage.TYPE_INT_RGB)
        with(label.createGraphics()) {
            color = Color.WHITE; fillRect(0, 0, 600, 240); color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.BOLD, 72); drawString("75192", 40, 150)
        }
        openFind()
        rule.onNodeWithText("Photographier mes sets").performClick()
        // The picture file is set after the picker has opened, and answerPicker then hands it to
        // the activity on the UI thread.
        HostInput.nextPicture = File.createTempFile("box", ".png").also { ImageIO.write(label, "png", it) }
        rule.runOnUiThread { HostInput.answerPicker(rule.activity) }
        shows(hasText("75192 Millennium Falcon", substring = true))
    }

    @Test fun aPastedListAddsItsKnownSets() {
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") } }
        later()
        rule.onNodeWithContentDescription(str(R.string.more)).performClick()
        rule.onNodeWithText(str(R.string.import_list)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("10305, 75192 et 1234567")
        rule.onNodeWithText(str(R.string.import_list_analyze)).performClick()
        // The summary takes three counts. Two known sets and one unknown number give 2, 0 and 1
        // here, and the add button then names 2 sets.
        shows(hasText(str(R.string.import_list_summary, 2, 0, 1)))
        rule.onNodeWithText(str(R.string.import_list_add, 2)).performScrollTo().performClick()
        // Only the known sets are added, one owned copy each.
        until { owned("10305-1").size == 1 && owned("75192-1").size == 1 }
    }
}
