package ch.eldalia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.WAIT_MS
import ch.eldalia.util.Expiry
import ch.eldalia.util.ExpiryGuard
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * La coquille : MainActivity → BrikoAppUi → barre du bas et NavHost, et le lien partagé (ACTION_SEND).
 * Règle vide + ActivityScenario : chaque test lance MainActivity avec son propre intent. StandardTestDispatcher :
 * les LaunchedEffect démarrent après la mise en page et reprennent sur le fil principal, comme sur un téléphone
 * (celui par défaut du test les lance aussitôt et les reprend sur le fil d'E/S du réseau).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ShellTest {
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<BrikoApp>()
    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)

    private fun shows(text: String) = rule.waitUntil(WAIT_MS) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Lance l'appli avec [intent] et ferme l'assistant de Brix, comme l'utilisateur. */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        ActivityScenario.launch<MainActivity>(intent)
        shows(str(R.string.action_later))
        rule.onNodeWithText(str(R.string.action_later)).performClick()
    }

    @Test fun theBottomBarHasFiveTabsAndLooseOpensTheLoosePartsScreen() {
        // Sans thème de saison : en Avent, la boîte cachée du jour se pose sur l'onglet du milieu.
        runBlocking { app.container.settingsStore.update { it.copy(seasonalThemes = false) } }
        start()
        val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        rule.onAllNodes(tab).assertCountEquals(5)
        listOf(R.string.nav_collection, R.string.nav_stats, R.string.nav_loose, R.string.nav_orders, R.string.nav_settings)
            .forEach { rule.onNode(tab and hasText(str(it))).assertExists() }
        rule.onNode(tab and hasText(str(R.string.nav_loose))).performClick()
        shows(str(R.string.loose_explain, 0, 0))
        rule.runOnIdle { assertEquals(Routes.LOOSE, NavProbe.nav?.currentDestination?.route) }
    }

    @Test fun aSharedShopLinkOpensTheShareLinkScreen() {
        val url = "https://shop.eldalia.test/p/10305-1"
        start(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Regarde ce château : $url"))
        shows(url)
        rule.onNodeWithText(str(R.string.share_title)).assertExists()
        rule.runOnIdle { assertEquals(Routes.SHARE, NavProbe.nav?.currentDestination?.route) }
    }

    @Test fun theStatusNotificationOpensTheStatusScreen() {
        start(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_STATUS, true))
        shows(str(R.string.status_title))
        rule.runOnIdle { assertEquals(Routes.STATUS, NavProbe.nav?.currentDestination?.route) }
    }

    @Test fun aVersionCloseToItsExpiryWarnsOnceADay() {
        // L'horloge a vu le 10.02.2027 : il reste quelques jours.
        ExpiryGuard.noteTime(app, LocalDateTime.of(2027, 2, 10, 12, 0).atZone(ZoneId.of("Europe/Zurich")).toInstant().toEpochMilli())
        val warn = str(R.string.exp_warn, (ExpiryGuard.state(app) as Expiry.State.Warn).daysLeft)
        start()
        shows(warn)
        rule.onNodeWithText("OK").performClick()
        rule.onAllNodesWithText(warn).assertCountEquals(0)
    }

    @Test fun pricesHiddenWithTheEyeStayHiddenAfterARestart() {
        // Masqués au lancement précédent : la préférence est restée.
        app.getSharedPreferences("price_mask", Context.MODE_PRIVATE).edit().putBoolean("hidden", true).commit()
        start()
        rule.onNodeWithContentDescription(str(R.string.show_prices)).assertExists()
    }

    @Test fun anExpiredAppShowsOnlyTheExpiredScreen() {
        ExpiryGuard.testOverride = Expiry.State.Expired
        try {
            ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
            shows(str(R.string.exp_title))
            rule.onAllNodesWithText(str(R.string.nav_collection)).assertCountEquals(0)
        } finally {
            ExpiryGuard.testOverride = null
        }
    }
}
