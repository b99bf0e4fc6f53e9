package ch.eldalia.data.repo

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Protocole de l'Atelier : le manifeste JSON envoyé, les feedbacks en un coup
 * (texte + log + capture), et la lecture de la réponse — bêta, groupe,
 * messages et nouveautés. Objets seulement, pas d'IO.
 */
object AtelierApi {

    /** Identifiant de test. */
    const val TEST_ID = "0000000000000000"

    /** Plafond d'une capture jointe à un retour (octets). */
    const val SCREEN_MAX = 3 * 1024 * 1024

    /**
     * Any kind outside this list is sent as "bug" by feedback.
     */
    val KINDS = listOf("bug", "idee", "question")

    // ── Carte bêta, bien formée (sinon absente) ──────────────────────────
    data class Beta(
        val lot: String,
        val file: String,
        val sha: String,
        val size: Long,
        val auto: Boolean = false,
        val code: Long? = null,
    )

    /**
     * At parse time, id is cut to 40 characters, kind to 10 and text to 600.
     */
    data class Msg(val id: String, val kind: String, val text: String)

    data class Answer(
        val group: String,           // état du groupe
        val byAuthor: Boolean,       // a rejoint via une page
        val codeOk: Boolean?,        // null si absent ou illisible
        val beta: Beta?,
        val msgs: List<Msg>,
        val news: Map<String, String>,   // nouveautés par lot
    )

    /**
     * Code en majuscules, seulement lettres, chiffres et tirets,
     * 12 caractères max.
     */
    fun cleanCode(code: String): String =
        code.uppercase().filter { it.isLetterOrDigit() || it == '-' }.take(12)

    // ── Envoi ────────────────────────────────────────────────────────────
    /**
     * Le manifeste : id, lot, code bêta, messages déjà vus, et le détail de
     * l'appareil seulement si `details` est actif.
     */
    fun payload(
        id: String, lot: String, beta: String, details: Boolean,
        info: Info?, seen: List<String>,
    ) = buildJsonObject {
        put("id", id)
        put("lot", lot)
        // The code is sent normalized, for example " ab-12 x" becomes "AB-12X".
        put("beta", cleanCode(beta))
        put("details", details)
        putJsonArray("seen") { seen.forEach { add(JsonPrimitive(it)) } }
        // N'arrivent que si details est actif, jamais avec le manifeste nu.
        if (details && info != null) {
            put("model", info.model)
            put("android", info.android)
            put("lang", info.lang)
            put("level", info.level)
            put("installed", info.installed)
            put("backup", info.backup)
            put("sets", info.sets)
            put("wishes", info.wishes)
            put("devices", info.devices)
        }
    }

    // ── Appareillage ─────────────────────────────────────────────────────
    data class Info(
        val model: String,
        val android: String,
        val lang: String,
        val level: String,
        val installed: String,
        val backup: String,
        val sets: Int,
        val wishes: Int,
        val devices: Int,
    )

    /**
     * Le feedback : contexte de l'appareil + texte + e-mail facultatif +
     * log (rogné à sa fin) + capture, envoyés ensemble. Un type inconnu
     * devient "bug".
     */
    fun feedback(
        id: String, lot: String, kind: String, text: String, email: String,
        info: Info, beta: String, log: String?, shot: String?,
    ) = buildJsonObject {
        put("id", id)
        put("lot", lot)
        put("kind", if (kind in KINDS) kind else "bug")
        /**
         * The text is trimmed first, so the 4000-character cap counts only meaningful characters.
         */
        put("text", text.trim().take(4000))
        put("model", info.model)
        put("android", info.android)
        put("lang", info.lang)
        put("beta", cleanCode(beta))
        /**
         * A blank e-mail leaves the key out entirely instead of sending an empty string.
         */
        if (email.isNotBlank()) put("email", email.trim().take(120))
        /**
         * takeLast keeps the end of the log, so the most recent 300 000 characters survive.
         */
        log?.let { put("log", it.takeLast(300_000)) }
        shot?.let { put("shot", it) }
    }

    /** Nom attendu de l'APK bêta ; le groupe capture le lot. */
    private val betaFile = Regex("^beta/Brikotheque-derniere-Lot-([0-9]+[a-z]?)\\.apk$", RegexOption.IGNORE_CASE)
    /** Clés des nouveautés : un numéro de lot. */
    private val lotKey = Regex("^[0-9]+[a-z]?\$")

    /** Forme minimale d'une adresse e-mail. */
    private val emailForm = Regex("^[^@\\s]{1,64}@[^@\\s]+\\.[A-Za-z]{2,}\$")

