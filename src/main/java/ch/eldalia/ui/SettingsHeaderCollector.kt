/*
 * Each emitted Settings value rewrites the extra header of the technical log as one line: device
 * name, master status, sync mode, configured services and currency.
 */
package ch.eldalia.ui

import android.app.Application
import ch.eldalia.data.repo.Settings
import ch.eldalia.util.TechLog
import kotlinx.coroutines.flow.FlowCollector

/** Met à jour l’en-tête du journal technique avec l’état de la configuration. */
internal class SettingsHeaderCollector(
    private val model: MainViewModel,
) : FlowCollector<Settings> {
    override suspend fun emit(s: Settings) {
        // The sync mode shows NAS when WebDAV is set, which wins over file-based device sync; with
        // neither, it shows non.
        TechLog.setHeaderExtra(
            model.getApplication<Application>(),
            "Appareil ${s.effectiveDeviceName} · principal ${yn(model.c.deviceSync.isMaster(s))} · " +
                "synchro ${if (s.hasWebdav) "NAS" else if (s.hasDeviceSync) "fichier" else "non"} · " +
                "Rebrickable ${yn(s.hasRebrickable)} · Brickset ${yn(s.hasBrickset)} · " +
                "BrickEconomy ${yn(s.hasBrickEconomy)} · BrickLink ${yn(s.hasBrickLink)} · " +
                "devise ${s.currency}",
        )
    }
    private fun yn(b: Boolean) = if (b) "oui" else "non"
}
