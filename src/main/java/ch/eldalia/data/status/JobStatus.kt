/*
 * Serializable snapshot of a job's state, progress and run times; every field has a default, so a
 * status with none set is idle.
 */
package ch.eldalia.data.status

import kotlinx.serialization.Serializable

@Serializable
data class JobStatus(
    val state: JobState = JobState.IDLE,
    val pauseReason: PauseReason? = null,
    val step: String = "",
    val done: Int = 0,
    val total: Int = 0,
    val lastRun: Long = 0L,
    val lastSuccess: Long = 0L,
    val message: String = ""
) {
    /**
     * Integer percent clamped to 0..100, e.g. done 3 of total 4 gives 75; a zero total gives 0.
     */
    val percent: Int get() = if (total > 0) (done * 100 / total).coerceIn(0, 100) else 0
}
