package ch.eldalia.data.repo

import android.content.Context
import android.content.SharedPreferences
import ch.eldalia.R
import ch.eldalia.data.status.StatusCenter

class DeviceSync(
    private val context: Context,
    private val settings: SettingsStore,
    private val status: StatusCenter,
    private val journal: JournalRepository,
) {
    private fun sharedPrefs(): SharedPreferences = context.getSharedPreferences("shared_settings", Context.MODE_PRIVATE)

    // Reads the local settings and their stored signature; when the remote
    // settings are newer it applies them and logs the update.
    private suspend fun mergeSettings(remote: SharedSettings?) {
        val sharedPrefs = sharedPrefs()
        val localSnapshot = SharedSettings.of(settings.current(), 0L)
        var localTime = sharedPrefs.getLong("shared_at", 0L)
        val applied = sharedPrefs.getString("shared_sig", null)
        // With no stored signature and a remote present, local time becomes 0, so any remote with
        // a positive updatedAt wins.
        if (applied == null || applied != localSnapshot.signature()) {
            // settings not seen before on this device: take the remote as the
            // shared baseline, otherwise we changed something locally.
            localTime = if (applied == null && remote != null) 0L else System.currentTimeMillis()
            sharedPrefs.edit().putString("shared_sig", localSnapshot.signature()).putLong("shared_at", localTime).apply()
        }
        // Remote must be strictly newer; equal times keep local settings.
        if (remote == null || remote.updatedAt <= localTime) return
        // Equal content skips update and journal but still refreshes the baseline.
        if (remote.signature() != localSnapshot.signature()) {
            settings.update { current -> remote.applyTo(current) }
            journal.log("SYNC", status.str(R.string.j_settings_received))
        }
        // a remote apply refreshes the baseline.
        val now = SharedSettings.of(settings.current(), 0L)
        // Storing remote.updatedAt as local time stops the same remote being applied again.
        sharedPrefs.edit().putString("shared_sig", now.signature()).putLong("shared_at", remote.updatedAt).apply()
    }

}
