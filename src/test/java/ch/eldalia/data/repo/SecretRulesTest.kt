/*
 * Tests the pure rules of SecretRules on small literal strings and maps, with no Android runtime.
 */
package ch.eldalia.data.repo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SecretRulesTest {
    @Test fun sealedFormSplitsInTwoNonEmptyParts() {
        // Only the first colon after the prefix splits, so the rest keeps its own colons. An empty
        // first part or a missing prefix gives null.
        assertEquals("a" to "b:c", SecretRules.split("ks1:a:b:c"))
        assertNull(SecretRules.split("ks1::x"))
        assertNull(SecretRules.split("plain"))
    }

    @Test fun importRemovesThePlainPasswordAndOnlyRereadUnchangedKeys() {
        val main = mapOf("dav_pass" to "p", "rb_key" to "k1", "bs_key" to "k2", "other" to "x")
        assertEquals(setOf("dav_pass", "rb_key"), SecretRules.removable(main, mapOf("rb_key" to "k1", "bs_key" to "changed")))
    }

    @Test fun passwordPriorityAndMissingCheck() {
        assertEquals("local", SecretRules.pick("local", "main"))
        assertEquals("", SecretRules.pick(null, null))
        assertTrue(SecretRules.passwordMissing(true, "me", ""))
        // A blank user name counts as no user, so no password is reported missing.
        assertFalse(SecretRules.passwordMissing(true, " ", ""))
    }
}
