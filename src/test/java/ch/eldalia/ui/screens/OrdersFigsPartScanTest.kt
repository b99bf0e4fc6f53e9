/*
 * Drives MainActivity under Robolectric on a tall phone-sized screen to check BrickLink orders,
 * loose minifigs, part scanning and the WebView screens end to end. Each test seeds the app
 * container c with runBlocking and reaches a screen by tapping a tab or by navigating through
 * NavProbe. It then acts on that screen and polls for up to WAIT_MS until the database or a view
 * reflects the change. The @Before step has to run first, because the Brix assistant covers the
 * first screen until it is postponed. The rule is built on StandardTestDispatcher so that screen
 * coroutines resume on the main thread.
 */
package ch.eldalia.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import ch.eldalia.WAIT_MS
import ch.eldalia.data.db.LooseFigEntity
import ch.eldalia.data.repo.PriceWatchRepository
import ch.eldalia.standins.HostInput
import ch.eldalia.ui.NavProbe
import ch.eldalia.ui.Routes
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Commandes BrickLink, minifigs en vrac, scan de pièces et écrans WebView, depuis MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OrdersFigsPartScanTest {
    // Sur le téléphone, les coroutines d'un écran reprennent sur le fil principal après leur
    // withContext(IO) ; le répartiteur par défaut du banc (Unconfined) les laisserait sur le fil IO,
    // d'où la navigation refusée (« setCurrentState must be called on the main thread »).
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * The application's container; tests write settings and rows through its stores and DAO, then
     * read results back from the same objects.
     */
    private val c = ApplicationProvider.getApplicationContext<BrikoApp>().container
    /**
     * Resolves a string resource through the activity, so matchers use the same text the screen
     * renders.
     */
    private fun str(id: Int) = rule.activity.getString(id)
    /**
     * Blocks until at least one node matches, failing the test after WAIT_MS; the String overload
     * matches on displayed text.
     */
    private fun shows(m: SemanticsMatcher) = rule.waitUntilAtLeastOneExists(m, WAIT_MS)
    private fun shows(text: String) = shows(hasText(text))

    /** L'assistant de Brix couvre le premier écran : l'utilisateur le remet à plus tard. */
    @Before fun later() {
        shows(str(R.string.action_later))
        rule.onNodeWithText(str(R.string.action_later)).performClick()
    }

    @Test fun aPlacedOrderIsListedAndItsCheckCountsALotToDone() {
        // All four BrickLink credential fields are stored before the orders tab is opened.
        runBlocking { c.settingsStore.update { it.copy(blConsumerKey = "bl-ck", blConsumerSecret = "bl-cs", blToken = "bl-t", blTokenSecret = "bl-ts") } }
        rule.onNodeWithText(str(R.string.nav_orders)).performClick()
        shows("Brick Fan Store")
        rule.onNodeWithText("Brick Fan Store").performClick()
        shows("Lion Knight")
        // Le lot sans couleur (la minifig, 1 commandée) vient en tête de « à compter ».
        rule.onAllNodesWithContentDescription(str(R.string.increase)).onFirst().performClick()
        // Passes once saved order 21000001 has exactly one lot with item cas562 and that lot's
        // counted value is 1, the single minifig ordered.
        rule.waitUntil(WAIT_MS) { c.orders.saved(21000001)?.lots?.single { it.itemNo == "cas562" }?.counted == 1 }
        // Once its count reaches the quantity ordered, the minifig's name is no longer shown among
        // the lots still to count.
        rule.onNodeWithText("Lion Knight").assertDoesNotExist()
    }

    @Test fun aCountedOrderGoesWholeIntoLoose() {
        runBlocking {
            c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test", blConsumerKey = "bl-ck", blConsumerSecret = "bl-cs", blToken = "bl-t", blTokenSecret = "bl-ts") }
            // Opens placed order 21000001 and saves it with counted equal to expected on every
            // lot, so the order is fully counted before its screen is shown.
            val check = c.orders.open(c.orders.placedOrders().single { it.order_id == 21000001L })
            c.orders.save(check.copy(lots = check.lots.map { it.copy(counted = it.expected) }))
        }
        // Navigates straight to the order route on the UI thread; NavProbe.nav must be set by
        // then, or the !! throws.
        rule.runOnUiThread { NavProbe.nav!!.navigate(Routes.order(21000001)) }
        shows(str(R.string.order_add_loose))
        // onNode needs exactly one editable field; the typed text becomes the tag that the check
        // below filters loose rows on.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("Cmd E13")
        rule.onNodeWithText(str(R.string.order_add_loose)).performClick()
        // La minifig n'est pas une pièce ; les trois lots de pièces arrivent, BrickLink 15573 sous son numéro Rebrickable.
        rule.waitUntil(WAIT_MS) { runBlocking { c.dao.activeLoose() }.filter { it.tags == "Cmd E13" }.map { "${it.partNum}/${it.colorId}×${it.quantity}" }.sorted() == listOf("3001/71×10", "32523/0×8", "3794b/72×20") }
    }

    @Test fun aLooseFigSetToZeroDisappearsAndUndoBringsItBack() {
        // Seeds a single loose minifig, so the figures screen has one row and exactly one decrease
        // button.
        runBlocking { c.dao.upsertLooseFigs(listOf(LooseFigEntity("f1", "sw0001", "Luke Skywalker"))) }
        rule.onNodeWithContentDescription(str(R.string.figs_title)).performClick()
        shows("Luke Skywalker")
        rule.onNodeWithContentDescription(str(R.string.decrease)).performClick()
        // L'horloge du banc n'avance qu'image par image ici : le snackbar (court) reste le temps du test.
        rule.mainClock.autoAdvance = false
        fun has(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        // Each try lets the app go idle and then moves the paused clock by one frame, until undo
        // is shown and the figure is gone.
        rule.waitUntil(WAIT_MS) { rule.waitForIdle(); rule.mainClock.advanceTimeByFrame(); has(str(R.string.undo)) && !has("Luke Skywalker") }
        rule.onNodeWithText(str(R.string.undo)).performClick()
        // Automatic clock advance is restored so that the last wait runs with the clock moving on
        // its own.
        rule.mainClock.autoAdvance = true
        shows("Luke Skywalker")
    }

    @Test fun aScannedPartIsAddedToLoose() {
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") } }
        // Writes a 120×80 solid red PNG to a temp file; it is the photo the picker hands back.
        val photo = File.createTempFile("brique", ".png").apply {
            val bmp = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Par la sonde : en décembre, le cadeau caché de l'Avent se pose sur l'onglet Vrac.
        rule.runOnUiThread { NavProbe.nav!!.navigate(Routes.LOOSE) }
        // Waits for the scan entry by content description, since it has no visible text to match.
        shows(hasContentDescription(str(R.string.ps_title)))
        rule.onNodeWithContentDescription(str(R.string.ps_title)).performClick()
        shows(str(R.string.ps_photo_single))
        rule.onNodeWithText(str(R.string.ps_photo_single)).performClick()
        // nextPicture is set before answerPicker runs on the UI thread, because answerPicker
        // delivers whatever picture is stored there.
        HostInput.nextPicture = photo
        rule.runOnUiThread { HostInput.answerPicker(rule.activity) }
        shows(str(R.string.ps_add_checked))
        rule.onNodeWithText(str(R.string.ps_add_checked)).performScrollTo().performClick()
        // The sum of quantities over all active loose rows must be exactly 1, meaning one scanned
        // part was added once.
        rule.waitUntil(WAIT_MS) { runBlocking { c.dao.activeLoose() }.sumOf { it.quantity } == 1 }
    }

    @Test fun theWebViewScreensOpenTheirPage() {
        // Navigates to route and waits until the first WebView found in the window has loaded
        // exactly url.
        fun opens(route: String, url: String) {
            rule.runOnUiThread { NavProbe.nav!!.navigate(route) }
            // Depth-first search from a root view through every ViewGroup child; it returns the
            // first WebView met, or null if there is none.
            fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            // Robolectric's WebView shadow records the last URL loaded, and the check retries
            // until that URL equals url.
            rule.waitUntil("WebView sur \$url", WAIT_MS) { find(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } == url }
        }
        opens(Routes.LEGO_WISHLIST, LEGO_WISHLIST_URL)
        // The expected URL comes from the same searchUrl function, applied to the first entry of
        // searchShops and set 10305-1.
        opens(Routes.shopSearch("10305-1"), PriceWatchRepository.searchUrl(PriceWatchRepository.searchShops.first(), "10305-1"))
    }
}
