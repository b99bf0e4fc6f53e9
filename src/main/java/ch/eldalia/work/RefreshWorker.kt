package ch.eldalia.work

import android.app.Application
import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import ch.eldalia.R
import ch.eldalia.container
import ch.eldalia.data.repo.BsSync
import ch.eldalia.data.repo.QuotaExceeded
import ch.eldalia.data.repo.UpdateReport
import ch.eldalia.data.repo.WishRetireAlerts
import ch.eldalia.data.repo.shortMessage
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.PauseReason
import ch.eldalia.data.status.StatusCenter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * La mise à jour de fond (« update ») : fiches catalogue et prix des sets les plus anciens, boutiques
 * suivies, rappels de retrait de la wishlist, puis les synchros BrickEconomy, Brickset et Rebrickable.
 * L'avancement va dans [StatusCenter] et dans la notification de progression ; pause et arrêt
 * (écran Statut) sont lus entre deux sets.
 */
class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    // Une seule mise à jour à la fois : la demandée attend la périodique en cours, et inversement.
    override suspend fun doWork(): Result = oneAtATime.withLock { update() }

    private suspend fun update(): Result {
        val ctx = applicationContext
        val c = ctx.container
        val status = c.status
        val s = c.settingsStore.current()
        // L'actualisation automatique coupée ne retient que les lancements demandés.
        if (!inputData.getBoolean(MANUAL, false) && !s.autoRefresh) return Result.success()
        if (stopping(status)) return Result.success()
        val notifier = c.notifier
        status.start(JobKind.UPDATE, ctx.getString(R.string.step_prepare))
        // Sets en échec (catalogue ou prix) pendant ce passage.
        val failed = HashSet<String>()
        return try {
            c.catalog.refreshFxIfNeeded()
            val now = System.currentTimeMillis()
            val nums = c.dao.activeCopies().filter { !it.gone && !it.setNum.startsWith("MOC-", true) }
                .map { it.setNum }.toSet()
            val sets = c.dao.allSets().filter { it.setNum in nums }

            // 1) Fiches catalogue de plus de INFO_DAYS jours, les plus anciennes d'abord.
            val step1 = ctx.getString(R.string.step_catalog)
            val infos = sets.filter { now - it.lastCatalogFetch > UpdateReport.INFO_DAYS * UpdateReport.DAY }
                .sortedWith(SortByLastCatalogFetch())
            infos.forEachIndexed { i, set ->
                watchProgress(status, step1, notifier, i, infos.size)
                if (refreshCatalogSet(c, set)?.errors?.isEmpty() != true) failed += set.setNum
            }

            // 2) Prix plus vieux que le délai effectif (réglage relevé au minimum que tient le quota).
            // BrickEconomy n'est interrogé que par l'appareil principal, dans le budget automatique.
            val step2 = ctx.getString(R.string.step_prices)
            val maxAge = UpdateReport.compute(c).delayDays * UpdateReport.DAY
            val beq = c.beQuota
            val useBe = s.hasBrickEconomy && c.deviceSync.isMaster(s)
            val prices = sets.filter { now - it.lastPriceFetch > maxAge }
                .sortedWith(if (useBe) SortByLastFetch(beq) else SortByLastPriceFetch())
            prices.forEachIndexed { i, set ->
                watchProgress(status, step2, notifier, i, prices.size)
                val be = useBe && beq.autoLeft() > 0 &&
                    now - beq.lastFetch(set.setNum) >= beq.minAge(set.setNum, now, maxAge)
                if (be) beq.countAuto()
                // Un quota épuisé côté serveur (QuotaExceeded) met la mise à jour en pause.
                if (c.catalog.refreshPrices(set.setNum, be).errors.isNotEmpty()) failed += set.setNum
            }

            // 3) Boutiques suivies, puis rappels de retrait des sets souhaités.
            val step3 = ctx.getString(R.string.step_price_watch)
            c.priceWatch.checkDue(UpdateReport.DAY, { stopping(status) }) { i, n ->
                watchProgress(status, step3, notifier, i, n)
            }
            checkInterrupt(status)
            WishRetireAlerts(ctx, c.dao, notifier).check()

            // 4) Synchros des comptes (chacune ne fait rien si elle n'est pas activée).
            watchProgress(status, ctx.getString(R.string.step_be_sync), notifier, 0, 0)
            c.beSync.run { stopping(status) }
            watchProgress(status, ctx.getString(R.string.step_bs_sync), notifier, 0, 0)
            BsSync(ctx, c.dao, c.brickset).run { stopping(status) }
            checkInterrupt(status)
            if (s.hasRebrickableUser && c.deviceSync.isMaster(s)) c.rebrickableSync.syncAll()

            val done = (infos + prices).map { it.setNum }.toSet().size - failed.size
            status.finish(
                JobKind.UPDATE,
                if (failed.isEmpty()) ctx.getString(R.string.msg_update_done, done)
                else ctx.getString(R.string.msg_update_partial, done, failed.size),
            )
            Result.success()
        } catch (_: Interrupted) {
            // Arrêt : l'écran Statut l'a déjà inscrit. Pause : on la note ; « reprendre » relance.
            if (!status.stopRequested) status.pause(JobKind.UPDATE, PauseReason.USER)
            Result.success()
        } catch (_: QuotaExceeded) {
            status.pause(JobKind.UPDATE, PauseReason.QUOTA, ctx.getString(R.string.msg_be_quota_pause))
            Result.success()
        } catch (e: CancellationException) {
            // WorkManager arrête le travail (réseau perdu) : il reprendra quand les conditions reviennent.
            status.pause(JobKind.UPDATE, PauseReason.CONDITIONS)
            throw e
        } catch (e: Exception) {
            status.fail(JobKind.UPDATE, e.shortMessage())
            Result.failure()
        } finally {
            notifier.clearProgress()
        }
    }

    /** Pause ou arrêt demandés depuis l'écran Statut. */
    private class Interrupted : Exception()

    companion object {
        private const val PERIODIC = "refresh"
        private const val NOW = "refresh_now"
        private const val MANUAL = "manual"
        private val oneAtATime = Mutex()

        private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        private fun stopping(status: StatusCenter) = status.stopRequested || status.updatePaused.value

        /** Interrompt la mise à jour (entre deux sets) si l'utilisateur l'a mise en pause ou arrêtée. */
        fun checkInterrupt(status: StatusCenter) {
            if (stopping(status)) throw Interrupted()
        }

        /** Mise à jour périodique, deux fois par jour, avec réseau. */
        fun schedule(ctx: Context) {
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<RefreshWorker>(12, TimeUnit.HOURS).setConstraints(network).build(),
            )
        }

        /** Mise à jour demandée (import de liste, « reprendre ») : à la suite d'une éventuelle en cours. */
        fun runNow(app: Application) {
            WorkManager.getInstance(app).enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<RefreshWorker>()
                    .setConstraints(network)
                    .setInputData(workDataOf(MANUAL to true))
                    .build(),
            )
        }
    }
}
