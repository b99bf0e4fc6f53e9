package ch.eldalia.data.repo

import android.net.Uri

class DeviceSync {

    /**
     * Where the library is synced: a folder given by a URI, or a NAS reached over WebDAV.
     */
    private sealed class Target {
        /** A folder given by its URI. */
        data class File(val uri: Uri) : Target()

        /** A NAS reached over WebDAV. */
        data class Nas(val url: String, val user: String, val password: String) : Target()

        companion object {
            /**
             * Resolves the configured target: WebDAV when it is enabled, otherwise the sync URI.
             */
            fun of(s: Settings): Target = when {
                // Checked first, so an enabled WebDAV target always wins and the sync URI is
                // ignored even when one is also set.
                s.hasWebdav -> Nas(s.webdavUrl, s.webdavUser, s.webdavPassword)
                else -> File(Uri.parse(s.syncUri))
            }
        }
    }
}
