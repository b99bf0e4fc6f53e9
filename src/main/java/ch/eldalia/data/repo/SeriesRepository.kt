/*
 * Works out which sets are collectible series, and stores their variants and the figure codes that
 * map to those variants. Set numbers come from a Brickset and Rebrickable search, and only the
 * providers enabled in the current settings are queried. Fetched and hand-made variants are
 * upserted through the DAO. Deletions are soft: the row gets a deleted flag and a fresh updatedAt.
 * Codes link scanned boxes to variants. placeBoxes and ownership use them to fill, create or
 * classify the copies of a set.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.FigCodeEntity
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.RebrickableApi
import kotlinx.coroutines.flow.Flow
import kotlin.math.abs

/**
 * Variantes collectionnables d'un set + codes figurine. La variante est rattachée au SET
 * (par son numéro). Codes modifiables.
 */
class SeriesRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val rebrickable: RebrickableApi,
    private val brickset: BricksetApi,
) {
    fun observeVariants(): Flow<List<SeriesVariantEntity>> = dao.observeVariants()
    fun observeFigCodes(): Flow<List<FigCodeEntity>> = dao.observeFigCodes()

    /** Devine le numéro de série d'un set d'après son nom + année, via Brickset et Rebrickable. */
    suspend fun guessSeriesNumber(displayName: String, year: Int?): String? {
        // Each candidate number gets votes. A Brickset hit counts 2, but only if every name token
        // appears in its theme, subtheme or name. A Rebrickable hit counts 1. The top number wins
        // only with at least 2 votes, so one lone Rebrickable hit is never enough.
        val votes = HashMap<String, Int>()
        val d = settings.current()
        // Tokens of one character are dropped. "Series 2" yields only "series".
        val tok = displayName.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 1 }
        if (d.hasBrickset) runCatching { brickset.search(displayName) }.getOrNull()?.forEach { s ->
            val hay = listOf(s.subtheme, s.theme, s.name).filterNotNull().joinToString(" ").lowercase()
            if (yOk(year, s.year) && tok.all { hay.contains(it) }) votes.merge(s.number, 2, Int::plus)
        }
        if (d.hasRebrickable) runCatching { rebrickable.searchSets(displayName) }.getOrNull()?.forEach { s ->
            if (yOk(year, s.year)) votes.merge(s.setNum.substringBefore('-'), 1, Int::plus)
        }
        return votes.maxByOrNull { it.value }?.takeIf { it.value >= 2 }?.key
    }

    /**
     * A missing year on either side always matches. Otherwise the years may differ by one: 2020
     * against 2021 passes, 2020 against 2022 fails.
     */
    private fun yOk(y: Int?, other: Int?) = y == null || other == null || abs(other - y) <= 1

    suspend fun fetchVariants(seriesNum: String, automatic: Boolean = false): Int {
        val base = seriesNum.substringBefore('-')
        // Soft-deleted variants count too. An automatic fetch is therefore skipped once the set
        // has ever had variants, even if all were deleted.
        val existing = dao.allVariantsIncludingDeleted().filter { it.seriesNum == seriesNum }
        // Auto : ne cherche sur le web que si rien n'est encore enregistré pour ce set.
        if (automatic && existing.isNotEmpty()) return 0
        val d = settings.current()
        // Keys are full numbers such as "71048-3", kept in insertion order. Rebrickable results go
        // in first. A Brickset result for the same key only fills a missing name or image.
        val found = LinkedHashMap<String, Pair<String, String?>>()
        if (d.hasRebrickable) runCatching { rebrickable.searchSets(base) }.getOrNull()?.forEach { s ->
            if (s.setNum.substringBefore('-') == base) found.putIfAbsent(s.setNum, s.name to s.imgUrl)
        }
        if (d.hasBrickset) runCatching { brickset.search(base) }.getOrNull()?.forEach { s ->
            if (s.number == base) {
                val key = "${s.number}-${s.numberVariant}"
                val prev = found[key]
                found[key] = (prev?.first ?: s.name) to (prev?.second ?: s.image?.thumbnailURL)
            }
        }
        // A "-0" entry is not a variant. The set becomes collectible only with at least two other
        // numbered variants.
        val variants = found.filterKeys { !it.endsWith("-0") }
        if (variants.size < 2) return 0
        // Plusieurs variantes : le set devient collectionnable, on bascule son type.
        dao.getSet(seriesNum)?.takeIf { it.kind == "SET" }?.let { dao.setKind(seriesNum, "COLLECTIBLE", System.currentTimeMillis()) }
        val now = System.currentTimeMillis()
        val prevByNum = existing.associateBy { it.variantNum }
        val entities = variants.map { (num, v) ->
            val order = num.substringAfter('-').toIntOrNull() ?: 999
            val prev = prevByNum[num]
            // Inchangée & non supprimée -> on garde son updatedAt.
            val same = prev != null && !prev.deleted && prev.name == v.first && prev.imgUrl == v.second
            SeriesVariantEntity(num, seriesNum, v.first, v.second ?: prev?.imgUrl, order,
                manual = false, updatedAt = if (same) prev.updatedAt else now)
        }
        dao.upsertVariants(entities)
        return variants.size
    }

    /** Ajoute une variante saisie à la main. */
    suspend fun addManualVariant(seriesNum: String, name: String): SeriesVariantEntity {
        val base = seriesNum.substringBefore('-')
        val existing = dao.allVariantsIncludingDeleted().filter { it.seriesNum == seriesNum }
        // Numbering takes the highest "-M" suffix among all the set's variants, deleted ones
        // included, so numbers are not reused. With M1 and M3 present, n is 4. The result is
        // "71048-M4" with order 104.
        val n = (existing.mapNotNull { it.variantNum.substringAfter("-M", "").toIntOrNull() }.maxOrNull() ?: 0) + 1
        val v = SeriesVariantEntity("$base-M$n", seriesNum, name.trim(), null, 100 + n, manual = true)
        dao.upsertVariants(listOf(v))
        return v
    }

    /**
     * A soft delete: the row stays, flagged deleted, with a new timestamp.
     */
    suspend fun deleteVariant(v: SeriesVariantEntity) = dao.upsertVariants(listOf(v.copy(deleted = true, updatedAt = System.currentTimeMillis())))

    /** Efface toutes les variantes d'un set et lui rend son type SET. */
    suspend fun clearVariants(seriesNum: String) {
        val now = System.currentTimeMillis()
        // Every variant returned by variantsOf is flagged deleted with the same timestamp. Only a
        // COLLECTIBLE set is switched back to SET.
        dao.variantsOf(seriesNum).map { it.copy(deleted = true, updatedAt = now) }.also { dao.upsertVariants(it) }
        dao.getSet(seriesNum)?.takeIf { it.kind == "COLLECTIBLE" }?.let { dao.setKind(seriesNum, "SET", now) }
    }

    suspend fun lookupCode(code: String) = dao.figCode(code)

    /**
     * Mémorise un code et ses exemplaires : ceux qui portent déjà ce code mais pas encore la
     * variante correcte sont redirigés.
     */
    suspend fun learnCode(code: String, variant: SeriesVariantEntity) {
        // The code row is upserted first. Then copies of the set that carry this code under
        // another variant are moved to this variant.
        dao.upsertFigCodes(listOf(FigCodeEntity(code, variant.seriesNum, variant.variantNum, variant.name)))
        val now = System.currentTimeMillis()
        val stale = dao.copiesOfSet(variant.seriesNum).filter { it.figCode == code && it.variant != variant.variantNum }
        dao.upsertCopies(stale.map { it.copy(variant = variant.variantNum, updatedAt = now) })
    }
    suspend fun forgetCode(code: String) {
        // An unknown code does nothing. A known one is flagged deleted.
        dao.figCode(code)?.let { dao.upsertFigCodes(listOf(it.copy(deleted = true, updatedAt = System.currentTimeMillis()))) }
    }

    suspend fun exportCodes(): String = buildString {
        appendLine("code;series;variant;name")
        // The output is sorted by series, then variant. Semicolons in names become commas, so each
        // line keeps exactly four fields.
        dao.allFigCodesIncludingDeleted().filter { !it.deleted }.sortedWith(compareBy({ it.seriesNum }, { it.variantNum }))
            .forEach { appendLine("${it.code};${it.seriesNum};${it.variantNum};${it.variantName.replace(';', ',')}") }
    }
    suspend fun importCodes(text: String): Int {
        val known = dao.allFigCodesIncludingDeleted().filter { !it.deleted }.map { it.code }.toSet()
        // Fields may be separated by semicolons, tabs or commas. Splitting stops at four fields,
        // so a name keeps its later commas. The header line is skipped. A code that is already
        // live is skipped, while a deleted one can come back. Within the text, the first line for
        // a code wins.
        val entities = text.lineSequence().map { line -> line.split(';', '\t', ',', limit = 4).map { it.trim() } }
            .filter { it.size >= 3 && it[0].isNotEmpty() && it[0] != "code" && it[0] !in known }
            .map { FigCodeEntity(it[0], it[1], it[2], it.getOrNull(3) ?: "") }
            .distinctBy { it.code }.toList()
        dao.upsertFigCodes(entities)
        return entities.size
    }

    /**
     * Rangement de box : remplit les exemplaires existants (non assignés ou pour LA MÊME
     * variante — le préachat) et NE CRÉE que l'excédent. Quantité exacte, sans doublons.
     * @return (remplis, créés)
     */
    suspend fun placeBoxes(
        seriesNum: String,
        boxes: List<Pair<String, SeriesVariantEntity?>>,
        fillUnassigned: Boolean,
        status: BuildStatus,
        collection: ch.eldalia.data.repo.CollectionRepository,
    ): Pair<Int, Int> {
        val now = System.currentTimeMillis()
        var filled = 0
        var created = 0
        // Spares are owned copies that are not gone and have neither variant nor code. They are
        // used only when fillUnassigned is set.
        val unassigned = if (fillUnassigned) {
            dao.copiesOfSet(seriesNum).filter { it.variant.isBlank() && it.figCode.isBlank() && !it.gone && !it.wishlist }
                .sortedBy { it.figCode }.toMutableList()
        } else mutableListOf()
        // Preorders are wishlist copies that already carry a variant.
        val wished = dao.copiesOfSet(seriesNum).filter { it.wishlist && it.variant.isNotBlank() }.toMutableList()
        for ((code, v) in boxes) {
            // exemplaire existant : préachat correspondant, sinon spare non assigné
            val wish = v?.let { vv -> wished.firstOrNull { it.variant == vv.variantNum } }
            val existing = wish?.also { wished.remove(it) } ?: unassigned.removeFirstOrNull()
            if (existing != null) {
                val updated = existing.copy(
                    figCode = code,
                    variant = v?.variantNum ?: existing.variant,
                    // un préachat confirmé devient possédé avec le statut choisi ; un spare garde le sien
                    wishlist = false,
                    buildStatus = if (wish != null) status.name else existing.buildStatus,
                    updatedAt = now,
                )
                dao.upsertCopy(updated); filled++
            } else {
                // With nothing left to fill, a new copy is created through the collection and then
                // stamped with the code and variant. Example: three boxes, one matching preorder
                // and one spare give (2, 1).
                collection.addCopy(seriesNum, status).let {
                    dao.upsertCopy(it.copy(figCode = code, variant = v?.variantNum ?: "", updatedAt = now)); created++
                }
            }
        }
        return filled to created
    }

    /** État de possession d'un code au sein d'un set. */
    suspend fun ownership(seriesNum: String, code: String, variant: SeriesVariantEntity?): BoxOwnership {
        // Checks in order: an owned copy with this code, then an owned copy of this variant, then
        // a live preorder of it. Gone copies are ignored throughout.
        val copies = dao.copiesOfSet(seriesNum).filter { !it.gone }
        val owned = copies.filter { !it.wishlist }
        if (owned.any { it.figCode == code }) return BoxOwnership.OWNED
        if (variant != null && owned.any { it.variant == variant.variantNum }) return BoxOwnership.OWNED
        if (variant != null && copies.any { it.wishlist && it.variant == variant.variantNum }) return BoxOwnership.WISHED
        return BoxOwnership.NEW
    }
    enum class BoxOwnership { OWNED, WISHED, NEW }
}