    /** Vide accepté ; sinon la forme doit tenir et 120 caractères au plus. */
    fun emailOk(email: String) =
        email.isBlank() || (emailForm.matches(email.trim()) && email.trim().length <= 120)

    /**
     * La réponse : la carte bêta si elle est cohérente (sinon absente), les
     * messages, les nouveautés par lot, l'état du groupe. null seulement si
     * le JSON est illisible.
     */
    fun parse(txt: String): Answer? = runCatching {
        // A body that is not valid JSON or not an object throws here, and runCatching turns that
        // into null. Missing or non-text fields become "" rather than failing.
        val o = Json.parseToJsonElement(txt).jsonObject
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""

        val b = o["beta"] as? JsonObject
        val beta = b?.let {
            fun bs(k: String) = (it[k] as? JsonPrimitive)?.contentOrNull ?: ""
            val lot = bs("lot").lowercase()
            val file = bs("file")
            val fileLot = betaFile.find(file)?.groupValues?.get(1)?.lowercase()
            val sha = bs("sha256").lowercase()
            // A size that is absent or not a number becomes 0, which fails the 1 000 000 floor
            // below.
            val size = (it["size"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L
            // The card is kept only when the lot taken from the file name equals the `lot` field,
            // both lowercased, the hash is 64 hex characters and the size is at least 1 000 000
            // bytes. For example, "beta/Eldalia-derniere-Lot-12A.apk" with lot "12a" passes,
            // because the regex ignores case. Any failure leaves beta null while the rest of the
            // answer still parses.
            if (fileLot != null && fileLot == lot &&
                "[0-9a-f]{64}".toRegex().matches(sha) && size >= 1_000_000) {
                Beta(
                    lot, file, sha, size,
                    auto = (it["auto"] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() == true,
                    code = (it["code"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()?.takeIf { n -> n > 0 },
                )
            } else null
        }

        // Entries that are not objects are dropped. Messages with a blank id or text are filtered
        // out after truncation.
        val msgs = ((o["msgs"] as? JsonArray) ?: emptyList<JsonElement>())
            .mapNotNull { it as? JsonObject }
            .map { m ->
                fun f(k: String) = (m[k] as? JsonPrimitive)?.contentOrNull ?: ""
                Msg(f("id").take(40), f("kind").take(10), f("text").take(600))
            }
            .filter { it.id.isNotBlank() && it.text.isNotBlank() }

        // Only keys shaped like a lot number ("12", "12b") are kept. Values are cut to 3000
        // characters, and blank ones are removed.
        val news = (o["news"] as? JsonObject)?.let { n ->
            n.keys.filter { k -> k.matches(lotKey) }
                .associateWith { k -> (n[k] as? JsonPrimitive)?.contentOrNull?.take(3000) ?: "" }
                .filterValues { it.isNotBlank() }
        } ?: emptyMap()

        // byAuthor is true only when `joined` is exactly "page". codeOk accepts only the exact
        // "true" or "false", so any other value gives null.
        Answer(
            group = s("group").take(40),
            byAuthor = s("joined") == "page",
            codeOk = (o["codeOk"] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull(),
            beta = beta,
            msgs = msgs,
            news = news,
        )
    }.getOrNull()

    // ── Messages ─────────────────────────────────────────────────────────
    /**
     * Le premier message pas encore vu. null s'il n'y en a plus.
     */
    fun nextMessage(a: Answer?, seen: Collection<String>): Msg? =
        a?.msgs?.firstOrNull { it.id !in seen }

    /** Ajoute l'id aux messages vus, sans doublon, en gardant les 50 derniers. */
    fun addSeen(seen: List<String>, id: String): List<String> =
        (seen + id).distinct().takeLast(50)

    // ── L'interrupteur ───────────────────────────────────────────────────
    /**
     * Bêta active si elle l'était déjà, ou en groupe quand un code vient
     * d'être saisi ou que la migration n'a pas encore eu lieu.
     */
    fun betaOn(
        current: Boolean, inGroup: Boolean,
        codeJustEntered: Boolean,
        migrated: Boolean,
    ): Boolean =
        current || inGroup && (codeJustEntered || !migrated)

    /**
     * Vrai quand on est en groupe mais que la bêta est coupée.
     */
    fun betaCut(inGroup: Boolean, betaOn: Boolean): Boolean =
        inGroup && !betaOn

    // ── Relevé : type de sauvegarde ──────────────────────────────────────
    /**
     * La colonne `backup` du relevé : "none" sans synchro, sinon le service
     * en minuscules ("nas" s'il est vide), 20 caractères max.
     */
    fun backupKind(hasSync: Boolean, service: String): String =
        if (!hasSync) "none"
        else service.lowercase().ifBlank { "nas" }.take(20)
}
