package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.FieldChoiceEntity
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.db.InventoryMinifigEntity
import ch.eldalia.data.db.InventoryPartEntity
import ch.eldalia.data.model.CommercialStatus
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.ItemKind
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.brickLinkId
import java.time.LocalDate

class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val rebrickable: RebrickableApi,
) {
    // ── Inventaire détaillé (pièces du set via Rebrickable) ──

    /**
     * Télécharge (ou retélécharge) la liste des pièces d'un set, avec les
     * identifiants BrickLink. Idempotent : remplace la composition précédente.
     */
    suspend fun refreshInventory(setNum: String) {
        // Throws IllegalStateException before any network call.
        check(settings.current().hasRebrickable) { "Clé Rebrickable manquante" }
        ensureColors()
        val lines = rebrickable.inventory(setNum)
        // Les minifigs passent par un appel dédié ; en cas d'échec, liste vide.
        val figs = runCatching { rebrickable.minifigs(setNum) }.getOrDefault(emptyList())
        // Un même design peut revenir en plusieurs lignes : on additionne par
        // pièce, couleur et statut de rechange (spare distingués).
        val merged = lines.groupBy { Triple(it.part.partNum, it.color.id, it.isSpare) }
            .map { (key, group) ->
                InventoryPartEntity(
                    setNum = setNum,
                    partNum = key.first,
                    colorId = key.second,
                    isSpare = key.third,
                    quantity = group.sumOf { it.quantity },
                    name = group.first().part.name,
                    colorName = group.first().color.name,
                    colorRgb = group.first().color.rgb,
                    imgUrl = group.first().part.imgUrl,
                    brickLinkNum = brickLinkId(group.first().part),
                    brickLinkColor = brickLinkId(group.first().color),
                )
            }
        val figEntities = figs.map {
            InventoryMinifigEntity(
                setNum = setNum,
                figNum = it.figNum,
                name = it.name,
                quantity = it.quantity,
                imgUrl = it.imgUrl,
            )
        }
        // figEntities is empty whenever the minifig call failed.
        dao.replaceInventory(setNum, merged, figEntities)
        // Le total de minifigs devient une valeur source (champ MINIFIGS).
        if (figs.isNotEmpty()) {
            // Quantities 2 and 1 give "3". With no minifigs, any stored MINIFIGS value is left as
            // is.
            val total = figs.sumOf { it.quantity }.toString()
            dao.upsertFieldValues(listOf(
                FieldValueEntity(
                    setNum = setNum,
                    field = "MINIFIGS",
                    source = "REBRICKABLE",
                    value = total,
                )
            ))
        }
    }

    // ── Valeurs manuelles + sélection ──

    suspend fun setManualValue(setNum: String, field: Field, value: String?) {
        // A blank value deletes the manual entry rather than storing an empty string.
        if (value.isNullOrBlank()) {
            dao.deleteFieldValue(setNum, field.name, "MANUAL")
        } else {
            dao.upsertFieldValues(listOf(FieldValueEntity(setNum, field.name, "MANUAL", value.trim())))
        }
        // Dans les deux cas, le choix de source du champ est remis à null.
        dao.upsertChoice(FieldChoiceEntity(setNum, field.name, null))
    }

    suspend fun chooseSource(setNum: String, field: Field, source: Source?) {
        // A null source stores a null choice, the same state a manual edit leaves.
        dao.upsertChoice(FieldChoiceEntity(setNum, field.name, source?.name))
    }

    /** Statut commercial, date de sortie et nom d'un set. */
    private data class CommercialSnapshot(
        val status: CommercialStatus,
        val exit: LocalDate?,
        val name: String,
    )

    companion object {
        /**
         * Forme canonique du numéro de set : "8888" -> "8888-1" ; le préfixe des
         * numéros de MOC est écrit "MOC-". Les séries existantes (ex. "75192-1") sont conservées.
         */
        fun normalizeSetNum(raw: String): String {
            // This removes every space, including inner ones, so "75 192" becomes "75192".
            val trimmed = raw.trim().replace(" ", "")
            // Empty input stays empty instead of becoming "-1".
            if (trimmed.isEmpty()) return trimmed
            // Any case of the prefix is rewritten as "MOC-" and the rest is kept, so "moc-42"
            // becomes "MOC-42". MOC numbers never receive a "-1" suffix.
            if (trimmed.startsWith("MOC-", ignoreCase = true)) return "MOC-${trimmed.substring(4)}"
            // Un numéro formaté en flottant ("6148.0") perd son suffixe ".0".
            if (trimmed.endsWith(".0")) return normalizeSetNum(trimmed.removeSuffix(".0"))
            // Only a trailing hyphen followed by digits counts as a series, so "8888" becomes
            // "8888-1" and "75192-1" is unchanged. "6148.0" arrives here as "6148" and becomes
            // "6148-1".
            return if (Regex(""".*-\d+$""").matches(trimmed)) trimmed else "$trimmed-1"
        }

        /** Devine le type du nouvel item à partir du numéro et du thème. */
        fun guessKind(setNum: String, theme: String? = null): ItemKind {
            // A null theme becomes "", so every theme test is false.
            val normalized = theme?.lowercase().orEmpty()
            val base = setNum.substringBefore('-')
            // Order matters. MOC is checked first, then theme words, then number shapes. "30451-1"
            // is a POLYBAG with no theme at all, while "71001-1" with a null theme falls through
            // to SET.
            return when {
                setNum.startsWith("MOC-", ignoreCase = true) -> ItemKind.MOC
                normalized.contains("collectable minifig") ||
                    normalized.contains("collectible minifig") -> ItemKind.MINIFIG
                normalized.contains("promotional") -> ItemKind.PROMO
                base.length == 5 && base.startsWith("30") -> ItemKind.POLYBAG
                base.length == 5 && base.startsWith("71") && normalized.contains("minifig") -> ItemKind.MINIFIG
                else -> ItemKind.SET
            }
        }
    }
}
