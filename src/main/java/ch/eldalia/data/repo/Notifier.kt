/*
 * Posts Android notifications on two channels created when the object is built: an alerts channel
 * at default importance and a silent, low-importance progress channel. notifyAlert first signals
 * BrixCenter for deal and retiring alerts, then, only if POST_NOTIFICATIONS is granted, posts one
 * notification per set and alert type. progress keeps a single notification up to date under a
 * fixed id until clearProgress removes it.
 */
package ch.eldalia.data.repo

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.data.db.AlertEntity
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.brix.BrixMoment

/**
 * Notifications : alertes + une notification de PROGRESSION discrète
 * d'analyse/collection (importance basse, silencieuse, s'actualise sur place).
 */
class Notifier(private val context: Context) {

    private val channelId = "alerts"
    private val progressChannelId = "progress"
    /**
     * Shared by progress and clearProgress, so each update replaces the same notification instead
     * of stacking a new one.
     */
    private val progressId = 4242

    init {
        // Channels must exist before anything is posted on them, and creating a channel that
        // already exists keeps the user's settings, so building several Notifier instances is
        // harmless; the !! throws if the service is unavailable.
        val nm = context.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(
                channelId,
                context.getString(R.string.notif_channel_alerts),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        nm.createNotificationChannel(
            NotificationChannel(
                progressChannelId,
                context.getString(R.string.notif_channel_progress),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    /**
     * Passes the varargs through as format arguments of the string resource.
     */
    fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    private fun allowed(): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /** Tap → onglet État (là où vivent les alertes). */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_status", true),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Push système clair (titre + message). */
    fun notifyAlert(alert: AlertEntity) {
        // Le Brix est prévenu même sans permission de notification.
        when (alert.type) {
            "DEAL" -> BrixCenter.signal(BrixMoment.DEAL, alert.message)
            "RETIRING" -> BrixCenter.signal(BrixMoment.RETIRING, alert.message)
            "RETIRE_SOON" -> BrixCenter.signal(BrixMoment.RETIRING, alert.message)
        }
        // The Brix signal above runs before this check, so it fires even without permission;
        // RESTOCK, RETIRED and other types send no signal.
        if (!allowed()) return
        // Any type not listed falls back to notif_value.
        val title = when (alert.type) {
            "DEAL" -> R.string.notif_deal
            "RETIRING" -> R.string.notif_retiring
            "RETIRE_SOON" -> R.string.notif_retire_soon
            "RESTOCK" -> R.string.notif_restock
            "RETIRED" -> R.string.notif_retired
            else -> R.string.notif_value
        }
        // Request code 1 keeps this PendingIntent apart from openApp's code 0, and it carries no
        // open_status extra.
        val n = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(title))
            .setContentText(alert.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(alert.message))
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 1,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setAutoCancel(true)
            .build()
        // The id is the hash of setNum followed by type, so a repeated alert for the same set and
        // type replaces the earlier one, while other types for that set stay alongside it.
        NotificationManagerCompat.from(context)
            .notify((alert.setNum + alert.type).hashCode(), n)
    }

    /**
     * Mise à jour de la notification de PROGRESSION (discrète : canal basse
     * importance, silencieuse, s'actualise sur place, barre si on connaît le
     * total). [total] ≤ 0 → barre indéterminée + texte sans compteur.
     */
    fun progress(step: String, done: Int, total: Int) {
        if (!allowed()) return
        // With total 10 and done 3 the text reads "step · 3 / 10" with a 3/10 bar; with total 0 it
        // shows only step and an indeterminate bar, and negative counts become 0.
        val notification = NotificationCompat.Builder(context, progressChannelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.notif_progress_title))
            .setContentText(if (total > 0) "$step · $done / $total" else step)
            .setProgress(total.coerceAtLeast(0), done.coerceAtLeast(0), total <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(openApp())
            .build()
        NotificationManagerCompat.from(context).notify(progressId, notification)
    }

    /** Retire la notification de progression (fin de tâche). */
    fun clearProgress() {
        // Not gated by the permission check, so the ongoing notification can always be cancelled.
        NotificationManagerCompat.from(context).cancel(progressId)
    }
}
