package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.data.net.WebDav
import ch.eldalia.util.TechLog
import java.time.LocalDate

class DeviceSync(
    private val context: Context,
    private val webdav: WebDav,
) {

    /** Copie les journaux non encore envoyés vers le NAS, puis supprime côté NAS
     *  les journaux de plus de 30 jours. */
    private suspend fun uploadJournals(target: Target.Nas, device: String, force: Boolean) {
        val pending = TechLog.pendingUploads(context, force)
        // Nothing pending also skips the NAS rotation below, so old journals are only pruned on a
        // run that uploads something.
        if (pending.isEmpty()) return
        for (f in pending) {
            val remote = f.name
            val chrono = TechLog.newestFirstOf(f)
            webdav.writeJournal(target.url, target.user, target.password, device, remote, chrono)
            // Marked only after the write returns; if it throws, this file and the rest stay
            // pending and are sent again next run.
            TechLog.markUploaded(context, f)
        }
        // Rotation NAS à -30 j. Nom = aaaa-MM-jj + ".log" : le tri lexicographique suit le tri
        // chronologique, donc removeSuffix(".log") < cutoff ⇔ date < cutoff. Seuls les fichiers
        // ".log" sont pris en compte.
        val cutoff = LocalDate.now().minusDays(30).toString()
        // The strict comparison keeps the journal dated exactly on the cutoff day.
        val remote = webdav.listJournals(target.url, target.user, target.password, device)
            .filter { it.endsWith(".log") && it.removeSuffix(".log") < cutoff }
        for (old in remote) {
            // Échec de suppression non bloquant.
            runCatching { webdav.deleteJournal(target.url, target.user, target.password, device, old) }
        }
        TechLog.detail(context, "journal", "${pending.size} journal(aux) recopié(s) sur le NAS")
    }

}
