package ch.eldalia.ui

import ch.eldalia.data.repo.Library
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.JobState
import ch.eldalia.data.status.JobStatus
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.ServiceStatus
import ch.eldalia.data.status.StatusRules

/**
 * Übergeordneter Gesamtzustand über die Einzelzustände: Fehler trumpft alles,
 * sonst Warnung bei jedem Warn- oder Pausenzustand, bei nicht konfiguriertem
 * Rebrickable ([Health.NOT_CONFIGURED]) und bei Sätzen mit unbekannter Nummer.
 */
internal fun overallHealth(
    serviceStatuses: Map<Service, ServiceStatus>,
    jobStatuses: Map<JobKind, JobStatus>,
    library: Library?,
): Health {
    // Angezeigter Zustand je Dienst nach StatusRules.
    val shown = serviceStatuses.mapValues { (service, status) ->
        status.copy(health = StatusRules.shown(service, status.health))
    }
    // Sätze im Bestand, deren Nummer unbekannt ist, ergeben eine Warnung.
    val unknownNumberSets = library?.copiesBySet?.keys
        ?.count { library.sets[it]?.unknownNumber == true } ?: 0
    // Uses the health after StatusRules.shown, not the raw value; any job in ERROR state also
    // counts as an error.
    val hasError = shown.values.any { it.health == Health.ERROR }
        || jobStatuses.values.any { it.state == JobState.ERROR }
    // Only Rebrickable's NOT_CONFIGURED warns; the same state on other services adds nothing here.
    val hasWarning = shown[Service.REBRICKABLE]?.health == Health.NOT_CONFIGURED
        || shown.values.any { it.health == Health.WARNING }
        || jobStatuses.values.any { it.state == JobState.PAUSED }
        || unknownNumberSets > 0
    // Error is tested first so it is never masked: one ERROR job plus a PAUSED job yields ERROR.
    return when {
        hasError -> Health.ERROR
        hasWarning -> Health.WARNING
        else -> Health.OK
    }
}
