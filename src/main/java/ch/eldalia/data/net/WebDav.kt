/*
 * Reads and writes one sync file on a WebDAV server through OkHttp, plus backup, photo and
 * per-device journal subfolders that sit beside it. Every URL a caller passes goes through fileUrl
 * first, and each folder URL is that result cut at its last slash. Each request carries Basic
 * credentials from auth and goes through the client property, which becomes a certificate-pinned
 * client while certPin is non-blank and caches that client per pin value. fetchCertificate reads a
 * server's certificate hash in the same colon-separated format that certPin is compared against.
 * Non-accepted status codes raise HttpException, and blocking I/O runs on Dispatchers.IO.
 */
package ch.eldalia.data.net

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseClient is used as-is when no pin is set, and is the template for the pinned client and the
 * HTTP/1.1 client.
 */
class WebDav(private val baseClient: OkHttpClient) {

    /**
     * Empreinte SHA-256 (hex, ":"-séparée) de l'unique certificat à accepter.
     * Non vide => on ignore la validation de chaîne (auto-signé OK) mais on exige
     * que le certificat colle à cette empreinte. Vide => validation normale.
     */
    @Volatile var certPin: String = ""

    /**
     * Cache of the last pinned client and the pin it was built for. These two fields are only
     * touched inside the synchronized getter, so after a pin change the client is built once and
     * later calls reuse it.
     */
    private var pinnedClient: OkHttpClient? = null
    private var pinnedFor: String? = null

