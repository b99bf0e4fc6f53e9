package ch.eldalia.ui

import ch.eldalia.ui.brix.BrixCenter

/** Annonce le démarrage de l'application à [BrixCenter.onAppStart]. */
internal class AppStartEffect {
    suspend fun run() {
        // Nothing prevents repeated calls; each run announces again.
        BrixCenter.onAppStart()
    }
}
