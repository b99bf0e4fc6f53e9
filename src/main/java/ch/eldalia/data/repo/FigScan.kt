/*
 * Wraps a scanned minifigure code and an optional printed text, and parses raw scanner input into
 * one.
 */
package ch.eldalia.data.repo

data class FigScan(val code: String, val printed: String?) {
    /**
     * Fourth character of printed (index 3), kept only if it is a letter; for example "AB1X9"
     * gives 'X', while null or a non-letter there gives null.
     */
    val factory: Char? get() = printed?.getOrNull(3)?.takeIf { it.isLetter() }

    companion object {
        fun parse(raw: String): FigScan? {
            val parts = raw.trim().split(Regex("")).filter { it.isNotEmpty() }
            // An empty piece list returns null at once.
            val code = parts.firstOrNull() ?: return null
            // The code must have 4 to 14 characters, all letters or digits, or the whole scan is
            // rejected.
            if (code.length !in 4..14 || !code.all { it.isLetterOrDigit() }) return null
            // A second piece, if present, becomes printed.
            return FigScan(code, parts.getOrNull(1))
        }
    }
}
