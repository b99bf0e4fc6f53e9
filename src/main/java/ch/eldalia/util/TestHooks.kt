package ch.eldalia.util

/**
 * Actif seulement si la classe de test `ch.eldalia.SansVraiSite` est présente dans le programme ;
 * inerte sinon.
 */
object TestHooks {
    val active: Boolean = try {
        // The class is only looked up, never initialised. Any failure leaves hooks inactive.
        Class.forName("ch.eldalia.SansVraiSite", false, TestHooks::class.java.classLoader)
        true
    } catch (e: Throwable) {
        false
    }
}
