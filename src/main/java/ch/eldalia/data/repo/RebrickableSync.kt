package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.StatusCenter

class RebrickableSync(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val api: RebrickableApi,
    private val collection: CollectionRepository,
    private val status: StatusCenter,
) {

    suspend fun loginAndStoreToken(username: String, password: String) {
        val token = api.userToken(username, password)
        settings.update { it.copy(rebrickableUserToken = token) }
    }

    // ---- (6) Orchestration : tout synchroniser ----

    suspend fun syncAll(): SyncReport {
        val s = settings.current()
        // Without a Rebrickable user, this returns an error report before any job starts or the
        // timestamp changes.
        if (!s.hasRebrickableUser) return SyncReport(
            0,
            0,
            0,
            listOf(status.str(R.string.err_rb_account_missing))
        )
        status.start(JobKind.REBRICKABLE, status.str(R.string.step_rb_sets))
        // Each phase has its own catch, so a failed set sync still lets the loose-parts sync run;
        // the failure becomes an error line prefixed with the step name.
        val sets = try {
            syncSets(s.rebrickableUserToken)
        } catch (t: Throwable) {
            SyncReport(0, 0, 0, listOf(status.str(R.string.step_rb_sets) + " : " + status.describe(t).second))
        }
        // Passing 0 of 0 marks progress as indeterminate.
        status.progress(JobKind.REBRICKABLE, status.str(R.string.step_rb_loose), 0, 0) // indéterminé
        val loose = try {
            syncLoose(s.rebrickableUserToken)
        } catch (t: Throwable) {
            SyncReport(0, 0, 0, listOf(status.str(R.string.step_rb_loose) + " : " + status.describe(t).second))
        }
        // The timestamp is written even when one or both phases reported errors.
        settings.update { it.copy(lastRebrickableSync = System.currentTimeMillis()) }
        val total = SyncReport(
            sets.pushed + loose.pushed,
            sets.pulled + loose.pulled,
            sets.conflicts + loose.conflicts,
            sets.errors + loose.errors,
            sets.ignored + loose.ignored,
            sets.ignoredParts + loose.ignoredParts
        )
        // Any error from either phase marks the whole job as failed.
        val message = summary(total); if (total.errors.isEmpty()) status.finish(JobKind.REBRICKABLE, message)
        else status.fail(JobKind.REBRICKABLE, message)
        return total
    }

    companion object {
        /** Liste Rebrickable utilisée pour les contenus de sets. */
        const val SET_LIST_NAME = "Eldalia"

        /** Liste Rebrickable utilisée pour les pièces de vrac. */
        const val PART_LIST_NAME = "Eldalia - vrac"
    }
}
