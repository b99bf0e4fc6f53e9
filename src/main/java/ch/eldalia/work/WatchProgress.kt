/*
 * Reports step i of n of an update job to the status center and the notifier, after an
 * interruption check on the status.
 */
package ch.eldalia.work

import ch.eldalia.data.repo.Notifier
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.StatusCenter

/** Records one step of both progress mechanisms. */
internal fun watchProgress(
    status: StatusCenter, stepWatch: String, notifier: Notifier, i: Int, n: Int,
) {
    RefreshWorker.checkInterrupt(status)
    // The same stepWatch, i and n go to both reports, so the two progress displays stay in step.
    status.progress(JobKind.UPDATE, stepWatch, i, n)
    notifier.progress(stepWatch, i, n)
}
