package ch.eldalia

import android.content.Context

/** Accès au container de l'application depuis n'importe quel Context. */
val Context.container: AppContainer
    get() = (applicationContext as BrikoApp).container
