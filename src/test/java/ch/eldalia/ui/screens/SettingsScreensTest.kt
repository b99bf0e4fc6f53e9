/*
 * Drives MainActivity under Robolectric with the app's real container to check settings,
 * statistics, alerts and the change journal. It also covers NAS backup and sync, Excel export and
 * import, the FAQ, seasons and the dark theme. Small helpers wrap the common steps: nav taps the
 * first node with a text, tap waits for that node and scrolls to it, type fills the text field
 * carrying a label, and pick answers the file picker through HostInput. until lets the main looper
 * run between tries, so view-model work and DAO writes land before each check. NAS tests point the
 * settings at a WebDAV test host through nas, and offMain keeps blocking sync work off the main
 * thread while that thread keeps running.
 */
package ch.eldalia.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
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
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.WAIT_MS
import ch.eldalia.data.db.AlertEntity
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.model.Field
import ch.eldalia.data.net.json
import ch.eldalia.data.repo.Money
import ch.eldalia.data.repo.SyncPayload
import ch.eldalia.standins.HostInput
import ch.eldalia.ui.MainViewModel
import ch.eldalia.ui.season.Season
import ch.eldalia.ui.season.SeasonSecret
import ch.eldalia.util.Xlsx
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Réglages, statistiques, alertes, journal et FAQ, conduits depuis MainActivity avec le vrai container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SettingsScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ApplicationProvider.getApplicationContext<BrikoApp>().container
    private fun str(id: Int) = rule.activity.getString(id)
    /**
     * Exact text match through onAllNodesWithText; the wait fails the test after WAIT_MS.
     */
    private fun shows(text: String) = rule.waitUntil(WAIT_MS) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Attend un effet hors de l'écran ; le looper principal (mis en pause par Robolectric) avance entre deux essais. */
    private fun until(done: () -> Boolean) = rule.waitUntil(WAIT_MS) { rule.waitForIdle(); done() }
    /**
     * Taps the first node showing the string, without waiting or scrolling, so the node must
     * already be composed.
     */
    private fun nav(id: Int) = rule.onAllNodesWithText(str(id)).onFirst().performClick()
    /**
     * Waits for the label and scrolls the first match into view before tapping it; the first match
     * is used when the label appears more than once.
     */
    private fun tap(id: Int) { shows(str(id)); rule.onAllNodesWithText(str(id)).onFirst().performScrollTo().performClick() }
    /**
     * Targets the editable node whose text matches the label, so onNode needs exactly one such
     * field on screen.
     */
    private fun type(label: Int, text: String) = rule.onNode(hasSetTextAction() and hasText(str(label))).performScrollTo().performTextInput(text)
    /** Le sélecteur de fichiers (créer ou ouvrir un document) rend [f]. */
    private fun pick(f: File) { HostInput.nextPicture = f; rule.runOnUiThread { HostInput.answerPicker(rule.activity) } }
    /**
     * Base URL of the WebDAV test host shared by the NAS tests; the sync tests append a unique
     * sub-folder to it.
     */
    private val dav = "https://nas.eldalia.test:8443/"
    /**
     * Stores the NAS URL, user, password and certificate pin; the pin defaults to empty.
     */
    private fun nas(url: String, pin: String = "") = runBlocking {
        c.settingsStore.update { it.copy(webdavUrl = url, webdavUser = "eldalia", webdavPassword = "brique-nas", webdavCertPin = pin) }
    }

    /** L'assistant de Brix couvre le premier écran : l'utilisateur le remet à plus tard. */
    @Before fun later() { shows(str(R.string.action_later)); nav(R.string.action_later) }

    @Test fun aFirstNameAndANasUrlTypedInSettingsAreSaved() {
        nav(R.string.nav_settings)
        tap(R.string.set_g_sync)
        type(R.string.first_name, "Léa")
        type(R.string.nas_url, "https://nas.example/dav/")
        rule.onNodeWithText(str(R.string.save)).performClick()
        // After Save, both typed values must be in the stored settings, and they are checked
        // together in one poll.
        until { runBlocking { c.settingsStore.current() }.let { it.firstName == "Léa" && it.webdavUrl == "https://nas.example/dav/" } }
    }

    @Test fun theStatsShowTheValueOfASealedAndABuiltSet() {
        runBlocking {
            c.collection.addCopy("10305-1")
            // The sealed copy of 10305-1 is given a new price of 100 CHF.
            c.catalog.setManualValue("10305-1", Field.VALUE_NEW, "100.00 CHF")
            val built = c.collection.addCopy("42115-1")
            c.collection.updateCopy(built.copy(buildStatus = "BUILT"))
            // Un set construit vaut son prix d'occasion, un set scellé son prix neuf.
            c.catalog.setManualValue("42115-1", Field.VALUE_NEW, "500.00 CHF")
            c.catalog.setManualValue("42115-1", Field.VALUE_USED, "200.00 CHF")
        }
        nav(R.string.nav_stats)
        // 300 CHF is 100 for the sealed set plus the 200 used price of the built one; 600 CHF is
        // 100 plus 500, the sum of the two new prices.
        shows(Money(300.0, "CHF").toString())
        rule.onNodeWithText(Money(600.0, "CHF").toString()).assertExists()
        // Two readings on one day: that day's value is the later one.
        val noon = 1_699_963_200_000L
        // Two snapshots 60 000 ms apart, one minute, priced 100 and 120.
        val snaps = listOf(noon to 100.0, noon + 60_000 to 120.0)
            .map { (t, a) -> PriceSnapshotEntity(setNum = "10305-1", kind = "NEW", source = "BE", amount = a, currency = "CHF", date = t) }
        val lib = runBlocking { c.collection.observeLibrary().first() }
        // valueHistory keeps one point for that day, the later reading at 120.
        assertEquals(listOf(noon + 60_000 to 120.0), valueHistory(lib, snaps).value)
    }

    @Test fun anInsertedAlertShowsInTheAlertsAndIsReadOnLeaving() {
        // Inserted straight into the DAO, so the alerts screen has a DEAL entry carrying this
        // message.
        runBlocking { c.dao.insertAlert(AlertEntity(setNum = "10305-1", type = "DEAL", message = "Meilleur prix 249 CHF")) }
        rule.onNodeWithContentDescription(str(R.string.alerts)).performClick()
        shows("Meilleur prix 249 CHF")
        // The deal type label has to appear at least once; onFirst tolerates it appearing more
        // than once.
        rule.onAllNodesWithText(str(R.string.notif_deal)).onFirst().assertExists()
        rule.onNodeWithContentDescription(str(R.string.back)).performClick()
        // Leaving the screen with back must mark every stored alert as read.
        until { runBlocking { c.dao.observeAlerts().first() }.all { it.read } }
    }

    @Test fun restoringAJournalEntryBringsBackTheOldValue() {
        val copy = runBlocking { c.collection.addCopy("10305-1") }
        // The change goes through the activity-scoped MainViewModel instead of the DAO, so it
        // follows the app's update path.
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        rule.runOnIdle { vm.updateCopy(copy.copy(buildStatus = "BUILT")) }
        // Waits for BUILT to be stored before the journal is opened.
        until { runBlocking { c.dao.getCopy(copy.id) }?.buildStatus == "BUILT" }
        nav(R.string.nav_settings)
        tap(R.string.set_g_data)
        tap(R.string.journal_title)
        shows(str(R.string.journal_restore_before))
        tap(R.string.journal_restore_before)
        rule.onNodeWithText(str(R.string.restore)).performClick()
        // Restoring the earlier value has to bring the copy back to SEALED, the status it had
        // right after addCopy.
        until { runBlocking { c.dao.getCopy(copy.id) }?.buildStatus == "SEALED" }
    }

    /**
     * Lance [block] hors du fil principal et l'attend en laissant tourner ce fil : la synchro automatique du
     * view-model y reprend en tenant le verrou de la synchro, qu'un runBlocking sur ce fil ne rendrait jamais.
     */
    private fun <T : Any> offMain(block: suspend () -> T): T {
        // T : Any keeps null free to mean not finished; if block throws, the thread ends without
        // setting the value, and until times out.
        val done = AtomicReference<T>()
        // runBlocking runs on a new thread, which leaves the main thread free for the sync work
        // that resumes there.
        thread { done.set(runBlocking { block() }) }
        until { done.get() != null }
        return done.get()
    }

    @Test fun aNasBackupIsPreviewedAndRestored() {
        val keep = offMain {
            // A folder name made unique with nanoTime, so files from other runs are never found.
            val url = "https://nas.eldalia.test:8443/b${System.nanoTime()}/"
            c.settingsStore.update { it.copy(webdavUrl = url, webdavUser = "eldalia", webdavPassword = "brique-nas") }
            val kept = c.collection.addCopy("10305-1")
            // La 2e synchro trouve le fichier de la 1re : elle le sauvegarde avant de l'écraser.
            c.deviceSync.sync(manual = true); c.deviceSync.sync(manual = true)
            c.collection.addCopy("42115-1")
            // After the backup the state diverges: 42115-1 is added and the kept copy is deleted.
            c.collection.deleteCopy(kept)
            kept
        }
        nav(R.string.nav_settings)
        tap(R.string.set_g_sync)
        tap(R.string.backups_title)
        // Backup entries are found by the ' · ' separator in their text, and the first entry is
        // opened.
        rule.waitUntil(WAIT_MS) { rule.onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(" · ", substring = true)).onFirst().performClick()
        shows(str(R.string.backup_restore_title))
        rule.onNodeWithText(str(R.string.restore)).performClick()
        until {
            // The restore must undelete the kept copy and leave every copy of 42115-1 deleted,
            // which matches the backed-up state.
            runBlocking { c.dao.getCopy(keep.id)?.deleted == false && c.dao.copiesOfSet("42115-1").all { it.deleted } }
        }
    }

    @Test fun theFaqOpensFromTheSettings() {
        nav(R.string.nav_settings)
        tap(R.string.set_g_help)
        tap(R.string.faq_open)
        // The search field shows that the FAQ opened; the device sync section is checked as one of
        // its sections.
        shows(str(R.string.faq_search))
        rule.onAllNodesWithText(str(R.string.section_device_sync)).onFirst().assertExists()
    }

    @Test fun aWrongNasPasswordIsReportedBySaveAndTest() {
        nav(R.string.nav_settings)
        tap(R.string.set_g_sync)
        type(R.string.nas_url, dav)
        type(R.string.nas_user, "eldalia")
        // The wrong password is only typed into the form; nothing is written to the stored
        // settings beforehand.
        type(R.string.nas_password, "faux")
        tap(R.string.save_and_test)
        shows(str(R.string.err_nas_auth))
    }

    @Test fun aNasCertificateThatNoLongerMatchesIsPinnedOnceTrusted() {
        // Stores a pin that does not match the host's certificate, so save and test asks whether
        // to trust it.
        nas(dav, pin = "AB:CD")
        nav(R.string.nav_settings)
        tap(R.string.set_g_sync)
        tap(R.string.save_and_test)
        shows(str(R.string.nas_cert_accept))
        // Accepting replaces the pin with the certificate fingerprint: 32 bytes make 64 hex
        // digits, plus 31 colons, which gives the 95 characters awaited below.
        rule.onNodeWithText(str(R.string.nas_cert_accept)).performClick()
        // Empreinte SHA-256 : 32 octets en hexadécimal séparés par « : ».
        until { runBlocking { c.settingsStore.current() }.webdavCertPin.length == 95 }
        tap(R.string.save_and_test)
        // With the new pin stored, a second save and test has to report the OK state.
        shows(str(R.string.nas_state_ok))
    }

    @Test fun syncNowBringsTheCopiesOfAnotherDeviceAndSendsOursThroughTheNas() {
        // A fresh folder on the test host for each run, so the only file in it is the tablet's
        // file written below.
        val url = "${dav}s${System.nanoTime()}/"
        runBlocking {
            // Only this device's catalog holds 10305-1, so finding it in the remote file shows
            // that local data was sent.
            c.dao.upsertSet(CatalogSetEntity("10305-1"))
            // La tablette a déjà écrit le fichier de synchro sur le NAS.
            val tab = SyncPayload(device = "Tab", copies = listOf(CopyEntity("tab-1", "42115-1", updatedAt = 1)))
            c.deviceSync.webdav.ensureFolder(url, "eldalia", "brique-nas")
            // The folder is created first; the tablet's payload, with one copy tab-1, is then
            // written as plain JSON bytes.
            c.deviceSync.webdav.write(url, "eldalia", "brique-nas", json.encodeToString(SyncPayload.serializer(), tab).toByteArray())
        }
        nas(url)
        nav(R.string.nav_settings)
        tap(R.string.set_g_sync)
        tap(R.string.sync_now)
        // lastDeviceSync turns positive once a sync has completed.
        until { runBlocking { c.settingsStore.current() }.lastDeviceSync > 0 }
        assertNotNull(runBlocking { c.dao.getCopy("tab-1") })
        val remote = runBlocking { c.deviceSync.webdav.read(url, "eldalia", "brique-nas")!! }
        // The remote file now reads as gzip, so the sync replaced the plain JSON written above,
        // and it has to mention 10305-1.
        assertTrue(String(GZIPInputStream(remote.inputStream()).readBytes()).contains("10305-1"))
    }

    @Test fun theCollectionExportedToExcelComesBackThroughTheImport() {
        val copy = runBlocking { c.collection.addCopy("10305-1") }
        // Export target in the cache directory; pick hands it to the file picker.
        val file = File(rule.activity.cacheDir, "eldalia.xlsx")
        nav(R.string.nav_settings)
        tap(R.string.set_g_data)
        tap(R.string.export_excel)
        // The export runs once pick answers; the poll below uses runCatching so that a missing or
        // partly written file reads as false.
        pick(file)
        // En-tête et une ligne par exemplaire.
        until { runCatching { Xlsx.readFirstSheet(file.inputStream()).size == 2 }.getOrDefault(false) }
        // The copy is deleted so that the import has something to bring back.
        runBlocking { c.collection.deleteCopy(copy) }
        tap(R.string.import_excel)
        pick(file)
        shows(rule.activity.getString(R.string.import_summary, 1, 1, 0))
        rule.onNodeWithText(str(R.string.import_confirm)).performClick()
        // The import must leave at least one undeleted copy of 10305-1.
        until { runBlocking { c.dao.copiesOfSet("10305-1") }.any { !it.deleted } }
    }

    @Test fun aTemplateFilledAsItsHelpSaysImportsStatusAndBuildDate() {
        val file = File(rule.activity.cacheDir, "eldalia-modele.xlsx")
        nav(R.string.nav_settings)
        tap(R.string.set_g_data)
        tap(R.string.tpl_button)
        pick(file)
        // A freshly written template contains only its header row.
        until { runCatching { Xlsx.readFirstSheet(file.inputStream()).size == 1 }.getOrDefault(false) }
        // « Statut : neuf, remis en boîte ou construit ; … » : le deuxième mot est l'état en boîte.
        val boxed = str(R.string.tpl_help_3).substringAfter(": ").substringBefore(" ;").split(", ", " ou ")[1]
        // With the help text quoted above, substringAfter and substringBefore leave neuf, remis en
        // boîte ou construit; the split then gives three words, and index 1 picks remis en boîte.
        val head = Xlsx.readFirstSheet(file.inputStream()).single()
        // Fills the number, status and build date columns by their header text and leaves every
        // other cell null.
        val row = head.map {
            when (it) { str(R.string.col_number) -> "10305"; str(R.string.col_status) -> boxed; str(R.string.build_date) -> "2024-05-01"; else -> null }
        }
        // Overwrites the template with its header plus one filled row.
        file.outputStream().use { Xlsx.write(it, "Eldalia", listOf(head, row)) }
        tap(R.string.import_excel)
        pick(file)
        shows(rule.activity.getString(R.string.import_summary, 1, 1, 0))
        rule.onNodeWithText(str(R.string.import_confirm)).performClick()
        // The boxed status word must import as BOXED, with a build date set.
        until { runBlocking { c.dao.copiesOfSet("10305-1") }.singleOrNull()?.let { it.buildStatus == "BOXED" && it.buildDate != null } == true }
    }

    @Test fun searchingNoelOpensTheSeasonsSettings() {
        nav(R.string.nav_settings)
        // Typing noel into the settings search has to surface the seasons section.
        rule.onNode(hasSetTextAction() and hasText(str(R.string.set_search_hint))).performTextInput("noel")
        tap(R.string.section_seasons)
        shows(str(R.string.season_explain))
    }

    @Test fun fifteenQuickTapsOnSettingsUnlockTheSecretThemesInTheSeasonCard() {
        // Matches the Settings navigation item by its Tab role, so the taps land on the tab and
        // not on another node with the same text.
        val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(str(R.string.nav_settings))
        // All fifteen clicks are sent in one touch-input block, which keeps them quick enough to
        // count as a burst.
        rule.onNode(tab).performTouchInput { repeat(15) { click() } }
        // Après la fête (« Secret trouvé ! »), la carte des saisons est amenée à l'écran, avec l'aperçu des saisons.
        rule.waitUntil(WAIT_MS) { !SeasonSecret.scrollToCard.value }
        rule.onNodeWithText(str(Season.HALLOWEEN.label)).assertExists()
        rule.onNodeWithText(str(R.string.secret_hide)).performScrollTo().performClick()
        // After hiding, no node may show the Halloween label.
        rule.onAllNodesWithText(str(Season.HALLOWEEN.label)).assertCountEquals(0)
    }

    @Test fun theDarkThemeTurnsTheSystemBarIconsLight() {
        nav(R.string.nav_settings)
        tap(R.string.set_g_display)
        tap(R.string.theme_dark)
        // Insets controller of the activity window, read to check the appearance of the bar icons.
        val bars = WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView)
        // The dark theme clears the light status bar setting; the navigation bar is then checked
        // the same way.
        until { !bars.isAppearanceLightStatusBars }
        assertFalse(bars.isAppearanceLightNavigationBars)
    }
}
