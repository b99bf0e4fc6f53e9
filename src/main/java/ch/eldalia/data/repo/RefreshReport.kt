package ch.eldalia.data.repo

/** Résultat d'une actualisation : nombre de succès, erreurs et numéro inconnu. */
data class RefreshReport(
    val ok: Int = 0,
    val errors: List<String> = emptyList(),
    val unknownNumber: Boolean = false
) {
    /**
     * Merges reports: sums successes, appends other's errors, unknown if either was.
     */
    operator fun plus(o: RefreshReport) = RefreshReport(
        ok + o.ok, errors + o.errors, unknownNumber || o.unknownNumber
    )
}