    /** Client effectif : épinglage cert si défini, sinon le client partagé. */
    private val client: OkHttpClient
        /**
         * certPin is read once into pin, so the cache check and the trust manager use the same
         * value even if another thread changes certPin meanwhile.
         */
        @Synchronized get() {
            val pin = certPin
            if (pin.isBlank()) return baseClient
            // The cache hits only on an exact string match. fingerprint emits uppercase hex, so
            // the pin must be uppercase: "ab:cd..." never matches a certificate whose hash is
            // "AB:CD...".
            if (pinnedFor == pin && pinnedClient != null) return pinnedClient!!
            // Accepte uniquement le certificat dont l'empreinte correspond à l'épinglage
            val pinTrust = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                // Only the first certificate in the chain is hashed. Issuer, expiry and the rest
                // of the chain are not checked, so a self-signed server certificate passes when
                // its hash equals the pin.
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    val leaf = chain?.firstOrNull() ?: throw CertificateException("certificat absent")
                    if (fingerprint(leaf) != pin) throw CertificateException("certificat non épinglé")
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            // A fresh TLS context whose only trust manager is pinTrust. The same object is also
            // handed to sslSocketFactory, because OkHttp needs the trust manager that matches the
            // factory.
            val ctx = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(pinTrust), SecureRandom())
            }
            // newBuilder keeps the base client's connection pool, timeouts and interceptors, and
            // replaces only the TLS and hostname settings.
            val built = baseClient.newBuilder()
                .sslSocketFactory(ctx.socketFactory, pinTrust)
                .hostnameVerifier { _, session ->
                    try {
                        // Hostname matching is replaced by the same hash test, so a pinned
                        // certificate is accepted even if its names differ from the URL host. Any
                        // error while reading the peer certificate returns false, which rejects
                        // the connection.
                        fingerprint(session.peerCertificates[0] as X509Certificate) == pin
                    } catch (_: Throwable) { false }
                }
                .build()
            // The cache is filled only after build succeeds, so an exception leaves the previous
            // cached client in place.
            pinnedFor = pin
            pinnedClient = built
            return built
        }

    /**
     * Récupère le certificat TLS du serveur sans le valider (connexion de découverte)
     * et renvoie (empreinte SHA-256, sujet). null si l'URL est invalide ou pas en HTTPS.
     * Rien n'est sauvegardé ici.
     */
    suspend fun fetchCertificate(url: String): Pair<String, String>? = withContext(Dispatchers.IO) {
        val file = fileUrl(url)
        val u = file.toHttpUrlOrNull() ?: return@withContext null
        if (!u.isHttps) return@withContext null // pas de TLS à épingler en HTTP clair
        // This trust manager accepts any chain, so the certificate can be read even when it is
        // self-signed or would fail normal validation. It is used for this one socket only, and no
        // HTTP request is sent.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
        }
        // createSocket() with no arguments gives an unconnected SSLSocket, hence the cast. use
        // closes it once the certificate has been read.
        ctx.socketFactory.createSocket().use { rawSocket ->
            val ssl = rawSocket as SSLSocket
            // 10-second limit on connecting, and then the same limit on each read during the
            // handshake.
            ssl.connect(InetSocketAddress(u.host, u.port), 10000)
            ssl.soTimeout = 10000
            ssl.startHandshake()
            // Index 0 is the server's own certificate. The result is (hash, X.500 subject name).
            val cert = ssl.session.peerCertificates[0] as X509Certificate
            fingerprint(cert) to cert.subjectX500Principal.name
        }
    }

    /**
     * Accepte soit l'URL complète du .bin, soit l'URL d'un dossier (on ajoute eldalia-sync.bin).
     */
    fun fileUrl(url: String): String {
        val u = url.trim()
        return when {
            u.endsWith("/") -> u + DEFAULT_NAME
            // pas de segment de fichier (ex: http://host:port) => ajouter le nom par défaut
            u.substringAfter("://").none { it == '/' } -> "$u/$DEFAULT_NAME"
            u.substringBefore('?').substringAfterLast('/').contains('.') -> u
            else -> "$u/$DEFAULT_NAME"
        }
    }

    /**
     * UTF-8 is passed so that non-ASCII user names and passwords are not encoded with OkHttp's
     * default ISO-8859-1.
     */
    private fun auth(user: String, password: String) =
        Credentials.basic(user, password, Charsets.UTF_8)

    /** Lit le .bin distant. null si absent (404). */
    suspend fun read(url: String, user: String, password: String): ByteArray? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(fileUrl(url))
            .header("Authorization", auth(user, password))
            .get().build()
        // A 404 maps to null, so a first sync can start with no remote file. Other non-2xx codes
        // throw. A successful response with no body also yields null.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return@withContext null
            if (!resp.isSuccessful) throw HttpException(resp.code, resp.message)
            resp.body?.bytes()
        }
    }

    /** Écrit le .bin distant (PUT). */
    suspend fun write(url: String, user: String, password: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // The whole array is sent in one PUT. A blank status message, as with HTTP/2 responses, is
        // replaced by "WebDAV" so the exception still carries text.
        val req = Request.Builder().url(fileUrl(url))
            .header("Authorization", auth(user, password))
            .put(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpException(resp.code, resp.message.ifBlank { "WebDAV" })
        }
    }

    /**
     * Teste la connexion sans toucher au fichier de synchro :
     * vérifie d'abord l'accès au DOSSIER (avec la barre de fin), puis l'accès
     * à l'éventuel fichier déjà présent (404 accepté). Aucune écriture dans le dossier.
     */
    suspend fun test(url: String, user: String, password: String) = withContext(Dispatchers.IO) {
        val file = fileUrl(url)
        val dir = file.substringBeforeLast('/') + "/"
        val propfind = "text/xml".toMediaType()

        // An empty PROPFIND body asks for all properties, and Depth 0 limits the answer to the
        // folder itself rather than its children.
        val req = Request.Builder().url(dir)
            .header("Authorization", auth(user, password))
            .header("Depth", "0")
            .method("PROPFIND", "".toRequestBody(propfind))
            .build()
        client.newCall(req).execute().use { resp ->
            val ok = (resp.code in 200..299) || resp.code == 207
            if (!ok) throw HttpException(resp.code, resp.message.ifBlank { "WebDAV" })
        }

        val probe = Request.Builder().url(file)
            .header("Authorization", auth(user, password))
            .header("Depth", "0")
            .method("PROPFIND", "".toRequestBody(propfind))
            .build()
        // A 404 is accepted here because the sync file may not exist yet. Codes such as 401 or 403
        // still throw.
        client.newCall(probe).execute().use { resp ->
            val ok = (resp.code in 200..299) || resp.code == 207 || resp.code == 404
            if (!ok) throw HttpException(resp.code, resp.message.ifBlank { "WebDAV" })
        }
    }

    // --- Sauvegardes historisées (sous- dossier "sauvegardes" à côté du fichier principal) ---

    /** URL du sous-dossier de sauvegardes (même dossier que le .bin). */
    fun backupFolder(url: String): String =
        fileUrl(url).substringBeforeLast('/') + "/$BACKUP_DIR/"

    /** Crée le sous-dossier de sauvegardes s'il n'existe pas (MKCOL). */
    suspend fun ensureBackupFolder(url: String, user: String, password: String) = withContext(Dispatchers.IO) {
        // MKCOL creates only the last level, so the folder holding the sync file must already
        // exist. A missing parent produces an error code, which throws.
        val req = Request.Builder().url(backupFolder(url))
            .header("Authorization", auth(user, password))
            .method("MKCOL", null)
            .build()
        client.newCall(req).execute().use { resp ->
            // 201 = créé, 405 = déjà existant : ce sont les deux cas OK
            if (!resp.isSuccessful && resp.code != 405) {
                throw HttpException(resp.code, resp.message.ifBlank { "WebDAV MKCOL" })
            }
        }
    }

    /** Liste les noms de fichiers .bin de sauvegarde. [] si le dossier n'existe pas (404). */
    suspend fun listBackups(url: String, user: String, password: String): List<String> = withContext(Dispatchers.IO) {
        // Depth 1 returns the folder's own entry plus its direct children.
        val req = Request.Builder().url(backupFolder(url))
            .header("Authorization", auth(user, password))
            .header("Depth", "1")
            .method("PROPFIND", "".toRequestBody("text/xml".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return@withContext emptyList()
            if (!(resp.code in 200..299) && resp.code != 207) {
                throw HttpException(resp.code, resp.message.ifBlank { "WebDAV" })
            }
            // The multistatus XML is scanned with a regex, not an XML parser. Each href loses its
            // trailing slash, and its last segment is decoded and kept only if it ends in .bin,
            // which drops the folder's own "sauvegardes" entry. For example,
            // /dav/sauvegardes/copie%20a.bin gives "copie a.bin". URLDecoder also turns a literal
            // '+' into a space.
            val body = resp.body?.string().orEmpty()
            // <D:href> ou <d:href> ou <href> : on prend les éléments *href* quel que soit le préfixe
            Regex("<[^>]*href>([^<]+)</[^>]*href>", RegexOption.IGNORE_CASE)
                .findAll(body)
                .map { URLDecoder.decode(it.groupValues[1].trimEnd('/').substringAfterLast('/'), "UTF-8") }
                .filter { it.endsWith(".bin") }
                .distinct()
                .toList()
        }
    }

    /**
     * The name goes through enc, which uses form encoding and then swaps '+' for %20. For example,
     * "photo 1.jpg" becomes "photo%201.jpg", and a '/' becomes %2F, so the name stays a single
     * path segment.
     */
    suspend fun readBackup(url: String, user: String, password: String, name: String): ByteArray? =
        read(backupFolder(url) + enc(name), user, password)

    suspend fun writeBackup(url: String, user: String, password: String, name: String, bytes: ByteArray) =
        write(backupFolder(url) + enc(name), user, password, bytes)

    /**
     * A 404 counts as success, so deleting a backup that is already gone does not fail.
     */
    suspend fun deleteBackup(url: String, user: String, password: String, name: String) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(backupFolder(url) + enc(name))
            .header("Authorization", auth(user, password))
            .delete().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 404) {
                throw HttpException(resp.code, resp.message.ifBlank { "WebDAV DELETE" })
            }
        }
    }

    // --- Photos (sous-dossier "photos" à côté du fichier principal) ---

    private fun enc(name: String) = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    fun photoFolder(url: String): String = fileUrl(url).substringBeforeLast('/') + "/$PHOTO_DIR/"

    /**
     * A 405 is accepted on the assumption that the collection already exists. 201 and other 2xx
     * codes also pass.
     */
    suspend fun ensurePhotoFolder(url: String, user: String, password: String) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(photoFolder(url))
            .header("Authorization", auth(user, password))
            .method("MKCOL", null).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 405)
                throw HttpException(resp.code, resp.message.ifBlank { "WebDAV MKCOL" })
        }
    }

    /**
     * Returns null when the photo is absent, via read's 404 handling.
     */
    suspend fun readPhoto(url: String, user: String, password: String, name: String): ByteArray? =
        read(photoFolder(url) + enc(name), user, password)

    suspend fun writePhoto(url: String, user: String, password: String, name: String, bytes: ByteArray) =
        write(photoFolder(url) + enc(name), user, password, bytes)

    /**
     * A 404 is ignored, as for backups and journals.
     */
    suspend fun deletePhoto(url: String, user: String, password: String, name: String) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(photoFolder(url) + enc(name))
            .header("Authorization", auth(user, password))
            .delete().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 404)
                throw HttpException(resp.code, resp.message.ifBlank { "WebDAV DELETE" })
        }
    }

    // --- Journaux de synchronisation ---

    /** Dossier des journaux de CET appareil (<base>/_Journaux/<device>/). */
    fun journalFolder(url: String, device: String): String =
        fileUrl(url).substringBeforeLast('/') + "/$JOURNAL_DIR/${enc(device)}/"

    /**
     * This is a blocking helper with no dispatcher switch of its own, so it is only called from
     * code already inside withContext(Dispatchers.IO).
     */
    private fun mkcol(folder: String, user: String, password: String) {
        val req = Request.Builder().url(folder)
            .header("Authorization", auth(user, password))
            .method("MKCOL", null).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 405) // 405 = déjà existant (= OK)
                throw HttpException(resp.code, resp.message.ifBlank { "WebDAV MKCOL" })
        }
    }

    /** Crée le dossier du fichier de synchro s'il manque. */
    suspend fun ensureFolder(url: String, user: String, password: String) = withContext(Dispatchers.IO) {
        mkcol(fileUrl(url).substringBeforeLast('/') + "/", user, password)
    }

    /** Écrit le journal d'une synchro. Crée les dossiers au besoin. */
    suspend fun writeJournal(url: String, user: String, password: String,
                             device: String, name: String, text: String) = withContext(Dispatchers.IO) {
        val folder = journalFolder(url, device)
        // The parent must be created first because MKCOL does not create intermediate levels. For
        // example, .../dav/_Journaux/tel%201/ becomes .../dav/_Journaux/ for this call.
        mkcol(folder.removeSuffix("/").substringBeforeLast('/') + "/", user, password) // _Journaux
        mkcol(folder, user, password)
        // The text is stored as UTF-8 bytes under the encoded name. write switches to IO again,
        // which has no effect here since the code is already on IO.
        write(folder + enc(name), user, password, text.toByteArray(Charsets.UTF_8))
    }

    /** Noms des journaux d'un appareil. [] si le dossier n'existe pas encore. */
    suspend fun listJournals(url: String, user: String, password: String, device: String): List<String> =
        runCatching { listFolder(journalFolder(url, device), user, password) }.getOrDefault(emptyList())

    /**
     * The device and name are encoded the same way as in journalFolder, so a name returned by
     * listJournals can be passed back as it is.
     */
    suspend fun deleteJournal(url: String, user: String, password: String, device: String, name: String) =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(journalFolder(url, device) + enc(name))
                .header("Authorization", auth(user, password))
                .delete().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful && resp.code != 404)
                    throw HttpException(resp.code, resp.message.ifBlank { "WebDAV DELETE" })
            }
        }

    /** Client forcé en HTTP/1.1. */
    private val http11: OkHttpClient
        get() = client.newBuilder().protocols(listOf(Protocol.HTTP_1_1)).build()

    /** Liste les fichiers d'un dossier WebDAV (PROPFIND Depth:1) — noms seuls, dossiers exclus. */
    suspend fun listFolder(folder: String, user: String, password: String): List<String> =
        withContext(Dispatchers.IO) {
            // listJournals depends on this method throwing, and its runCatching turns every
            // failure here, including 404, authentication and network errors, into an empty list.
            val req = Request.Builder().url(folder)
                .header("Authorization", auth(user, password))
                .header("Depth", "1")
                .method("PROPFIND", "".toRequestBody("text/xml".toMediaType()))
                .build()
            // http11 is derived from client on each access, so pinning still applies, but the
            // client is limited to HTTP/1.1.
            http11.newCall(req).execute().use { resp ->
                if (!(resp.code in 200..299) && resp.code != 207)
                    throw HttpException(resp.code, resp.message.ifBlank { "WebDAV" })
                // Unlike listBackups, hrefs ending in '/' (the folder itself and any subfolders)
                // are dropped, and there is no extension filter. For example, /dav/_Journaux/tel/
                // and /dav/_Journaux/tel/a%20b.txt give ["a b.txt"].
                val body = resp.body?.string().orEmpty()
                Regex("<[^>]*href>([^<]+)</[^>]*href>", RegexOption.IGNORE_CASE)
                    .findAll(body)
                    .map { it.groupValues[1] }
                    .filter { !it.endsWith("/") }
                    .map { URLDecoder.decode(it.substringAfterLast('/'), "UTF-8") }
                    .distinct()
                    .toList()
            }
        }

    // --- Téléchargement en flux vers un fichier (jamais en mémoire) ---
    suspend fun downloadTo(folder: String, name: String, user: String, password: String,
                           dest: File, progress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        // folder must end with '/' because the encoded name is appended directly, as the results
        // of backupFolder, photoFolder and journalFolder do.
        val req = Request.Builder().url(folder + enc(name))
            .header("Authorization", auth(user, password))
            .get().build()
        http11.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpException(resp.code, resp.message.ifBlank { "WebDAV" })
            val body = resp.body ?: throw HttpException(resp.code, "WebDAV")
            // contentLength is -1 when the size is unknown, for example with a chunked response.
            val total = body.contentLength()
            // The body is copied chunk by chunk so that large files never sit in memory. dest is
            // truncated and rewritten from the start.
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var done = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // The total > 0 guard avoids dividing by zero or by -1, so progress is
                        // never called when the size is unknown. With reads that fill the
                        // 8192-byte buffer, a 24576-byte file reports 0.333, 0.667 and 1.0. The
                        // callback runs on the IO thread.
                        if (total > 0) progress(done.toFloat() / total)
                    }
                }
            }
        }
    }

    /**
     * fingerprint hashes the certificate's full DER encoding, not just its public key. It joins
     * each byte as two uppercase hex digits separated by ':', which gives 32 pairs and 95
     * characters.
     */
    companion object {
        /**
         * The folder constants are appended without encoding, whereas device and file names go
         * through enc.
         */
        const val DEFAULT_NAME = "eldalia-sync.bin"
        const val BACKUP_DIR = "sauvegardes"
        const val PHOTO_DIR = "photos"
        const val JOURNAL_DIR = "_Journaux"

        /** Empreinte SHA-256 (hex, ":"-séparée) d'un certificat, format navigateur. */
        fun fingerprint(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                .joinToString(":") { "%02X".format(it) }
    }
}
