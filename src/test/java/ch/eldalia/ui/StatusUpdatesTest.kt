package ch.eldalia.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.WAIT_MS
import ch.eldalia.ui.screens.sendFeedback
import kotlinx.coroutines.runBlocking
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
    private fun until(done: () -> Boolean) = rule.waitUntil(WAIT_MS) { rule.waitForIdle(); done() }
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { shows(text); rule.onAllNodesWithText(text).onFirst().performClick() }
    private fun tap(text: String) { shows(text); rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    /** Réglages ouverts au groupe Aide après l'assistant de Brix, le site des mises à jour pointé sur le serveur local. */
    private fun settings() {
        runBlocking { c.settingsStore.update { it.copy(updateSite = "https://updates.eldalia.test/") } }
        click(str(R.string.action_later))
        click(str(R.string.nav_settings))
        tap(str(R.string.set_g_help))
    }

    /** L'adresse de l'Atelier saisie dans son champ, près de la carte des retours, puis enregistrée. */
    private fun atelier() {
        rule.onNode(hasSetTextAction() and hasText(str(R.string.atelier_url))).performScrollTo().performTextInput("https://atelier.eldalia.test/")
        rule.onNode(hasText(str(R.string.save)) and !hasAnyAncestor(hasScrollAction())).performClick()
        until { runBlocking { c.settingsStore.current() }.atelierUrl == "https://atelier.eldalia.test/" }
        // Le message « Enregistré » passe au-dessus du bas de l'écran : on attend qu'il s'en aille.
        until { rule.onAllNodesWithText(str(R.string.saved)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun checkingForAnUpdateFindsTheLotOfTheSite() {
        settings()
        tap(str(R.string.upd_check))
        shows(str(R.string.upd_available, "80"))
        shows(str(R.string.upd_install))
    }

    @Test fun anUpdateRefusedWithLaterIsNoLongerProposed() {
        settings()
        tap(str(R.string.upd_check))
        click(str(R.string.upd_later))
        // Au retour dans l'appli, le contrôle silencieux ne la propose plus : la carte offre de nouveau « Rechercher ».
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        shows(str(R.string.upd_check))
        rule.onAllNodesWithText(str(R.string.upd_install)).assertCountEquals(0)
    }

    @Test fun aBetaCodePutsTheDeviceInItsGroupAndOffersTheBeta() {
        settings()
        atelier()
        rule.onNode(hasSetTextAction() and hasText(str(R.string.fb_beta_hint))).performScrollTo().performTextInput("testeurs-1")
        rule.onAllNodes(hasText(str(R.string.fb_beta_save_btn)) and hasAnyAncestor(hasScrollAction())).onLast().performScrollTo().performClick()
        shows(str(R.string.fb_beta_in, "Testeurs"))
        shows(str(R.string.upd_available, "81"))
    }

    /** Le dialogue d'envoi ne devient jamais inactif sous Robolectric : l'envoi passe par sa fonction d'envoi, comme lui. */
    @Test fun anIdeaSentToTheAtelierIsReceivedAndAnswered() {
        settings()
        atelier()
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        var closed = false
        runBlocking {
            sendFeedback(vm, rule.activity, { closed = true }, mutableStateOf(false), mutableStateOf(vm.settings.value),
                mutableStateOf("jean@exemple.ch"), mutableStateOf("idee"), mutableStateOf("Un tri par couleur"), mutableStateOf(null), mutableStateOf(true))
        }
        assertTrue(closed)
        assertTrue(runBlocking { c.atelier.ping() }!!.msgs.single().text.contains("Un tri par couleur"))
    }
}
