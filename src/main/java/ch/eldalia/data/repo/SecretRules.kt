package ch.eldalia.data.repo

/**
 * Pure rules about storing the WebDAV password and the catalogue keys:
 * - the plain password key is always purged from the catalogue after import;
 * - the catalogue keys are purged only when this import has reread them and they still hold the
 *   value the main map records. No reread → the key is preserved.
 */
object SecretRules {

    /** Prefix of the sealed form `ks1:<part>:<part>` of a stored password. */
    const val PREFIX = "ks1:"
    /** Main key holding the WebDAV password in plain form. */
    const val PLAIN_PASS = "dav_pass"
    /** Key holding the keystore-sealed WebDAV password. */
    const val SEALED_PASS = "dav_pass_ks"

    /** The catalogue keys not to be lost. */
    val LEGO_KEYS = listOf("rb_key", "rb_token", "bs_key", "be_key", "bl_ck", "bl_cs", "bl_t", "bl_ts")

    /**
     * Only the prefix is checked, so "ks1:" alone counts as sealed even though split then returns
     * null.
     */
    fun isSealed(s: String): Boolean = s.startsWith(PREFIX)

    /** Breaks a form `ks1:<first>:<second>` into its two parts ; null if it is not that form. */
    fun split(stored: String): Pair<String, String>? {
        if (!isSealed(stored)) return null
        // The limit of 2 keeps any further colons in the second part: "ks1:a:b:c" gives ("a",
        // "b:c").
        val parts = stored.removePrefix(PREFIX).split(':', limit = 2)
        // Empty parts are rejected, so "ks1::x" and "ks1:x:" both give null and are not treated as
        // sealed.
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
        return parts[0] to parts[1]
    }

    /** Picks the password to use in priority : local > main > "". */
    fun pick(local: String?, main: String?): String = local ?: main ?: ""

    /**
     * The keys to remove from the CATALOGUE after import.
     * [main] = what the main map carries.
     * [localReread] = locally catalogued keys that this import has reread.
     * The plain password key is always removed; a catalogue key is removed only when it is in
     * [localReread] with the same value as in [main]. A key absent from [localReread] is NOT removed.
     */
    fun removable(main: Map<String, String>, localReread: Map<String, String>): Set<String> =
        main.keys.filter { k ->
            k == PLAIN_PASS || (k in LEGO_KEYS && localReread[k] == main[k])
        }.toSet()

    /** True if WebDAV is set with a non-blank user but the password is empty. */
    fun passwordMissing(hasWebdav: Boolean, user: String, password: String): Boolean =
        hasWebdav && user.isNotBlank() && password.isEmpty()
}
