package ch.eldalia.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Mises à jour de l'appli et retours à l'Atelier, depuis MainActivity avec les serveurs locaux. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StatusUpdatesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ApplicationProvider.getApplicationContext<BrikoApp>().container
    private fun str(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun until(done: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); done() }
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { shows(text); rule.onAllNodesWithText(text).onFirst().performClick() }
    private fun tap(text: String) { shows(text); rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    /** Réglages ouverts au groupe Aide après l'assistant de Brix, le site des mises à jour et l'Atelier pointés sur les serveurs locaux. */
    private fun settings() {
        runBlocking { c.settingsStore.update { it.copy(updateSite = "https://updates.eldalia.test/", atelierUrl = "https://atelier.eldalia.test/") } }
        click(str(R.string.action_later))
        click(str(R.string.nav_settings))
        tap(str(R.string.set_g_help))
    }

    @Test fun checkingForAnUpdateFindsTheLotOfTheSite() {
        settings()
        tap(str(R.string.upd_check))
        shows(str(R.string.upd_available, "80"))
        shows(str(R.string.upd_install))
    }

    @Test fun aBetaCodePutsTheDeviceInItsGroupAndOffersTheBeta() {
        settings()
        rule.onNode(hasSetTextAction() and hasText(str(R.string.fb_beta_hint))).performScrollTo().performTextInput("testeurs-1")
        rule.onAllNodes(hasText(str(R.string.fb_beta_save_btn)) and hasAnyAncestor(hasScrollAction())).onLast().performScrollTo().performClick()
        shows(str(R.string.fb_beta_in, "Testeurs"))
        shows(str(R.string.upd_available, "81"))
    }

    /** Le dialogue d'envoi ne devient jamais inactif sous Robolectric : l'envoi passe par le view-model, comme lui. */
    @Test fun anIdeaSentToTheAtelierIsReceivedAndAnswered() {
        settings()
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        val sent = runBlocking { vm.sendFeedback("idee", "Un tri par couleur", "jean@exemple.ch", null, null) }
        assertEquals(str(R.string.fb_sent), sent.via)
        assertTrue(runBlocking { c.atelier.ping() }!!.msgs.single().text.contains("Un tri par couleur"))
    }
}
