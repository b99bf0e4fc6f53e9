/*
 * At process start, binds TechLog, BrixCenter and ThemePrefs to the application, builds the shared
 * AppContainer, then schedules the refresh and update-check workers.
 */
package ch.eldalia

import android.app.Application
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.theme.ThemePrefs
import ch.eldalia.util.TechLog
import ch.eldalia.work.RefreshWorker
import ch.eldalia.work.UpdateCheckWorker

class BrikoApp : Application() {
    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Bound before the start-up tag on the next line, which passes the same application.
        TechLog.bind(this)
        TechLog.tag(this, "appli", "démarrage, lot ${BuildInfo.LOT}")
        BrixCenter.bind(this)
        ThemePrefs.bind(this)
        container = AppContainer(this)
        RefreshWorker.schedule(this)
        UpdateCheckWorker.schedule(this)
    }
}
