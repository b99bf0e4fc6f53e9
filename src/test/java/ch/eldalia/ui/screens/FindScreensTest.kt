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
import ch.eldalia.data.model.Field
import ch.eldalia.data.repo.FigScan
import ch.eldalia.data.repo.SeriesRepository
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.runBlocking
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
    private fun until(done: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); done() }
    private fun shows(m: SemanticsMatcher) = until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun owned(setNum: String) = runBlocking { c.dao.copiesOfSet(setNum) }.filter { !it.deleted && !it.wishlist }

    /** Brix's wizard covers the first start: the user puts it off. */
    private fun later() {
        shows(hasText(str(R.string.action_later)))
        rule.onNodeWithText(str(R.string.action_later)).performClick()
    }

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
        val card = hasText("75192 Millennium Falcon", substring = true)
        shows(card)
        rule.onNode(hasText(str(R.string.find_add_owned)) and hasAnyAncestor(card)).performScrollTo().performClick()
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
        rule.runOnIdle { codes.forEach { vm.boxSession.add(BoxItem(System.nanoTime(), FigScan(it, null), null, SeriesRepository.BoxOwnership.NEW, false)) } }
        rule.onNodeWithText(str(R.string.scan_add_n, 3)).performScrollTo().performClick()
        until { owned("71045-1").map { it.figCode }.sorted() == codes }
        until { vm.boxSession.isEmpty() }
    }

    @Test fun theRouletteOverFiveSealedSetsOpensThePickedOne() {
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
        val picked = names.filter { rule.onAllNodes(hasText("«  $it  »")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, picked.size)
        rule.onNodeWithText(str(R.string.roulette_open), substring = true).performClick()
        shows(hasText(str(R.string.copies_title)))
        shows(hasText(picked[0]))
    }
}
