/*
 * Runs the app's background work end to end under Robolectric. The tests set data through the
 * app's container, open the network or start a worker, then poll until the expected job status,
 * widget text or notification appears. online() releases work that waits for a network, and
 * await() keeps the main looper moving so that callbacks posted there run while it waits. Each
 * test instance builds its own fields, so the container and the notification shadow belong to the
 * application Robolectric started for that test.
 */
package ch.eldalia.work

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ch.eldalia.BrikoApp
import ch.eldalia.MainActivity
import ch.eldalia.R
import ch.eldalia.WAIT_MS
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.model.Field
import ch.eldalia.data.status.JobKind
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Le travail de fond tel que BrikoApp le planifie : le WorkManager de l'appli lance les workers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // le widget dessine Brix dans un Bitmap
class WorkTest {
    private val app = ApplicationProvider.getApplicationContext<BrikoApp>()
    private val c = app.container
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Le réseau de l'appareil devient utilisable : les travaux qui l'attendent partent. */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Setting the capabilities only changes what later queries return, while calling each
        // registered callback tells the listeners that are already waiting. The !! fails if the
        // shadow has no active network.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Polls read until it gives a non-null value, idling the main looper between tries and
     * sleeping 200 ms. With a WAIT_MS of 10 000, for example, that makes 50 tries. A WAIT_MS under
     * 200 makes no tries at all, so the call fails at once.
     */
    private fun <T : Any> await(read: () -> T?): T {
        repeat((WAIT_MS / 200).toInt()) {
            read()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
        error("délai dépassé")
    }

    @Test fun refreshRunUpdatesTheSetsFromTheCatalogueAndEndsTheJob() {
        runBlocking {
            c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test", bricksetKey = "bs-cle-test") }
            c.collection.addCopy("10305-1")
            c.collection.addCopy("42115-1")
        }
        online()
        // The job counts as done once lastSuccess is set, and its message must then be the
        // update-done text for 2 sets.
        val job = await { c.status.job(JobKind.UPDATE).takeIf { it.lastSuccess > 0 } }
        assertEquals(app.getString(R.string.msg_update_done, 2), job.message)
        val sets = runBlocking { c.collection.observeLibrary().first().sets }
        assertEquals(listOf("Lion Knights' Castle", "Lamborghini Sián FKP 37"),
            listOf("10305-1", "42115-1").map { sets[it]?.name })
    }

    @Test fun theRequestedUpdateDoesNotRunBesideThePeriodicOne() {
        runBlocking {
            c.settingsStore.update { it.copy(rebrickableKey = "rb-cle-test", bricksetKey = "bs-cle-test") }
            c.collection.addCopy("10497-1", wishlist = true)
            // Au dernier passage, Brickset le disait encore en vente.
            c.dao.upsertFieldValues(listOf(FieldValueEntity("10497-1", Field.RETIRED.name, "BRICKSET", "false")))
        }
        RefreshWorker.runNow(app)
        online()
        // Les deux passages finis : le demandé est terminé, le périodique replanifié dans 12 h.
        val works = WorkManager.getInstance(app)
        // Waits until both the one-off run and the periodic one are listed under the worker's tag,
        // the one-off finished and the periodic one next due more than an hour ahead.
        await { works.getWorkInfosByTag(RefreshWorker::class.java.name).get().takeIf { w -> w.size == 2 && w.all {
            if (it.periodicityInfo == null) it.state.isFinished else it.nextScheduleTimeMillis > System.currentTimeMillis() + 3_600_000 } } }
        // Exactly one RETIRED alert for the set: the two passes together must not raise it twice.
        assertEquals(1, runBlocking { c.dao.observeAlerts().first() }.count { it.setNum == "10497-1" && it.type == "RETIRED" })
    }

    @Test fun widgetShowsHowManySetsWaitToBeBuilt() {
        runBlocking { c.collection.addCopy("10305-1"); c.collection.addCopy("42115-1") }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(BrixWidget::class.java, R.layout.widget_brix)
        val count = app.getString(R.string.wd_count_many, 2)
        // The ?. chain keeps polling while the view or its text is not there yet.
        await { widgets.getViewFor(id).findViewById<TextView>(R.id.wd_count_build)?.text?.takeIf { it == count } }
    }

    @Test fun dealAlertPostsANotificationOnTheAlertsChannel() = runBlocking {
        // Granted so that posting is allowed on Android versions that require this permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        c.catalog.setManualValue("21348-1", Field.TARGET_PRICE, "350.00 CHF")
        c.priceWatch.addLink("21348-1", "https://shop.eldalia.test/p/21348-1")
        assertEquals(1, c.priceWatch.checkSet("21348-1"))
        val n = notifications.allNotifications.single()
        assertEquals("alerts", n.channelId)
        assertEquals(app.getString(R.string.notif_deal), n.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun updateCheckNotifiesANewLotThatOpensTheNews() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { c.settingsStore.update { it.copy(updateSite = "https://updates.eldalia.test/") } }
        // On ne prévient qu'en journée : l'appareil est mis à midi.
        val zone = TimeZone.getDefault()
        // Picks the offset that makes local time noon. At 15:00 UTC, 12 − 15 gives UTC−3, so local
        // time is 12:00. Across the UTC hours, the offset runs from −11 to +12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        try {
            online()
            val n = await { notifications.allNotifications.firstOrNull() }
            assertEquals(app.getString(R.string.upd_notif_title), n.extras.getString(Notification.EXTRA_TITLE))
            val open = shadowOf(n.contentIntent).savedIntent
            assertTrue(open.getBooleanExtra(MainActivity.EXTRA_OPEN_NEWS, false))
        } finally {
            // The default time zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }
}
