package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.net.WebDav
import ch.eldalia.data.status.StatusCenter
import java.io.FileNotFoundException
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceSync(
    private val settings: SettingsStore,
    private val status: StatusCenter,
    val webdav: WebDav,
) {
    private fun parseBackup(name: String): BackupInfo? {
        // AAAA-MM-JJ[-HHMM]_APPAREIL[_avant-restauration].bin
        val re = Regex("""^(\d{4}-\d{2}-\d{2})(?:-(\d{4}))?_(.+?)(_avant-restauration)?\.bin$""")
        val m = re.find(name) ?: return null
        // `LocalDate.parse` lève une exception sur une date conforme à la regex mais
        // invalide (30-02, 31-04…) : ce nom est alors ignoré au lieu de faire échouer
        // toute la liste des sauvegardes.
        val date = runCatching { LocalDate.parse(m.groupValues[1]) }.getOrNull() ?: return null
        return BackupInfo(name, date, m.groupValues[3], m.groupValues[4].isNotEmpty())
    }

    suspend fun listBackups(): List<BackupInfo> = withContext(Dispatchers.IO) {
        val t = nasTarget()
        // Names that don't match the pattern are dropped. Newest date comes first, and backups
        // from the same day keep the server's order.
        webdav.listBackups(t.url, t.user, t.password).mapNotNull(::parseBackup).sortedByDescending { it.date }
    }

    suspend fun previewBackup(name: String): BackupPreview = withContext(Dispatchers.IO) {
        val t = nasTarget()
        val payload = decode(webdav.readBackup(t.url, t.user, t.password, name) ?: throw FileNotFoundException(name))
        // Deleted copies are left out of both counts. The set count counts distinct set numbers,
        // so copies of sets 1, 1 and 2 give 2 sets and 3 copies.
        val c = payload.copies.filterNot { it.deleted }
        BackupPreview(name, c.map { it.setNum }.distinct().size, c.size, payload.writtenAt, payload.device)
    }

    private suspend fun nasTarget(): Target.Nas {
        val s = settings.current()
        // The pin is set again on every call, so a changed setting applies to the next request.
        webdav.setCertPin(s.webdavCertPin)
        return Target.of(s) as? Target.Nas ?: throw IllegalStateException(status.str(R.string.backups_need_nas))
    }
}
