package ch.eldalia.data.repo

/** Compte-rendu d'un échange avec un autre appareil. */
data class DeviceSyncReport(val received: Int, val sent: Boolean)
