package ch.eldalia.data.repo

/** Bilan d'une synchro Rebrickable : envois, réceptions, conflits, erreurs, sets et pièces ignorés. */
data class SyncReport(
    val pushed: Int,
    val pulled: Int,
    val conflicts: Int,
    val errors: List<String>,
    val ignored: List<String> = emptyList(),
    val ignoredParts: List<String> = emptyList(),
)
