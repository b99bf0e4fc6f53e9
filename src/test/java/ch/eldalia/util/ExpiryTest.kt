/*
 * Checks Expiry's date arithmetic and ExpiryGuard's memory of the latest time it has seen. Every
 * case is measured from one fixed build moment parsed from its text form, so the results don't
 * depend on today's date. The guard test goes through the Robolectric application context, since
 * the guard takes a Context.
 */
package ch.eldalia.util

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpiryTest {
    private val day = 86_400_000L
    private val built = Expiry.builtMs("21.11.2026 16:25")!!

    /**
     * ExpiryGuard is a singleton, so an override left by one test would change the next test's
     * results.
     */
    @After fun reset() { ExpiryGuard.testOverride = null }

    @Test fun stateRunsOkThenWarnsThenExpires() {
        assertEquals(Expiry.State.Ok, Expiry.state(built, built + 10 * day))
        assertEquals(Expiry.State.Warn(14), Expiry.state(built, Expiry.expiresAt(built) - 14 * day))
        // One millisecond before expiry still reads Warn(1), so a part of a day counts as a whole
        // day.
        assertEquals(Expiry.State.Warn(1), Expiry.state(built, Expiry.expiresAt(built) - 1))
        assertEquals(Expiry.State.Expired, Expiry.state(built, Expiry.expiresAt(built)))
        assertEquals(Expiry.State.Ok, Expiry.state(Expiry.builtMs("bad"), Long.MAX_VALUE))
    }

    @Test fun httpDateIsReadAsGmt() {
        assertEquals(784111777000L, Expiry.httpDateMs("Sun, 06 Nov 1994 08:49:37 GMT"))
        assertNull(Expiry.httpDateMs("yesterday"))
    }

    @Test fun guardKeepsTheHighestTimeSoAClockSetBackDoesNotHelp() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ExpiryGuard.noteTime(ctx, Expiry.expiresAt(built) + day)   // a server once said it is past expiry
        ExpiryGuard.noteTime(ctx, built)                           // an older time does not lower it
        assertTrue(ExpiryGuard.expired(ctx))
    }
}
