package ch.eldalia.data.repo

/**
 * Nommage et classement des paquets de mise à jour, avec un **code entier** par lot.
 */
object AppUpdate {

    /** Code entier d'un lot `N` ou `Na`/`Nb`/… → N·10 + rang de la lettre (0 sans lettre), ou null. */
    fun codeOf(lot: String): Long? {
        // Input is trimmed and lowercased first, so " 6B " gives 62; anything other than digits
        // plus one optional letter gives null.
        val m = Regex("^(\\d+)([a-z]?)$").find(lot.trim().lowercase()) ?: return null
        val n = m.groupValues[1].toLong()
        // Letter rank starts at 1 so a bare lot sorts below its lettered ones: "6" → 60, "6a" →
        // 61, "6b" → 62.
        val l = m.groupValues[2].firstOrNull()?.let { it - 'a' + 1 } ?: 0
        return n * 10 + l
    }

    /** Récupère le lot d'un nom comme `Eldalia-Lot-3.apk` / `Eldalia-Lot-6b.apk`. */
    private val lotRe = Regex("""Lot-(\d+)([a-z]?)""", RegexOption.IGNORE_CASE)

    fun lotOf(name: String): String? {
        if (!name.startsWith("Eldalia-", ignoreCase = true)) return null
        if (!name.endsWith(".apk", ignoreCase = true)) return null
        val m = lotRe.find(name) ?: return null
        val num = m.groupValues[1]
        // IGNORE_CASE lets an uppercase letter match, so it is lowercased here: "Lot-6B" gives
        // "6b".
        val sfx = m.groupValues[2].lowercase()
        return num + sfx
    }

    /** Le paquet au code le plus haut d'une liste, ou null. À code égal, un nom contenant
     *  « derniere » l'emporte, puis le nom départage. */
    fun latest(names: List<String>): Found? = names
        .mapNotNull { n -> lotOf(n)?.let { l -> codeOf(l)?.let { Found(n, l, it) } } }
        .sortedWith(compareBy({ it.code }, { it.name.contains("derniere", ignoreCase = true) }, { it.name }))
        .lastOrNull()

    /** Paquet candidat. */
    data class Found(
        val name: String,
        val lot: String,
        val code: Long,
        val source: Source = Source.NAS,
        val sha256: String = "",
        val size: Long = 0,
        val news: String = "",
    )

    /** Source d'un candidat. */
    enum class Source { NAS, SITE }
}
