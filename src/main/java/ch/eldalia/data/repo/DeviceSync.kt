package ch.eldalia.data.repo

import android.content.Context
import android.content.SharedPreferences
import ch.eldalia.R
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.WebDav
import ch.eldalia.data.status.StatusCenter
import kotlinx.coroutines.sync.Mutex
import java.util.UUID

class DeviceSync(
    private val context: Context,
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val status: StatusCenter,
    val webdav: WebDav,
    private val journal: JournalRepository,
    private val photos: PhotoRepository,
) {
    private val mutex = Mutex()

    private fun rolePrefs(): SharedPreferences =
        context.getSharedPreferences("device_role", Context.MODE_PRIVATE)

    /** This device's stable id (generated once, persisted). */
    val deviceId: String
        get() = rolePrefs().getString("id", null) ?: UUID.randomUUID().toString().also {
            rolePrefs().edit().putString("id", it).apply()
        }

    /** Is this device the master (vs. a secondary mirror)? */
    fun isMaster(s: Settings): Boolean = s.masterId.isBlank() || s.masterId == deviceId

    /** Persisted "make me master" request; cleared once a takeover is applied. */
    var pendingMaster: Boolean
        get() = rolePrefs().getBoolean("pending_master", false)
        set(v) = rolePrefs().edit().putBoolean("pending_master", v).apply()

    /**
     * When takeOverIfNoMasterRecorded is true, this device becomes master even if the remote or
     * local settings already name one.
     */
    private suspend fun applyRole(remote: SharedSettings?, takeOverIfNoMasterRecorded: Boolean) {
        val me = deviceId
        val myName = settings.current().effectiveDeviceName
        // Sharing counts as on if any of the sync preferences has it enabled.
        val shareCollection = context.getSharedPreferences("be_sync", Context.MODE_PRIVATE)
            .let { it.getBoolean("share_collection", false) || it.getBoolean("sync_wanted", false) } ||
            context.getSharedPreferences("bs_sync", Context.MODE_PRIVATE).getBoolean("share", false)
        val local = settings.current()
        // Order matters: a takeover wins over any recorded master, and a master recorded in the
        // remote folder overrides the one held locally.
        val (masterId, masterName) = when {
            takeOverIfNoMasterRecorded -> me to myName                                                       // take over the master role
            remote != null && remote.masterId.isNotBlank() -> remote.masterId to remote.masterName           // folder has a master → secondary
            local.masterId.isNotBlank() -> local.masterId to local.masterName                                // keep the role we already hold
            // Blank ids leave no master, so isMaster() reports true on every device.
            remote != null && !shareCollection -> "" to ""                                                   // no master recorded, sharing off
            else -> me to myName                                                                             // otherwise this device is master
        }
        // Read before the update below, so it holds the previous role; after the update it would
        // always compare against the new master.
        val wasMaster = settings.current().masterId == me
        settings.update { it.copy(masterId = masterId, masterName = masterName) }
        if (takeOverIfNoMasterRecorded) {
            // A completed takeover clears any pending "make me master" request.
            pendingMaster = false
            journal.log("SYNC", status.str(R.string.j_became_master, myName))
        } else if (wasMaster && masterId != me) {
            journal.log("SYNC", status.str(R.string.j_became_secondary, masterName))
        }
    }
}
