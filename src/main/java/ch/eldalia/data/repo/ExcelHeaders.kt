package ch.eldalia.data.repo

import java.text.Normalizer
import java.util.Locale

/**
 * The shared Excel column-recognition layer, used by both import and export:
 * headers are read and written with the same heading vocabulary.
 */
object ExcelHeaders {
    /** Strip diacritics, lowercase and trim, so headers match case/accent-insensitively. */
    fun norm(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT).trim()

    /**
     * Set key → recognized normalized headers, per field, multilingual (FR/EN).
     */
    val keys: Map<String, List<String>> = mapOf(
        "id" to listOf("id eldalia", "id"),
        "number" to listOf("numero", "number", "no", "n°", "set number", "lego set number", "set", "set num", "reference"),
        "status" to listOf("statut", "construit", "built", "status", "statut de montage"),
        "kind" to listOf("type", "nature", "kind"),
        "title" to listOf("titre", "nom", "title", "lego title", "name"),
        "description" to listOf("description", "lego description"),
        "theme" to listOf("theme", "collection", "lego collection"),
        "displayed" to listOf("expose", "displayed"),
        "sold" to listOf("vendu", "sold"),
        "lent" to listOf("prete", "lent"),
        "lentTo" to listOf("prete a", "lent to"),
        "wishlist" to listOf("liste de souhaits", "wishlist"),
        "box" to listOf("boite", "box"),
        "instructions" to listOf("notice", "notices", "instructions"),
        "stickers" to listOf("autocollants", "stickers"),
        "minifigs" to listOf("minifigs complets", "minifigs complete"),
        "purchaseDate" to listOf("date d'achat", "date achat", "purchase date"),
        "purchasePrice" to listOf("prix d'achat", "prix achat", "purchase price"),
        "gift" to listOf("cadeau", "offert", "gift"),
        "purchaseCurrency" to listOf("devise d'achat", "devise achat", "purchase currency"),
        "buildDate" to listOf("date de construction", "date construction", "build date"),
        "notes" to listOf("notes", "remarques"),
    )

    /**
     * Export columns: key → (French label, English label). Both labels
     * resolve back to the same key via [keys] once normalized, so an
     * exported file round-trips through the importer.
     */
    val template: List<Triple<String, String, String>> = listOf(
        Triple("number", "Numéro", "Number"),
        Triple("title", "Titre", "Title"),
        Triple("kind", "Type", "Type"),
        Triple("status", "Statut", "Status"),
        Triple("displayed", "Exposé", "Displayed"),
        Triple("box", "Boîte", "Box"),
        Triple("instructions", "Notice", "Instructions"),
        Triple("stickers", "Autocollants", "Stickers"),
        Triple("minifigs", "Minifigs complets", "Minifigs complete"),
        Triple("purchaseDate", "Date d'achat", "Purchase date"),
        Triple("purchasePrice", "Prix d'achat", "Purchase price"),
        Triple("purchaseCurrency", "Devise d'achat", "Purchase currency"),
        Triple("gift", "Cadeau", "Gift"),
        Triple("buildDate", "Date de construction", "Build date"),
        Triple("sold", "Vendu", "Sold"),
        Triple("lent", "Prêté", "Lent"),
        Triple("lentTo", "Prêté à", "Lent to"),
        Triple("wishlist", "Liste de souhaits", "Wishlist"),
        Triple("notes", "Notes", "Notes"),
    )

    /** The import-format explainer + blank line + header row, for the chosen language. */
    fun templateRows(french: Boolean, help: List<String>): List<List<Any>> =
        help.map { listOf<Any>(it) } +
            listOf(emptyList<Any>()) +
            listOf(template.map { (if (french) it.second else it.third) as Any })

    /** Resolve a column header to its set key via the multilingual vocabulary, or null. */
    fun keyOf(header: String): String? {
        // The vocabulary is compared as stored, so every entry in keys must already be in
        // normalized form: lowercase, unaccented, no outer spaces. Inner spaces are not collapsed,
        // so "date  achat" with two spaces matches nothing. For example, "Prêté à" normalizes to
        // "prete a".
        val n = norm(header)
        // Matching is exact, not by substring, so "prete a" resolves to lentTo and never to lent.
        // mapOf keeps insertion order, so if one header were listed under two keys, the earlier
        // key would win. A blank or unknown header finds no entry and yields null.
        return keys.entries.firstOrNull { n in it.value }?.key
    }
}
