package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.data.net.WebDav
import java.time.LocalDate
import java.time.temporal.WeekFields

class DeviceSync(
    private val context: Context,
    private val webdav: WebDav,
) {

    /**
     * Sauvegarde quotidienne sur le NAS : au plus un backup par jour.
     * Rotation : 14 derniers jours, puis une par semaine ~2 mois,
     * une par mois ~1 an ; le reste est purgé.
     */
    private suspend fun dailyBackup(t: Target.Nas, bytes: ByteArray, s: Settings) {
        val today = LocalDate.now().toString()
        val prefs = backupPrefs()
        if (prefs.getString("last_day", null) == today) return
        webdav.ensureBackupFolder(t.url, t.user, t.password)
        val name = "${today}_${slug(s.effectiveDeviceName)}.bin"
        webdav.writeBackup(t.url, t.user, t.password, name, bytes)
        // Marker is saved only after the write succeeds, so a failed upload is retried the same
        // day.
        prefs.edit().putString("last_day", today).apply()
        rotate(t)
    }

    /** Purge les backups selon la politique de rétention. */
    private suspend fun rotate(t: Target.Nas) {
        val today = LocalDate.now()
        // Files parseBackup rejects are dropped here, so they are never deleted.
        val all = webdav.listBackups(t.url, t.user, t.password).mapNotNull { parseBackup(it) }
        val keep = HashSet<String>()
        // 14 derniers jours : tous.
        all.filter { !it.date.isBefore(today.minusDays(14)) }.forEach { keep += it.name }
        // Semaines ~2 mois : le plus récent de chaque semaine ISO.
        val wf = WeekFields.ISO
        all.filter { !it.date.isBefore(today.minusWeeks(8)) }
            .groupBy { it.date.get(wf.weekBasedYear()) * 100 + it.date.get(wf.weekOfWeekBasedYear()) }
            .values.forEach { keep += it.maxBy { b -> b.name }.name }
        // Mois ~1 an : le plus récent de chaque mois.
        all.filter { !it.date.isBefore(today.minusYears(1)) }
            .groupBy { it.date.year * 100 + it.date.monthValue }
            .values.forEach { keep += it.maxBy { b -> b.name }.name }
        // A failed delete is ignored, and the file is picked up again by the next rotation.
        all.filter { it.name !in keep }.forEach {
            runCatching { webdav.deleteBackup(t.url, t.user, t.password, it.name) }
        }
    }

    private fun backupPrefs() = context.getSharedPreferences("backups", Context.MODE_PRIVATE)

    /**
     * For example, "My Tab #2" becomes "My-Tab-2", and a name with no letters or digits becomes
     * "appareil".
     */
    private fun slug(device: String) =
        device.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').ifBlank { "appareil" }

}
