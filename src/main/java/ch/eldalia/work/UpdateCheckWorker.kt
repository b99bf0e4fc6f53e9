package ch.eldalia.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ch.eldalia.container
import ch.eldalia.data.repo.SiteUpdate
import ch.eldalia.util.UpdateRules
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/** Contrôle périodique du site des mises à jour ; une version à proposer est notifiée (une fois par lot). */
class UpdateCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val updater = ctx.container.appUpdater
        // checkSite avale déjà ses erreurs ; un échec de l'atelier n'est pas non plus une raison d'insister.
        val found = runCatching { updater.checkAll() }.getOrNull() ?: return Result.success()
        if (SiteUpdate.shouldPropose(found, updater.installedCode(), updater.refused()) &&
            UpdateRules.shouldNotify(found.lot, UpdateNotifier.notifiedFor(ctx), LocalTime.now().hour)
        ) UpdateNotifier.notify(ctx, found)
        return Result.success()
    }

    companion object {
        private const val NAME = "update_check"

        fun schedule(ctx: Context) {
            // Toutes les 6 h : au moins deux passages dans la plage horaire où l'on prévient.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
}
