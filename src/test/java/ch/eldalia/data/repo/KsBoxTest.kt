/*
 * Seals a password with KsBox under Robolectric and checks three things: SecretRules sees the
 * sealed form, a fresh KsBox opens it again, and replacing its last four characters makes open
 * return an empty string.
 */
package ch.eldalia.data.repo

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KsBoxTest {
    @Test fun nasPasswordSealedWithTheKeystoreOpensAgainAndAnAlteredFormGivesNothing() {
        val sealed = KsBox().seal("brique-nas")!!

        assertTrue(SecretRules.isSealed(sealed))
        assertEquals("brique-nas", KsBox().open(sealed))
        assertEquals("", KsBox().open(sealed.dropLast(4) + "AAA="))
    }
}
