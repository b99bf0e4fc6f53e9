package ch.eldalia.ui.season

import androidx.compose.runtime.mutableStateOf

/** Show de saison en cours. */
object SeasonShows {

    /** Le show qui tourne, null si aucun. */
    val current = mutableStateOf<ShowKind?>(null)

    /** Fin du DERNIER show (cf. [previewAllowed]). */
    var endedAt: Long = 0L

    /**
     * endedAt is left untouched here; while it is still 0, previewAllowed() holds at once.
     */
    fun start(kind: ShowKind) {
        current.value = kind
    }

    /** Aperçu manuel autorisé seulement plus de 3 s après la fin du dernier show. */
    fun previewAllowed(): Boolean =
        System.currentTimeMillis() - endedAt > 3000L
}
