package ch.eldalia.data.repo

import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.ContentLang
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.model.Source
import java.time.LocalDate

/** Vue produit : tous les champs résolus d'un set. */
data class SetView(
    val setNum: String,
    val kind: ItemKind,
    val fields: Map<Field, ResolvedField>,
    val catalog: CatalogSetEntity?,
    /** Langue d'affichage du contenu (nom, description) — FR/EN. */
    val lang: ContentLang = ContentLang.FR,
) {
    // Accesseurs typés (null si non résolu).
    private fun s(f: Field): String? = fields[f]?.value

    /** Réglage d'affichage forcé choisi dans l'app ("AUTO" si non réglé). */
    val langChoice: String get() = s(Field.DISPLAY_LANG)?.uppercase() ?: "AUTO"

    /** Choisit parmi le champ EN et son jumeau FR selon le réglage d'affichage. */
    private fun pickText(en: Field, fr: Field): ResolvedField? {
        // A field whose value is null counts as missing, so the other language is used as a
        // fallback.
        val resolvedEn = fields[en]?.takeIf { it.value != null }
        val resolvedFr = fields[fr]?.takeIf { it.value != null }
        return when (langChoice) {
            // Forcé FR : on prend la version FR dès qu'elle existe, sinon l'EN en repli (ne pas laisser vide).
            "FR" -> resolvedFr ?: resolvedEn
            "EN" -> resolvedEn ?: resolvedFr
            else -> {
            // Variante de la langue d'affichage, sauf si elle manque ou si, non décidée et peu fiable, l'autre est plus sûre.
            val primary = if (lang == ContentLang.FR) resolvedFr else resolvedEn
            val secondary = if (lang == ContentLang.FR) resolvedEn else resolvedFr
            when {
                primary == null -> secondary
                secondary == null -> primary
                // A user-decided primary wins whatever its confidence.
                primary.userDecided -> primary
                // Switch language only when the primary is under 0.5 and the other is strictly
                // more confident: 0.4 against 0.6 picks the other, 0.4 against 0.4 keeps the
                // primary.
                primary.confidence < 0.5 && secondary.confidence > primary.confidence -> secondary
                else -> primary
            }
            }
        }
    }

    val nameField: ResolvedField? get() = pickText(Field.NAME, Field.NAME_FR)
    val descriptionField: ResolvedField? get() = pickText(Field.DESCRIPTION, Field.DESCRIPTION_FR)

    /** Nom affiché (FR ou EN selon le réglage d'affichage). setNum en repli si rien. */
    val name: String get() = nameField?.value ?: setNum
    /** Nom EN brut, sans choix de langue. */
    val nameEn: String? get() = s(Field.NAME)
    val nameFr: String? get() = s(Field.NAME_FR)
    val variantCount: Int? get() = s(Field.VARIANT_COUNT)?.toIntOrNull()
    val theme: String? get() = s(Field.THEME)
    val year: Int? get() = s(Field.YEAR)?.toIntOrNull()
    val pieces: Int? get() = s(Field.PIECES)?.toIntOrNull()
    val minifigs: Int? get() = s(Field.MINIFIGS)?.toIntOrNull()
    val description: String? get() = descriptionField?.value
    val image: String? get() = s(Field.IMAGE)
    val retail: Money? get() = Money.parse(s(Field.RETAIL_PRICE))
    val valueNew: Money? get() = Money.parse(s(Field.VALUE_NEW))
    val valueUsed: Money? get() = Money.parse(s(Field.VALUE_USED))
    val forecast2: Money? get() = Money.parse(s(Field.FORECAST_2Y))
    val forecast5: Money? get() = Money.parse(s(Field.FORECAST_5Y))
    /**
     * Only exactly "true" or "false" are accepted; any other text gives null.
     */
    val retired: Boolean? get() = s(Field.RETIRED)?.toBooleanStrictOrNull()
    val ean: String? get() = s(Field.EAN)
    /**
     * Only the first ten characters (yyyy-MM-dd) are kept, so a full timestamp still parses;
     * unparseable values give null.
     */
    val exitDate: LocalDate? get() = s(Field.EXIT_DATE)?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val availability: String? get() = s(Field.AVAILABILITY)

    /** true = « N° inconnu » : référence introuvable au catalogue et aucun candidat de nom Rebrickable ou Brickset. */
    val unknownNumber: Boolean
        get() {
            val cat = catalog ?: return false
            // Only a catalog entry that records who failed to find the reference can mark the
            // number unknown.
            if (cat.notFoundBy.isNullOrBlank()) return false
            // With no NAME field or no candidate list, the number is reported as unknown.
            val candidates = fields[Field.NAME]?.candidates ?: return true
            return candidates.none { it.source == Source.REBRICKABLE || it.source == Source.BRICKSET }
        }

    /** Statut commercial calculé à la date du jour. */
    val commercial: CommercialStatus
        get() = commercialStatus(kind, availability, retired, exitDate, LocalDate.now())

    /**
     * Only a trailing "-1" is removed, so "-2" variants keep their suffix.
     */
    val shortNum: String get() = setNum.removeSuffix("-1")

    /** Confiance globale = minimum des champs clés résolus. */
    val minConfidence: Double
        get() {
            val keys = listOf(Field.NAME, Field.THEME, Field.YEAR, Field.PIECES)
            // Key fields without a value are ignored; if none has one, the result is 0.0.
            return keys.mapNotNull { fields[it]?.takeIf { r -> r.value != null }?.confidence }.minOrNull() ?: 0.0
        }
}
