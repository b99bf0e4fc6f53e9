package ch.eldalia.ui

import ch.eldalia.data.repo.Settings
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.JobState
import ch.eldalia.data.status.JobStatus
import ch.eldalia.data.status.PauseReason

// Ajuste l'état affiché de la mise à jour selon la pause, l'attente de
// conditions et le réglage d'actualisation automatique.
fun jobs(
    jobs1: Map<JobKind, JobStatus>, waiting: Boolean, s: Settings,
    paused: Boolean,
): Map<JobKind, JobStatus> {
    val u = jobs1[JobKind.UPDATE] ?: JobStatus()
    val update = when {
        // A running update is shown as is. A user pause takes precedence over waiting for
        // conditions.
        u.state == JobState.RUNNING -> u
        paused -> u.copy(state = JobState.PAUSED, pauseReason = PauseReason.USER)
        waiting -> u.copy(state = JobState.PAUSED, pauseReason = PauseReason.CONDITIONS)
        // With auto refresh off, the job shows as stopped, except that an error stays visible.
        !s.autoRefresh && u.state != JobState.ERROR -> u.copy(state = JobState.STOPPED)
        else -> u
    }
    // Only the UPDATE entry is replaced. All other kinds pass through unchanged.
    return jobs1 + (JobKind.UPDATE to update)
}
