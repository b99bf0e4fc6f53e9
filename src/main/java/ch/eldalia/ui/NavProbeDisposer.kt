package ch.eldalia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavHostController

/** Relâche la référence globale [NavProbe.nav] au départ de la composition hôte, seulement si elle
 *  désigne encore ce contrôleur (un autre a pu être publié entre-temps). */
class NavProbeDisposer(private val nav: NavHostController) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so a controller published later by another host stays in place.
        if (NavProbe.nav === nav) NavProbe.nav = null
    }
}
