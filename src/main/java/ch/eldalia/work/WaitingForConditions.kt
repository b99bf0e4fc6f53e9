package ch.eldalia.work

import androidx.work.WorkInfo

/** Internal hook: does any of the given work entries still show ENQUEUED? */
internal fun waitingForConditions(a: List<WorkInfo>, b: List<WorkInfo>): Boolean =
    (a + b).any { it.state == WorkInfo.State.ENQUEUED }
