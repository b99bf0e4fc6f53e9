/*
 * Drives MainActivity under Robolectric to check missing parts, dismantling, receiving ordered
 * parts, Rebrickable sync, tracked shop offers, the minifig gallery and series variants. Each test
 * seeds the app container c directly, opens a route through NavProbe and taps through the screen.
 * It then polls the DAO, the settings store or the Rebrickable client until the expected state
 * appears. until calls waitForIdle on every try, so view-model jobs resuming on the main thread
 * get to finish between checks. shows and the @Before dismissal of the Brix assistant are built on
 * until.
 */
package ch.eldalia.ui.screens

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import ch.eldalia.data.model.ItemKind
import ch.eldalia.ui.NavProbe
import ch.eldalia.ui.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pièces manquantes, démontage, réception, synchro Rebrickable, offres suivies, minifigs et séries, depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PartsPricesTest {
    /**
     * No test dispatcher is passed here; coroutine progress between checks comes from the
     * waitForIdle inside until.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ApplicationProvider.getApplicationContext<BrikoApp>().container
    private fun str(id: Int) = rule.activity.getString(id)
    /** Attend [done] en laissant tourner le fil principal (les jobs du view-model y reprennent). */
    private fun until(done: () -> Boolean) = rule.waitUntil(WAIT_MS) { rule.waitForIdle(); done() }
    /**
     * True once any node shows exactly this text; as a wait, it fails the test after WAIT_MS.
     */
    private fun shows(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Navigates on the UI thread; NavProbe.nav must be set by then, or the !! throws.
     */
    private fun go(route: String) = rule.runOnUiThread { NavProbe.nav!!.navigate(route) }

    /** L'assistant de Brix couvre le premier écran : l'utilisateur le remet à plus tard. */
    @Before fun later() {
        shows(str(R.string.action_later))
        rule.onNodeWithText(str(R.string.action_later)).performClick()
    }

    @Test fun aDismantledCopyPutsItsPartsLessTheMissingOnesInLoose() {
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") } }
        // Adds a copy of 10305-1 and records 2 bricks 3001 in color 71 as missing, with all
        // optional fields left null.
        val copy = runBlocking { c.collection.addCopy("10305-1").also { c.collection.setMissing(it.id, "3001", 71, 2, null, null, null, null, null) } }
        go(Routes.dismantle(copy.id))
        shows(str(R.string.load_inventory))
        rule.onNodeWithText(str(R.string.load_inventory)).performClick()
        // 268 pièces hors rechange dans l'inventaire, moins les 2 × 3001 manquantes.
        shows(rule.activity.getString(R.string.dismantle_confirm_button, 266))
        rule.onNodeWithText(rule.activity.getString(R.string.dismantle_confirm_button, 266)).performClick()
        rule.onNodeWithText(str(R.string.dmsg_continue)).performClick()
        // Total loose quantity must be 266, and the single 3001 row must hold 34; that fits 36 in
        // the inventory less the 2 marked missing.
        until { runBlocking { c.dao.activeLoose() }.let { l -> l.sumOf { it.quantity } == 266 && l.single { it.partNum == "3001" }.quantity == 34 } }
    }

    @Test fun partsMarkedMissingFromTheInventoryAreCountedAndInTheBrickLinkXml() {
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") } }
        val copy = runBlocking { c.collection.addCopy("10305-1") }
        go(Routes.missing(copy.id))
        shows(str(R.string.load_inventory))
        rule.onNodeWithText(str(R.string.load_inventory)).performClick()
        shows(str(R.string.filter_parts))
        // Filters the inventory down to the 2 x 4 brick, so the mark button below applies to that
        // part.
        rule.onNode(hasSetTextAction()).performTextInput("Brick 2 x 4")
        rule.onNodeWithText(str(R.string.mark_missing)).performClick()
        shows("+")
        // The final check expects quantity 2 after marking the part and tapping + once.
        rule.onNodeWithText("+").performClick()
        // Waits until the copy has exactly one missing row: part 3001, color 71, quantity 2.
        until { runBlocking { c.dao.missingForCopy(copy.id) }.singleOrNull()?.let { it.partNum == "3001" && it.colorId == 71 && it.quantity == 2 } == true }
        // La liste BrickLink reprend la pièce sous ses numéros BrickLink.
        rule.onNodeWithContentDescription(str(R.string.export_missing_parts_content_description)).performClick()
        shows(str(R.string.copy_clipboard))
        rule.onNodeWithText(str(R.string.copy_clipboard)).performScrollTo().performClick()
        // Reads the text of the first clip item; with no clip, toString yields the text null, and
        // the assertion then fails with it as the message.
        val xml = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()
        // Color 71 stored in the app must appear as 86 in the XML, the same 71 to 86 pairing
        // passed to setLoose in the sync test.
        assertTrue(xml, "<ITEMID>3001</ITEMID>" in xml && "<COLOR>86</COLOR>" in xml)
    }

    @Test fun orderedPartsReceivedInFullLeaveNothingMissing() {
        val copy = runBlocking {
            c.collection.addCopy("10305-1").also {
                c.collection.setMissing(it.id, "3001", 71, 2, null, null, "Brick 2 x 4", "Light Bluish Gray", null)
                // Marks the copy's missing part as ordered under reference BL#123; the receive
                // screen is expected to show that reference.
                c.partOrders.markOrdered(listOf(it.id), "BL#123")
            }
        }
        go(Routes.receive(copy.id))
        shows(rule.activity.getString(R.string.receive_order_ref, "BL#123"))
        rule.onNodeWithText(str(R.string.receive_all)).performClick()
        rule.onNodeWithText(str(R.string.receive_apply)).performClick()
        // Receiving everything must empty the missing list, set the part order's status to DONE
        // and flag the copy's parts as checked; all three are checked in one poll.
        until { runBlocking { c.dao.missingForCopy(copy.id).isEmpty() && c.dao.partOrder(copy.id)?.status == "DONE" && c.dao.getCopy(copy.id)!!.partsChecked } }
    }

    @Test fun aLoosePartIsSentToTheRebrickablePartList() {
        val token = runBlocking {
            c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") }
            // Logs in so that a Rebrickable user token is stored; the token is read back below and
            // used for direct API checks.
            c.rebrickableSync.loginAndStoreToken("anna", "brique")
            // Adds 5 loose bricks 3001 in color 71, paired with 3001 and 86 as the other part and
            // color numbers.
            c.collection.setLoose("3001", 71, 5, "3001", 86, "Brick 2 x 4", "Light Bluish Gray", null)
            c.settingsStore.current().rebrickableUserToken
        }
        go(Routes.STATUS)
        shows(str(R.string.action_resync))
        rule.onNodeWithText(str(R.string.action_resync)).performClick()
        // Checks both sides: the local Rebrickable snapshot, and, through the API with the stored
        // token, whether any of the user's part lists holds 3001 with quantity 5.
        until { runBlocking { c.dao.rbPartSnapshot().any { it.partNum == "3001" && it.quantity == 5 } && c.rebrickable.partLists(token).any { l -> c.rebrickable.partListParts(token, l.id).any { it.part.partNum == "3001" && it.quantity == 5 } } } }
    }

    @Test fun checkingATrackedShopLinkFromTheSetSheetReadsItsPriceAndStock() {
        // One copy with one tracked shop link, so activeLinks has to end up with a single row.
        runBlocking { c.collection.addCopy("75192-1"); c.priceWatch.addLink("75192-1", "https://shop.eldalia.test/p/75192-1") }
        go(Routes.set("75192-1"))
        shows(str(R.string.offers_check_now))
        rule.onNodeWithText(str(R.string.offers_check_now)).performScrollTo().performClick()
        // The check must store a price of 799.0 and inStock true on that one link.
        until { runBlocking { c.dao.activeLinks() }.singleOrNull()?.let { it.price == 799.0 && it.inStock == true } == true }
    }

    @Test fun checkingAllTrackedPricesReadsTheLinksOfEverySet() {
        val sets = listOf("75192-1", "10305-1", "21348-1")
        // One copy and one link per set, all on the same test host, so the links can be filtered
        // together later.
        runBlocking { sets.forEach { c.collection.addCopy(it); c.priceWatch.addLink(it, "https://shop.eldalia.test/p/$it") } }
        go(Routes.set("75192-1"))
        shows(str(R.string.offers_check_all))
        rule.onNodeWithText(str(R.string.offers_check_all)).performScrollTo().performClick()
        // Only links on the test host are counted; all three must have a price, which shows that
        // links of sets other than the open one were read.
        until { runBlocking { c.dao.activeLinks() }.filter { "shop.eldalia.test" in it.url }.let { l -> l.size == 3 && l.all { it.hasPrice } } }
    }

    /**
     * Only owning 75192-1 is set up here, with no API key, and its figures must still appear in
     * the gallery.
     */
    @Test fun theGalleryListsTheFiguresOfAnOwnedSet() {
        runBlocking { c.collection.addCopy("75192-1") }
        go(Routes.MINIFIGS)
        shows("Han Solo")
        rule.onNodeWithText("Princess Leia").assertExists()
    }

    @Test fun theVariantsOfASeriesAreFetchedFromTheSetSheet() {
        // The copy is added with kind COLLECTIBLE, and the Rebrickable key is set for the variant
        // lookup.
        runBlocking { c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test") }; c.collection.addCopy("71045-0", kind = ItemKind.COLLECTIBLE) }
        go(Routes.set("71045-0"))
        shows(str(R.string.variants_search))
        rule.onNodeWithText(str(R.string.variants_search)).performScrollTo().performClick()
        // Variant numbers are sorted before the comparison, so the order in which they are fetched
        // does not matter.
        until { runBlocking { c.dao.variantsOf("71045-0") }.map { it.variantNum }.sorted() == listOf("71045-1", "71045-2", "71045-3") }
    }
}
