package ch.eldalia.ui

import androidx.navigation.NavHostController

/**
 * Sonde de navigation : expose le NavHostController aux tests. Reste null tant que rien ne l'assigne.
 */
object NavProbe {
    @Volatile var nav: NavHostController? = null
}
