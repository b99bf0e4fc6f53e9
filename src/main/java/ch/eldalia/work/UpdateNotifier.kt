package ch.eldalia.work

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
import ch.eldalia.data.repo.AppUpdate
import ch.eldalia.util.UpdateRules

/**
 * Notification « nouvelle version » : un appui ouvre la fenêtre de news ([MainActivity.EXTRA_OPEN_NEWS]).
 * Le lot déjà annoncé est retenu pour ne prévenir qu'une fois par lot.
 */
object UpdateNotifier {
    private const val CHANNEL = "app_update"
    private const val ID = 4343

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    /** Lot pour lequel la notification a déjà été posée ("" = aucun). */
    fun notifiedFor(ctx: Context): String = prefs(ctx).getString("notif_for", "") ?: ""

    fun notify(ctx: Context, found: AppUpdate.Found) {
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.upd_notif_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // Une des trois formules, stable pour un même lot.
        val texts = listOf(R.string.upd_notif_1, R.string.upd_notif_2, R.string.upd_notif_3)
        val text = ctx.getString(texts[UpdateRules.phraseIndex(found.lot, texts.size)], found.lot)
        val open = PendingIntent.getActivity(
            ctx, 2,
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_OPEN_NEWS, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(ctx.getString(R.string.upd_notif_title))
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(ctx).notify(ID, n)
        prefs(ctx).edit().putString("notif_for", found.lot).apply()
    }

    /** Retire la notification (la fenêtre de news est ouverte). */
    fun cancel(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(ID)
}
