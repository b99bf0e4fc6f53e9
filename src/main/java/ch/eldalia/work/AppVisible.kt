package ch.eldalia.work

/** L'application est-elle à l'écran ? Posé par MainActivity (onStart / onStop), lu par le widget. */
object AppVisible {
    @Volatile
    private var shown = false

    val visible: Boolean get() = shown

    fun setVisible(on: Boolean) {
        shown = on
    }
}
