package ch.eldalia.data.net

import java.net.URLEncoder

// Logique pure du choix de destination : détection de service, normalisation des
// identifiants puis construction de l'URL WebDAV.
object StorageServices {
    const val FOLDER = "Eldalia"

    // Extrait l'ID kDrive quel que soit le format : ID pur, "/drive/<ID>" dans l'URL, ou ID préfixé
    // du sous-domaine (<ID>.connect.kdrive…).
    fun kdriveId(input: String): String? {
        val t = input.trim()
        // A bare number of 1 to 12 digits is taken as the ID itself.
        if (t.matches(Regex("\\d{1,12}"))) return t
        // The ID must be followed by /, ?, # or the end, so "/drive/12345/files" gives "12345" but
        // "/drive/12a" matches nothing.
        Regex("/drive/(\\d{1,12})(?:[/?#]|\$)").find(t)?.let { return it.groupValues[1] }
        // Anchored at the start and case-insensitive, so only the host prefix counts.
        Regex("""^https?://(\d{1,12})\.connect\.kdrive\.infomaniak\.com""", RegexOption.IGNORE_CASE)
            .find(t)?.let { return it.groupValues[1] }
        return null
    }

    // URL WebDAV kDrive : https://<ID>.connect.kdrive.infomaniak.com/Eldalia/
    fun kdriveUrl(id: String): String = "https://$id.connect.kdrive.infomaniak.com/$FOLDER/"

    // URL WebDAV Koofr : https://app.koofr.net/dav/Koofr/Eldalia/
    fun koofrUrl(): String = "$KOOFR_BASE/$FOLDER/"

    // Nextcloud / ownCloud : l'URL ne vient que du serveur saisi + de l'utilisateur :
    //   <serveur>/remote.php/dav/files/<utilisateur>/Eldalia/
    // Tolère un schéma manquant (https:// par défaut) et une URL déjà préfixée remote.php.
    fun nextcloudUrl(server: String, user: String): String? {
        // The trailing slash is dropped so the joined path never gets "//".
        val base = server.trim().removeSuffix("/")
        if (base.isEmpty() || user.isBlank()) return null
        val scheme = if (base.startsWith("http://", true) || base.startsWith("https://", true)) base else "https://$base"
        val root = scheme.substringBefore("/remote.php").substringBefore("/index.php").removeSuffix("/")
        return "$root/remote.php/dav/files/${enc(user.trim())}/$FOLDER/"
    }

    // Déduit le service depuis l'URL stockée ; sans URL, fichier local si présent, sinon NAS.
    fun guess(url: String, hasFile: Boolean = false): StorageService {
        // Matching ignores case. The first matching branch wins, and unknown URLs fall back to
        // NAS.
        val u = url.trim().lowercase()
        return when {
            u.isEmpty()                                                            -> if (hasFile) StorageService.FILE else StorageService.NAS
            u.contains(".connect.kdrive.infomaniak.com")                           -> StorageService.KDRIVE
            u.contains("app.koofr.net/dav")                                        -> StorageService.KOOFR
            u.contains("/remote.php/dav/files/") || u.contains("/remote.php/webdav") -> StorageService.NEXTCLOUD
            else                                                                   -> StorageService.NAS
        }
    }

    // Service enregistré ([saved]) s'il est valide, sinon déduit de l'URL.
    fun of(saved: String, url: String, hasFile: Boolean): StorageService =
        runCatching { StorageService.valueOf(saved) }.getOrNull() ?: guess(url, hasFile)

    // Services pour lesquels l'utilisateur saisit lui-même l'URL WebDAV.
    fun needsUrl(s: StorageService): Boolean = s == StorageService.NAS || s == StorageService.WEBDAV

    // Racine WebDAV de Koofr (cf. [koofrUrl]).
    const val KOOFR_BASE = "https://app.koofr.net/dav/Koofr"

    /**
     * URLEncoder encodes a space as "+". Path segments need "%20", so "a b" becomes "a%20b".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
