package ch.eldalia.data.status

/**
 * Règles pures d'affichage/priorisation des statuts de synchronisation, sans dépendance
 * Android ni état.
 */
object StatusRules {

    /**
     * Santé effectivement montrée d'un service : un avertissement du transport de
     * fichier ([Service.SYNC_FILE]) s'affiche comme [Health.UNKNOWN].
     */
    fun shown(service: Service, health: Health): Health =
        if (service == Service.SYNC_FILE && health == Health.WARNING) Health.UNKNOWN else health

    /**
     * Vrai si un fichier de synchronisation est configuré et que sa santé est en erreur.
     */
    fun realSyncError(hasDeviceSync: Boolean, health: Health): Boolean =
        hasDeviceSync && health == Health.ERROR
}
