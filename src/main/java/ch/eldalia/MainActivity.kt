package ch.eldalia

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import ch.eldalia.data.repo.PriceMask
import ch.eldalia.data.repo.PriceWatchRepository
import ch.eldalia.ui.BrikoAppUi
import ch.eldalia.ui.UpdateNews
import ch.eldalia.ui.season.SeasonIcon
import ch.eldalia.ui.theme.BrikoTheme
import ch.eldalia.ui.theme.LocalDarkTheme
import ch.eldalia.work.AppVisible
import ch.eldalia.work.BrixWidgets

class MainActivity : ComponentActivity() {
    /** Autorisation notifications : demandée à chaque création de l'activité, résultat ignoré. */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignoré */ }

    /** Notification de fin de scan cliquée : ouvre l'écran Statut des imports. */
    private val openStatus = mutableStateOf(false)

    /** URL partagée depuis une autre app, transmise à l'interface jusqu'à ce qu'elle soit traitée. */
    private val sharedUrl = mutableStateOf<String?>(null)

    /** Extrait une URL de partage (ACTION_SEND) exploitable, ou null. */
    private fun readShare(intent: Intent?) {
        // Any other intent returns early and leaves sharedUrl as it was. A pending URL is not
        // cleared.
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        // When no URL is found in the text, the previous value is kept rather than nulled.
        PriceWatchRepository.extractUrl(text)?.let { sharedUrl.value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dessin en bord-à-bord ; le style des barres système suit ensuite le thème (voir setContent).
        enableEdgeToEdge()
        // Demande l'autorisation des notifications, sans quoi les alertes ne s'afficheraient pas.
        notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        // On a first create, the flag is overwritten, so a missing extra resets it to false; a
        // recreation does not read the same intent again. onNewIntent only ever sets it to true.
        if (savedInstanceState == null) {
            openStatus.value = intent?.getBooleanExtra(EXTRA_OPEN_STATUS, false) == true
            if (intent?.getBooleanExtra(EXTRA_OPEN_NEWS, false) == true) UpdateNews.requested.value = true
            readShare(intent)
        }
        // Prix masqués à l'œil : le choix est relu à chaque démarrage.
        PriceMask.load(this)
        setContent {
            BrikoTheme {
                // Barres système en "icônes claires" sur fond sombre, "icônes sombres" sur fond clair.
                val dark = LocalDarkTheme.current
                // Keyed on dark, so the bar styles are reapplied each time the theme flips.
                // onDispose has nothing to undo.
                DisposableEffect(dark) {
                    val transparent = android.graphics.Color.TRANSPARENT
                    enableEdgeToEdge(
                        statusBarStyle = if (dark) SystemBarStyle.dark(transparent)
                        else SystemBarStyle.light(transparent, transparent),
                        navigationBarStyle = if (dark) SystemBarStyle.dark(transparent)
                        else SystemBarStyle.light(transparent, transparent),
                    )
                    onDispose { }
                }
                // The handled callbacks clear the state, so the same request is not acted on again
                // at the next recomposition.
                BrikoAppUi(
                    openStatus = openStatus.value,
                    onStatusOpened = { openStatus.value = false },
                    sharedUrl = sharedUrl.value,
                    onSharedHandled = { sharedUrl.value = null },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppVisible.setVisible(true)
    }

    override fun onStop() {
        super.onStop()
        // Visibility is cleared on every stop, including configuration changes. The icon and
        // widget work below skips those changes.
        AppVisible.setVisible(false)
        // App quittée (hors changement de configuration) : l'icône est réappliquée tout de suite.
        if (!isChangingConfigurations) SeasonIcon.apply(applicationContext)
        // …et les widgets sont remis à jour.
        if (!isChangingConfigurations) {
            BrixWidgets.request(applicationContext)
        }
    }

    // Activité déjà lancée : notification cliquée ou lien de partage reçu.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_STATUS, false)) openStatus.value = true
        if (intent.getBooleanExtra(EXTRA_OPEN_NEWS, false)) UpdateNews.requested.value = true
        readShare(intent)
    }

    companion object {
        /**
         * These keys must match the extras that notifications put into the intents that open this
         * activity.
         */
        const val EXTRA_OPEN_STATUS = "open_status"
        const val EXTRA_OPEN_NEWS = "open_news"
    }
}
