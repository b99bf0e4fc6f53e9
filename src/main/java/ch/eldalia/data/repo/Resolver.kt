package ch.eldalia.data.repo

import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.FieldChoiceEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.ContentLang
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.model.Source
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Moteur de résolution pondérée.
 *
 * Chaque source fournit des valeurs candidates avec un poids (fiabilité source↔champ). Les
 * candidats concordants sont regroupés en grappes ; la valeur affichée est le représentant
 * choisi (choix explicite, saisie manuelle, préférence statique ou grappe la plus lourde), et
 * chaque champ résolu embarque sa confiance.
 */
class Resolver(private val fx: FxConverter) {

    // Préférence statique : représentant quand ni choix explicite ni saisie manuelle ne désigne
    // autre chose.
    private val priority: Map<Field, Source> = mapOf(
        Field.RETAIL_PRICE to Source.LEGOCOM,
        Field.NAME_FR to Source.LEGOCOM,
        Field.DESCRIPTION_FR to Source.LEGOCOM,
    )

    // Poids statique = fiabilité de la source pour le champ. MANUAL → 1.0.
    fun weight(field: Field, source: Source): Double = when (source) {
        Source.MANUAL -> 1.0
        Source.LEGOCOM -> when (field) {
            Field.RETAIL_PRICE, Field.NAME_FR, Field.DESCRIPTION_FR -> 0.95
            Field.PIECES, Field.IMAGE -> 0.80
            Field.RETIRED -> 0.85
            else -> 0.60
        }
        Source.BRICKSET -> when (field) {
            Field.NAME, Field.YEAR, Field.THEME, Field.MINIFIGS, Field.EAN -> 0.90
            Field.RETAIL_PRICE, Field.IMAGE -> 0.90
            Field.AVAILABILITY -> 0.80
            Field.DESCRIPTION -> 0.80
            Field.RETIRED, Field.EXIT_DATE -> 0.75
            Field.PIECES -> 0.85
            else -> 0.50
        }
        Source.REBRICKABLE -> when (field) {
            Field.NAME, Field.YEAR -> 0.90
            Field.PIECES, Field.IMAGE -> 0.85
            Field.THEME, Field.MINIFIGS -> 0.80
            // Source la moins autoritaire pour la commercialisation.
            Field.EXIT_DATE, Field.AVAILABILITY -> 0.30
            else -> 0.50
        }
        Source.BRICKECONOMY -> when (field) {
            Field.RETIRED, Field.EXIT_DATE, Field.EAN -> 0.85
            Field.AVAILABILITY -> 0.80
            Field.RETAIL_PRICE, Field.NAME, Field.YEAR, Field.THEME, Field.MINIFIGS -> 0.70
            Field.PIECES -> 0.60
            Field.VALUE_NEW -> 0.80
            Field.VALUE_USED -> 0.75
            else -> 0.50
        }
        // BrickLink : primaire pour les deux valeurs (neuf & occasion), secondaire pour le reste.
        Source.BRICKLINK -> when (field) {
            Field.VALUE_NEW, Field.VALUE_USED -> 0.85
            else -> 0.50
        }
        // Traduction : poids faible, perd face à LEGOCOM.
        Source.TRANSLATION -> when (field) {
            Field.NAME_FR -> 0.40
            Field.DESCRIPTION_FR -> 0.55
            else -> 0.20
        }
        // Import Excel : poids faible.
        Source.EXCEL -> 0.30
    }

