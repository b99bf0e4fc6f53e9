package ch.eldalia.ui

/** Transmet le nouveau numéro de set à onDone. */
internal class ChangeSetNumberDone(
    private val onDone: (String) -> Unit,
    private val n: String,
) {
    operator fun invoke() {
        // Forwards n as given, without trimming or checking it.
        onDone(n)
    }
}
