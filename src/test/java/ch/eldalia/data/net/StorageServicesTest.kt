/*
 * Checks the string helpers of StorageServices: pulling a numeric drive id out of a bare number or
 * out of two URL forms, rebuilding a WebDAV files URL for a user, and picking a StorageService
 * from a URL, a file flag or a saved name.
 */
package ch.eldalia.data.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StorageServicesTest {
    @Test fun kdriveIdIsFoundInEveryForm() {
        assertEquals("12345", StorageServices.kdriveId("12345"))
        assertEquals("12345", StorageServices.kdriveId("https://ksuite.infomaniak.com/kdrive/app/drive/12345/files"))
        assertEquals("987", StorageServices.kdriveId("https://987.connect.kdrive.infomaniak.com/x"))
        // An id segment that holds a non-digit gives null, not its digit prefix.
        assertNull(StorageServices.kdriveId("https://x/drive/12a"))
    }

    @Test fun nextcloudUrlIsBuiltFromServerAndUser() {
        // The expected URL has the scheme added, the old user segment replaced and the space
        // percent-encoded.
        assertEquals("https://cloud.example/remote.php/dav/files/Jean%20D/Eldalia/",
            StorageServices.nextcloudUrl("cloud.example/remote.php/dav/files/old/", "Jean D"))
        // A blank user gives null.
        assertNull(StorageServices.nextcloudUrl("cloud.example", " "))
    }

    @Test fun serviceIsGuessedFromTheUrlOrTheSavedChoice() {
        assertEquals(StorageService.KDRIVE, StorageServices.guess(StorageServices.kdriveUrl("1")))
        assertEquals(StorageService.KOOFR, StorageServices.guess(StorageServices.koofrUrl()))
        assertEquals(StorageService.FILE, StorageServices.guess("", hasFile = true))
        assertEquals(StorageService.NAS, StorageServices.of("bogus", "http://nas.local/dav", false))
    }
}