    // Clé de comparaison qui neutralise la casse, les séparateurs et les accents pour NOM, THÈME
    // et DESCRIPTION. Les autres champs gardent une clé stricte (trim + minuscules).
    private fun normalize(field: Field, value: String): String = when (field) {
        Field.IMAGE -> value // l'URL d'image doit rester INTACTE (la normaliser la corromprait)
        Field.NAME, Field.THEME, Field.DESCRIPTION ->
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9]+"), "")
        else -> value.trim().lowercase(Locale.ROOT)
    }

    // Deux valeurs « s'accordent » si leurs clés normalisées sont égales. Pour un PRIX (Money) :
    // b est converti dans la devise de a, et les montants doivent être à 15 % près. L'IMAGE
    // s'accorde toujours.
    private fun agree(field: Field, a: String, b: String): Boolean = when {
        field.isPrice -> {
            val ma = Money.parse(a)
            val mb = Money.parse(b)
            when {
                ma == null || mb == null -> false
                else -> {
                    // If no conversion into a's currency is possible, the prices count as
                    // disagreeing.
                    val mbAsA = fx.convert(mb, ma.currency) ?: return false
                    val m = max(abs(ma.amount), abs(mbAsA.amount))
                    // The gap is measured against the larger absolute amount. 100 against 87 gives
                    // 13/100 = 0.13, so they agree. 100 against 80 gives 0.20, so they do not. Two
                    // zero amounts agree, and this check also avoids dividing by zero.
                    m == 0.0 || (abs(ma.amount - mbAsA.amount) / m) <= 0.15
                }
            }
        }
        // Every image candidate falls into a single cluster. The representative then comes from
        // the selection rules, not from agreement.
        field == Field.IMAGE -> true
        else -> normalize(field, a) == normalize(field, b)
    }

    /**
     * Résout un objet. [values] = tous les candidats bruts (collecte), [choices] = choix explicites.
     */
    fun resolve(
        catalog: CatalogSetEntity?,
        setNum: String,
        values: List<FieldValueEntity>,
        choices: List<FieldChoiceEntity>,
        lang: ContentLang = ContentLang.FR,
    ): SetView {
        // Grouping is by field name string. Fields with no stored values still get an empty
        // ResolvedField below.
        val byField = values.groupBy { it.field }
        val choiceBy = choices.associateBy { it.field }
        val fields = Field.entries.associateWith { f ->
            resolveField(f, byField[f.name].orEmpty(), choiceBy[f.name])
        }
        return SetView(
            setNum = setNum,
            kind = catalog?.kind?.let { k -> ItemKind.entries.find { it.name == k } } ?: ItemKind.SET,
            fields = fields,
            catalog = catalog,
            lang = lang,
        )
    }

    fun resolveField(
        field: Field,
        raw: List<FieldValueEntity>,
        choice: FieldChoiceEntity?,
    ): ResolvedField {
        // Candidats valides + poids statique (fiabilité source↔champ).
        val candidates = raw
            .mapNotNull { e ->
                Source.entries.find { it.name == e.source }
                    ?.takeIf { e.value.isNotBlank() }
                    ?.let { Triple(it, e, weight(field, it)) }
            }
        // Blank values and source names not in Source are dropped. With nothing left, the field
        // has no value, zero confidence and is not locked.
        if (candidates.isEmpty()) return ResolvedField(field, null, null, 0.0, emptyList(), false)

        // Grappes de concordance : compare chaque candidat au premier élément de chaque grappe
        // (accord = même valeur normalisée, ou, pour un prix, montant converti à 15 %).
        val clusters = mutableListOf<MutableList<Triple<Source, FieldValueEntity, Double>>>()
        // Sorting by weight first makes each cluster's first element its heaviest candidate, and
        // that element is what later candidates are compared against. Equal weights keep their
        // input order.
        for (c in candidates.sortedByDescending { it.third }) {
            // Agreement is not transitive. A candidate that matches several cluster heads joins
            // only the earliest one, which is the one with the heavier head.
            val home = clusters.firstOrNull { agree(field, it.first().second.value, c.second.value) }
            if (home != null) home.add(c) else clusters += mutableListOf(c)
        }
        val totalW = candidates.sumOf { it.third }

        // Sélection du représentant : choix explicite, sinon saisie manuelle, sinon préférence
        // statique ; à défaut, premier élément de la grappe la plus lourde.
        val chosen = choice?.source?.let { s -> Source.entries.find { it.name == s } }
        val manual = candidates.firstOrNull { it.first == Source.MANUAL }
        val preferred = priority[field]?.let { p -> candidates.firstOrNull { it.first == p } }
        // A chosen source with no candidate skips manual and preferred entirely and falls back to
        // the heaviest cluster.
        val rep = (if (chosen != null) candidates.firstOrNull { it.first == chosen } else manual ?: preferred)
            ?: clusters.maxBy { c -> c.sumOf { it.third } }.first()

        // Identity lookup, because rep is always one of the candidate triples, so exactly its own
        // cluster is found.
        val winningCluster = clusters.first { c -> c.any { it === rep } }
        val winningWeight = winningCluster.sumOf { it.third }
        // Probabilité que toutes les sources de la grappe gagnante se trompent.
        val pAllWrong = winningCluster.fold(1.0) { acc, c -> acc * (1.0 - c.third.coerceAtMost(0.99)) }
        // Agreement strength is scaled by the winning cluster's share of total weight. With 1.75
        // of 2.25, that is 0.985 × 0.778 ≈ 0.77. A manual representative is always 1.0.
        val confidence = if (rep.first != Source.MANUAL) (1.0 - pAllWrong) * (winningWeight / totalW) else 1.0

        return ResolvedField(
            field = field,
            value = rep.second.value,
            source = rep.first,
            confidence = confidence.coerceIn(0.0, 1.0),
            candidates = candidates.map { (source, e, w) ->
                Candidate(
                    source,
                    e.value,
                    e.fetchedAt,
                    w,
                    winningCluster.any { it.first == source },
                )
            }.sortedByDescending { it.weight },
            userDecided = chosen != null || manual != null,
        )
    }
}

/**
 * Statut commercial unique d'un objet. Priorité : MOC (UNKNOWN) > disponibilité promotionnelle
 * (NOT_RETAIL) > RETIRED/RETIRING > ON_SALE > PROMO (NOT_RETAIL) > UNKNOWN.
 */
fun commercialStatus(
    kind: ItemKind,
    availability: String?,
    retired: Boolean?,
    exitDate: LocalDate?,
    today: LocalDate,
): CommercialStatus {
    // MOC : jamais commercialisé, pas de cycle.
    if (kind == ItemKind.MOC) return CommercialStatus.UNKNOWN
    val avail = availability?.lowercase().orEmpty()
    // This is a plain substring test, so "notforretail" matches only when written without
    // separators.
    if ("promotional" in avail || "notforretail" in avail) return CommercialStatus.NOT_RETAIL

    // Cycle commercial : date de sortie passée, puis propriété « retired », puis date à venir.
    return when {
        // An exit date of today or earlier wins over retired == false.
        exitDate != null && !exitDate.isAfter(today) -> CommercialStatus.RETIRED
        retired == true -> CommercialStatus.RETIRED
        // A future exit date gives RETIRING, whether retired is false or null.
        exitDate != null -> CommercialStatus.RETIRING
        retired == false -> CommercialStatus.ON_SALE
        // PROMO reaches NOT_RETAIL only when retired is null and there is no exit date.
        kind == ItemKind.PROMO -> CommercialStatus.NOT_RETAIL
        else -> CommercialStatus.UNKNOWN
    }
}
