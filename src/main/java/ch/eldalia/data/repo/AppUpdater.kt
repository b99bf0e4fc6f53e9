/*
 * Checks for, downloads and prepares the install of new app versions from a files site, and
 * optionally from an atelier's beta channel. checkAll combines the site check with the atelier
 * ping and picks one AppUpdate.Found. download then fetches that file into the cache's updates
 * folder, checking its size and SHA-256. Callers check canInstall, using allowIntent when it is
 * false, then launch installIntent on the verified file. A declined file's key goes into the
 * update_guard preferences, which refused reads back.
 */
package ch.eldalia.data.repo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import ch.eldalia.data.net.HttpException
import ch.eldalia.util.Expiry
import ch.eldalia.util.ExpiryGuard
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Check for, download and install a new app version from the files site. */
class AppUpdater(
    private val context: Context,
    private val settings: SettingsStore,
    private val atelier: Atelier? = null,
) {
    /** Version currently installed on this device. */
    fun installedCode(): Long =
        runCatching {
            // Any failure to read the package info yields 0, so every announced version compares
            // as newer.
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toLong()
        }.getOrDefault(0L)

    /** Client of the files site. Lazy: only created on the first real check. */
    private val siteClient: OkHttpClient by lazy {
        OkHttpClient
            .Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The URL is the plain concatenation of SiteUpdate.base and the file name. no-cache keeps
     * intermediaries from serving an older copy.
     */
    private fun siteRequest(file: String): Request =
        Request
            .Builder()
            .url(SiteUpdate.base + file)
            .header("X-Eldalia-Key", "YOUR_SITE_KEY")
            .header("Cache-Control", "no-cache")
            .build()

    /** Reads the latest version announced by the files site; null when
     *  there is none or the check fails. */
    suspend fun checkSite(): AppUpdate.Found? =
        withContext(Dispatchers.IO) {
            SiteUpdate.base = settings.current().updateSite
            runCatching {
                // use closes the response on every path, including the early null return.
                siteClient.newCall(siteRequest("derniere.txt")).execute().use { resp ->
                    // The server's clock is noted before the response is judged.
                    Expiry.httpDateMs(resp.header("Date"))?.let {
                        ExpiryGuard.noteTime(context, it)
                    }
                    if (!resp.isSuccessful) return@runCatching null
                    // A missing body reads as empty text, and at most 4000 characters are handed
                    // to the parser.
                    val text = resp.body?.string().orEmpty().take(4000)
                    SiteUpdate.parse(text)
                }
            }.getOrNull()
        }

    /** Startup check: the site's version and, if an atelier is present, its
     *  beta and release notes; returns the best candidate. */
    suspend fun checkAll(): AppUpdate.Found? {
        val s = checkSite()
        // This ping runs only after the site check has finished. Without an atelier, a, b's input
        // and the notes are all null.
        val a = atelier?.ping()
        val b =
            SiteUpdate.fromBeta(
                SiteUpdate.acceptBeta(a?.beta, atelier?.betaAuto == true),
            )
        // Returns null when neither the site nor the accepted beta offers a candidate.
        val best = SiteUpdate.chooseWithBeta(null, s, b) ?: return null
        val news = a?.news?.get(best.lot)
        // Notes come only from the atelier, looked up by the chosen candidate's lot. Missing notes
        // become an empty string.
        return best.copy(
            news = news ?: "",
        )
    }

    private fun dir(): File = File(context.cacheDir, "updates")

    suspend fun download(
        f: AppUpdate.Found,
        progress: (Float) -> Unit,
    ): File = downloadSite(f, progress)

    /** The files site: integrity (size + SHA-256) before installation. */
    private suspend fun downloadSite(
        f: AppUpdate.Found,
        progress: (Float) -> Unit,
    ): File =
        withContext(Dispatchers.IO) {
            dir().mkdirs()
            // Clearing the folder first means at most one downloaded file is kept.
            dir().listFiles()?.forEach { it.delete() } // no stale APK left behind
            // Only the last path segment is used, so "x/app.apk" is saved as "app.apk".
            val dest = File(dir(), f.name.substringAfterLast('/'))
            siteClient.newCall(siteRequest(f.name)).execute().use { resp ->
                if (!resp.isSuccessful) throw HttpException(resp.code, "apk")
                val body = resp.body ?: throw IOException("apk")
                // The announced size is preferred. If it is absent, Content-Length is used, and a
                // value of -1 there suppresses progress.
                val lengthTotal = if (f.size > 0) f.size else body.contentLength()
                body.byteStream().use { input ->
                    dest.outputStream().use { output ->
                        val out = output
                        val buf = ByteArray(65536)
                        var got = 0L
                        while (true) {
                            val bytes = input.read(buf)
                            if (bytes < 0) break
                            out.write(buf, 0, bytes)
                            got += bytes
                            // For example, 500000 of 2000000 bytes reports 0.25. The value is
                            // clamped to at most 1 when more arrives than expected.
                            if (lengthTotal > 0) progress((got.toFloat() / lengthTotal).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            // Verification before handing to the system: size + SHA-256.
            if (dest.length() < MIN_APK_BYTES) {
                dest.delete()
                throw UpdateTooSmall()
            }
            // The hash is computed only when the size already matches, because of the
            // short-circuit.
            if (dest.length() != f.size || SiteUpdate.sha256Hex(dest) != f.sha256) {
                dest.delete()
                throw UpdateBadFile()
            }
            dest
        }

    /** Whether this app may ask the system to install packages. */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Version declared by a downloaded APK, without installing it. */
    fun apkCode(apk: File): Long? =
        runCatching {
            // Null when the archive cannot be parsed or the call throws.
            context.packageManager.getPackageArchiveInfo(apk.path, 0)?.longVersionCode
        }.getOrNull()

    // Keeps the files the user declined to install.
    private val guardPrefs: SharedPreferences
        get() = context.getSharedPreferences("update_guard", Context.MODE_PRIVATE)

    /**
     * getStringSet may return null, which orEmpty turns into an empty set.
     */
    fun refused(): Set<String> = guardPrefs.getStringSet("refused", emptySet()).orEmpty()

    /** Declined install: never asked again for the same file. */
    fun refuse(f: AppUpdate.Found) {
        // Re-adding a key already present does not grow the set. The stored set is capped at 20
        // entries.
        guardPrefs
            .edit()
            .putStringSet(
                "refused",
                (refused() + SiteUpdate.refusedKey(f)).toList().takeLast(20).toSet(),
            ).apply()
    }

    /** Intent opening the system screen where the app is allowed to
     *  install packages. */
    fun allowIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Intent launching the system installation of the downloaded APK,
     *  with read access granted on its URI. */
    fun installIntent(apk: File): Intent {
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // a path it exposes. Otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", apk)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    companion object {
        /** Below this size, the download is not taken for an APK. */
        const val MIN_APK_BYTES = 1_000_000L
    }
}
