package ch.eldalia.data.model

/** État de construction physique, indépendant de l'état commercial. */
enum class BuildStatus {
    /**
     * Independent of CommercialStatus, so a retired set can still be SEALED.
     */
    SEALED,   // jamais construit, jamais ouvert
    BUILT,    // assemblé
    BOXED,    // reboîté
}
