package ch.eldalia.data.status

import kotlinx.serialization.Serializable

/** État d’un service. */
@Serializable
data class ServiceStatus(
    val health: Health = Health.UNKNOWN,
    val message: String = "",
    val lastOk: Long = 0L,
    val lastError: Long = 0L,
)
