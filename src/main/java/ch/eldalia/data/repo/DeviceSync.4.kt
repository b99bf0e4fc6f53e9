package ch.eldalia.data.repo

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import ch.eldalia.R
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.WebDav
import ch.eldalia.data.net.json
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.StatusCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.net.ssl.SSLException

class DeviceSync(private val context: Context, private val state: VaultState, private val settings: SettingsStore, private val status: StatusCenter, val webdav: WebDav) {

    /**
     * Valide la cible sans toucher au vault : accessibilité de l'URL NAS ou
     * droits sur le fichier de synchronisation sélectionné comme cible.
     */
    suspend fun test(): Unit = withContext(Dispatchers.IO) {
        val s = settings.current()
        // With device sync disabled this returns without touching the SYNC_FILE status.
        if (!s.hasDeviceSync) return@withContext
        // Set the pin before any network call so the test runs under the same certificate rule as
        // real sync.
        webdav.setCertPin(s.webdavCertPin)
        try {
            val target = Target.of(s)
            when (target) {
                is Target.Nas -> webdav.test(target.url, target.user, target.password)
                is Target.File -> {
                    // Test prudent: permissions + capacité de lecture, sans jamais
                    // réécrire le fichier choisi par DocumentsProvider.
                    context.contentResolver.openInputStream(target.uri)
                        ?.use { it.read() }
                        ?: throw FileNotFoundException()
                }
            }
            status.ok(Service.SYNC_FILE)
        } catch (e: Exception) {
            // Order matters: 401/403/404/405 must be checked before the generic HttpException
            // branch, and SSLException before the generic IOException branch it also belongs to.
            val message = when {
                (e is HttpException && (e.code == 401 || e.code == 403)) -> status.str(R.string.err_nas_auth)
                (e is HttpException && e.code == 404) -> status.str(R.string.err_nas_folder)
                (e is HttpException && e.code == 405) -> status.str(R.string.err_nas_method)
                e is SSLException -> status.str(R.string.err_nas_ssl)
                e is HttpException || e is IOException -> status.describe(e).second
                else -> status.str(R.string.err_sync_file)
            }
            // An unreachable host is reported as a WARNING rather than an ERROR, whatever message
            // was chosen above.
            if (e.unreachable()) status.problem(Service.SYNC_FILE, Health.WARNING, status.str(R.string.err_nas_unreachable))
            else status.problem(Service.SYNC_FILE, Health.ERROR, message)
        }
    }

    /**
     * Walks the whole cause chain, so a ConnectException wrapped in another exception still
     * counts; 502, 503 and 504 are treated as the server being unreachable too.
     */
    private fun Throwable.unreachable(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            when (current) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SocketTimeoutException,
                is PortUnreachableException -> return true
                is HttpException -> if (current.code in setOf(502, 503, 504)) return true
            }
            current = current.cause
        }
        return false
    }

    private suspend fun readBytes(target: Target): ByteArray? {
        val raw = when (target) {
            is Target.File -> context.contentResolver.openInputStream(target.uri)?.use { it.readBytes() }
            is Target.Nas -> webdav.read(target.url, target.user, target.password)
        }
        // An empty file or body is treated like a missing one and yields null.
        return raw?.takeIf { it.isNotEmpty() }
    }

    private fun decode(bytes: ByteArray): SyncPayload {
        // Gzip magic header: compressed payload
        val text = if (bytes.size > 2 && bytes[0] == 0x1F.toByte() && bytes[1] == 0x8B.toByte()) {
            GZIPInputStream(ByteArrayInputStream(bytes)).use { String(it.readBytes(), Charsets.UTF_8) }
        } else {
            String(bytes, Charsets.UTF_8)
        }
        return json.decodeFromString(SyncPayload.serializer(), text)
    }

    private fun encode(payload: SyncPayload): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the gzip stream via use writes its trailer before toByteArray reads the buffer.
        GZIPOutputStream(out).use { it.write(json.encodeToString(SyncPayload.serializer(), payload).toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }

    private suspend fun write(target: Target, payload: SyncPayload) {
        val bytes = ByteArrayOutputStream().apply { write(encode(payload)) }.toByteArray()
        when (target) {
            is Target.File -> {
                // "wt" truncates, so a shorter payload leaves no old tail; "w" is only tried when
                // "wt" gives no stream.
                val out = context.contentResolver.openOutputStream(target.uri, "wt")
                    ?: context.contentResolver.openOutputStream(target.uri, "w")
                    ?: error("Fichier de synchronisation inaccessible")
                out.use { stream: OutputStream -> stream.write(bytes) }
            }

            is Target.Nas -> webdav.write(target.url, target.user, target.password, bytes)
        }
    }

    private sealed class Target {
        data class File(val uri: Uri) : Target()
        data class Nas(val url: String, val user: String?, val password: String?) : Target()

        companion object {
            fun of(settings: Settings): Target = when (settings.deviceSyncMode) {
                // A missing URL or URI becomes an empty value here rather than null.
                Settings.DEVICE_MODE_NAS -> Nas(settings.deviceSyncNasUrl.orEmpty(), settings.deviceSyncNasUser, settings.deviceSyncNasPassword)
                else -> File(settings.deviceSyncUri.orEmpty().toUri())
            }
        }
    }
}
