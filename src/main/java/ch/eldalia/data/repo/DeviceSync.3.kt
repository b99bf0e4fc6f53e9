package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.WebDav
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.StatusCenter
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.brix.BrixMoment
import java.io.FileNotFoundException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceSync(
    private val settings: SettingsStore,
    private val status: StatusCenter,
    val webdav: WebDav,
    private val photos: PhotoRepository,
) {
    // One sync at a time.
    private val mutex = Mutex()

    /**
     * One full device sync pass: merge the remote snapshot, then write the merged result back to the
     * target. `takeOver` lets this device sync despite a pending master conflict.
     */
    suspend fun sync(manual: Boolean, takeOver: Boolean = false): DeviceSyncReport? = mutex.withLock {
        val s = settings.current()
        // Returns null with no status update when device sync is off.
        if (!s.hasDeviceSync) return null
        // A device with a pending master conflict doesn't sync unless it takes over;
        // automatic runs report why they stopped.
        if (pendingMaster && !takeOver) {
            if (!manual) status.stopped(JobKind.DEVICES, status.str(R.string.msg_sync_blocked_master))
            return null
        }
        // A shared folder without its password fails up front.
        if (SecretRules.passwordMissing(s.hasWebdav, s.webdavUser, s.webdavPassword)) {
            val msg = status.str(R.string.nas_pass_missing)
            status.problem(Service.SYNC_FILE, Health.ERROR, msg)
            status.stopped(JobKind.DEVICES, msg)
            return null
        }
        webdav.setCertPin(s.webdavCertPin) // pin the server certificate from the settings
        val target = Target.of(s)
        status.start(JobKind.DEVICES, status.str(R.string.step_read_file))
        try {
            withContext(Dispatchers.IO) {
                val remoteBytes = readBytes(target)
                // Null bytes mean there is no remote file yet; the raw bytes are kept for the
                // backup below.
                val remote = remoteBytes?.let { decode(it) }
                // Daily backup (NAS only) of the remote file before it is overwritten; failures are ignored.
                if (target is Target.Nas && remoteBytes != null) {
                    runCatching { dailyBackup(target, remoteBytes, s) }
                }
                // Progress counts three steps: merge is 1 of 3, write is 2 of 3.
                status.progress(JobKind.DEVICES, status.str(R.string.step_merge), 1, 3)
                // With no remote file the merge is skipped and 0 is reported, so the write below
                // carries local data only.
                val merged = remote?.let { merge(it, s) } ?: 0
                mergeSettings(remote?.shared)
                // Resolve this device's role now that any remote settings are merged.
                applyRole(remote?.shared, takeOver)
                status.progress(JobKind.DEVICES, status.str(R.string.step_write_file), 2, 3)
                // The snapshot is taken after merging and role resolution, so the written file
                // holds both remote and local changes.
                val payload = snapshot()
                write(target, payload)
                // Attachment photos: purged locally for a file target, synced over WebDAV for a NAS;
                // best-effort so a failure here doesn't fail the metadata sync.
                if (target !is Target.Nas) runCatching { photos.purgeLocal() }
                else runCatching { photos.syncFiles(webdav, target.url, target.user, target.password) }
                // Shared journals (NAS only), best-effort.
                if (target is Target.Nas) runCatching { uploadJournals(target, s.effectiveDeviceName, manual) }
                // Stamped only after the write succeeded; a thrown error keeps the previous time.
                settings.update { it.copy(lastDeviceSyncMs = System.currentTimeMillis()) }
                status.ok(Service.SYNC_FILE)
                status.finish(JobKind.DEVICES, status.str(R.string.msg_device_sync, merged))
                BrixCenter.signal(BrixMoment.SYNC)
                DeviceSyncReport(merged, true)
            }
        } catch (e: Exception) {
            // The first matching branch wins; anything unmatched falls back to the generic
            // description.
            val msg = when {
                e is SecurityException || e is FileNotFoundException -> status.str(R.string.err_sync_file)
                e is HttpException && (e.code == 401 || e.code == 403) -> status.str(R.string.err_nas_auth)
                e is HttpException && e.code == 409 -> status.str(R.string.err_nas_folder)
                e is HttpException && e.code == 405 -> status.str(R.string.err_nas_method)
                e is SSLException -> status.str(R.string.err_nas_ssl)
                else -> status.describe(e).second
            }
            // When unreachable(e) holds, msg is not used and the unreachable text is shown
            // instead.
            if (unreachable(e)) { // unreachable NAS — a warning, not an error
                val nm = status.str(R.string.err_nas_unreachable)
                status.problem(Service.SYNC_FILE, Health.WARNING, nm)
                status.stopped(JobKind.DEVICES, nm)
            } else {
                status.problem(Service.SYNC_FILE, Health.ERROR, msg)
                status.fail(JobKind.DEVICES, msg)
            }
            // The failure is reported to the status center and then rethrown, so callers still see
            // it; withLock releases the mutex either way.
            throw e
        }
    }
}
