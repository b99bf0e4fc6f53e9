package ch.eldalia.util

/**
 * Logique pure du journal technique, testable.
 * Les lignes sont au **format lisible** (`HH:mm:ss  NIVEAU [étiquette] message`), prêtes à exporter telles quelles.
 * Les métadonnées de session sont sur des lignes commençant par `# `.
 *
 * Niveau de session requis pour chaque enregistrement : [WARN] et [ERROR] toujours,
 * [INFO] à partir de 2, [DETAIL] à partir de 3, [TRACE] à partir de 4.
 */
object TechLogText {
    /**
     * Level detection in parse depends on no name here being a prefix of another followed by a
     * space.
     */
    val LEVELS = listOf("INFO", "WARN", "ERROR", "DETAIL", "TRACE")

    /** Le `[NIVEAU]` figure sur chaque ligne, en tête du champ message. */
    private val LINE = Regex("^(\\d\\d:\\d\\d:\\d\\d)  (.*)$")

    /** La session demande-t-elle cet enregistrement ? Les erreurs et avertissements sont toujours écoutés. */
    fun wanted(level: String, current: Int): Boolean =
        when (level) {
            "INFO" -> current >= 2
            "DETAIL" -> current >= 3
            "TRACE" -> current >= 4
            else -> true
        }

    /** Plafond quotidien du journal, plus large aux niveaux plus verbeux. */
    fun dayCap(current: Int): Long =
        when {
            current >= 4 -> 8_000_000L
            current >= 3 -> 4_000_000L
            else -> 1_000_000L
        }

    /** La ligne telle qu'elle est tamponnée et exportée ; les retours à la ligne deviennent des espaces. */
    fun line(time: String, level: String, tag: String, message: String): String =
        "$time  ${level.padEnd(6)} [$tag] ${message.replace('\n', ' ')}"

    class Entry(val time: String, val level: String, val text: String)

    /** Transforme les lignes du journal en entrées, récentes d'abord ; les métadonnées vont à la fin. */
    fun parse(lines: List<String>): List<Entry> {
        val out = ArrayList<Entry>()
        for (raw in lines) {
            // Blank lines are dropped and never become entries.
            if (raw.isBlank()) continue
            if (raw.startsWith("# ")) {
                out.add(Entry("", "HEAD", raw.removePrefix("# ")))
                continue
            }
            val m = LINE.find(raw)
            if (m == null) {
                // Ligne non conforme : montrer le texte brut plutôt que le perdre.
                out.add(Entry("", "INFO", raw))
                continue
            }
            val body = m.groupValues[2]
            // padEnd(6) means every level is followed by at least one space: "INFO  [tag]" and
            // "DETAIL [tag]" both match "$it ". An unrecognised level is shown as INFO with the
            // body unchanged.
            val lvl = LEVELS.firstOrNull { body.startsWith("$it ") || body == it } ?: "INFO"
            out.add(
                Entry(
                    m.groupValues[1], lvl,
                    if (body.startsWith(lvl)) body.removePrefix(lvl).trimStart() else body,
                ),
            )
        }
        /**
         * Only log lines are reversed to put the newest first. Header lines keep their file order
         * and go last.
         */
        return out.filter { it.level != "HEAD" }.reversed() + out.filter { it.level == "HEAD" }
    }

    /**
     * Même contenu que la liste affichée, dans le fichier partagé : les lignes les plus récentes en
     * tête, les métadonnées à la fin. Sans rien réordonner, le fichier montre tout l'inverse de l'écran.
     */
    fun newestFirst(raw: String): String {
        // Blank lines are dropped, and the result always ends with exactly one newline.
        val lines = raw.lines().filter { it.isNotBlank() }
        return (lines.filter { !it.startsWith("# ") }.reversed() +
            lines.filter { it.startsWith("# ") }).joinToString("\n") + "\n"
    }

    // Paramètres d'URL dont la VALEUR peut être un secret (clés, jetons, mots de passe, hash).
    private val SECRET_PARAM =
        Regex("(?i)([?&](?:key|apikey|api_key|token|secret|password|hash)=)[^&\\s]*")
    private val IPV4 = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val SET_NUM = Regex("\\b\\d{3,7}-\\d{1,2}\\b") // référence de set (8174-1)

    /** Retire le secret d'une chaîne de requête (toute URL). */
    fun scrubUrl(url: String): String = SECRET_PARAM.replace(url) { it.groupValues[1] + "•••" }

    /**
     * Anonymise les termes connus (table terme→étiquette) ; les e-mails et adresses IP
     * sont masqués, et les références de set (`8174-1`) avec [strong]. Codes stables (`E-mail 1`,
     * `Adresse 2`, `Set 1`…) pour rester lisibles pour le débogage. Ce n'est pas exhaustif.
     */
    fun anonymize(raw: String, terms: Map<String, String>, strong: Boolean): String {
        val counters = HashMap<String, MutableMap<String, Int>>()
        fun code(kind: String, key: String): String {
            val m = counters.getOrPut(kind) { LinkedHashMap() }
            val k = key.lowercase()
            return "$kind ${m.getOrPut(k) { m.size + 1 }}"
        }
        var t = raw
        // Termes connus d'abord (les plus longs en premier), insensible à la casse.
        for ((term, kind) in terms.entries.filter { it.key.trim().length >= 3 }.sortedByDescending { it.key.length }) {
            t = Regex(Regex.escape(term.trim()), RegexOption.IGNORE_CASE).replace(t) { code(kind, term.trim()) }
        }
        t = EMAIL.replace(t) { code("E-mail", it.value) }
        t = IPV4.replace(t) { code("Adresse", it.value) }
        // Set references are replaced only in strong mode.
        if (strong) t = SET_NUM.replace(t) { code("Set", it.value) }
        return t
    }
}
