package ch.eldalia.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Rendu des widgets et de l'icône d'ambiance, demandé par [BrixWidgets.request] ou par le minuteur. */
class BrixWidgetWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        BrixWidgets.drawAll(applicationContext)
        return Result.success()
    }
}
