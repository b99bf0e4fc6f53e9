/*
 * Serializable snapshot of service and job statuses plus an update-pause flag, each defaulting to
 * empty or false.
 */
package ch.eldalia.data.status

import kotlinx.serialization.Serializable

@Serializable
internal data class Persisted(
    val services: Map<Service, ServiceStatus> = emptyMap(),
    val jobs: Map<JobKind, JobStatus> = emptyMap(),
    val updatePaused: Boolean = false,
)
