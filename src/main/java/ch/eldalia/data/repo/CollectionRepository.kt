package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CatalogSetEntity
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.model.ItemKind
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Dépôt de la collection. Toutes les écritures passent ici : rien n'est supprimé en dur
 * (soft delete), et `updatedAt` est posé à chaque modification.
 */
class CollectionRepository(
    private val dao: BrikoDao,
    private val settingsStore: SettingsStore,
) {
    /**
     * Flux réactif de tout ce dont l'UI a besoin pour afficher la collection : le catalogue
     * partagé + les exemplaires + les manquantes + les réglages + les variantes. Combiné en un
     * seul [Library], réémis dès qu'une source change.
     */
    fun observeLibrary(): Flow<Library> {
        // Combine has typed overloads only up to five flows, so the three catalog sources are
        // packed into a Triple first and the outer combine stays at five.
        val catalogFlow = combine(dao.observeSets(), dao.observeFieldValues(), dao.observeChoices()) { sets, values, choices ->
            Triple(sets, values, choices)
        }
        return combine(
            catalogFlow,
            dao.observeCopies(),
            dao.observeMissing(),
            settingsStore.flow,
            dao.observeVariants(),
        ) { cat, copies, missing, settings, variants ->
            val (sets, values, choices) = cat
            // Rates are parsed once per emission, and the same converter is shared by every view
            // and exposed on the Library.
            val fx = FxConverter.parse(settings.fxRates)
            val resolver = Resolver(fx)
            val valuesBySet = values.groupBy { it.setNum }
            val choicesBySet = choices.groupBy { it.setNum }
            val setMap = sets.associateBy { it.setNum }
            // Copies whose set has no catalog row still get a view, resolved with a null entity,
            // so they stay visible in the collection.
            val setNums = setMap.keys + copies.map { it.setNum }
            val views = setNums.toSet().associateWith { setNum ->
                resolver.resolve(
                    catalog = setMap[setNum],
                    setNum = setNum,
                    values = valuesBySet[setNum].orEmpty(),
                    choices = choicesBySet[setNum].orEmpty(),
                    lang = settings.effectiveLang,
                )
            }
            Library(
                sets = views,
                copies = copies,
                missing = missing,
                settings = settings,
                fx = fx,
                variants = variants,
            )
        }
    }

    // ---- Exemplaires ----

    /**
     * Ajoute un exemplaire à la collection. Crée la fiche catalogue minimale si le set est
     * inconnu ; un set existant est requalifié si sa nature change.
     */
    suspend fun addCopy(
        setNum: String,
        status: BuildStatus = BuildStatus.SEALED,
        wishlist: Boolean = false,
        kind: ItemKind? = null,
    ): CopyEntity {
        val existing = dao.getSet(setNum)
        if (existing == null) {
            // An unknown set gets a minimal catalog row so the copy always has a parent; its kind
            // is guessed from the number unless one is given.
            dao.upsertSet(CatalogSetEntity(setNum = setNum, kind = (kind ?: CatalogRepository.guessKind(setNum)).name))
        } else if (kind != null && existing.kind != kind.name) {
            // A kind is changed only when the caller passes one explicitly and it differs, so a
            // plain add never overwrites a known kind.
            dao.setKind(setNum, kind.name, System.currentTimeMillis())
        }
        val copy = CopyEntity(
            id = UUID.randomUUID().toString(),
            setNum = setNum,
            buildStatus = status.name,
            wishlist = wishlist,
        )
        dao.upsertCopy(copy)
        return copy
    }

    suspend fun updateCopy(copy: CopyEntity) {
        dao.upsertCopy(copy.copy(updatedAt = System.currentTimeMillis()))
    }

    /** Suppression logique : rien n'est effacé en dur, on marque l'exemplaire comme supprimé. */
    suspend fun deleteCopy(copy: CopyEntity) {
        val now = System.currentTimeMillis()
        dao.upsertCopy(copy.copy(deleted = true, updatedAt = now))
        // The copy's missing parts are soft-deleted with the same timestamp as the copy.
        dao.upsertMissingList(dao.missingForCopy(copy.id).map { it.copy(deleted = true, updatedAt = now) })
    }

    /**
     * Applique `transform` à tous les exemplaires de [copyIds] en une passe, avec un seul
     * `updatedAt`. Renvoie les lignes modifiées telles qu'elles étaient *avant* modification,
     * pour permettre un « Annuler ».
     */
    suspend fun bulkUpdate(copyIds: Collection<String>, transform: (CopyEntity) -> CopyEntity): List<CopyEntity> {
        val now = System.currentTimeMillis()
        val before = dao.copiesByIds(copyIds.toList())
        val changed = before.mapNotNull { old ->
            val new = transform(old)
            // Rows left unchanged by the transform are not written and keep their old updatedAt.
            // The comparison runs before updatedAt is set, so it compares only the transform's
            // effect.
            if (new == old) null else old to new.copy(updatedAt = now)
        }
        dao.upsertCopies(changed.map { it.second })
        return changed.map { it.first } // une entrée par copie réellement modifiée
    }

    /**
     * Suppression logique d'un lot d'exemplaires (et de leurs manquantes) en une passe. Renvoie
     * ce qui a été marqué supprimé, pour permettre un « Annuler » (qui passe par [restore]).
     */
    suspend fun bulkDelete(copyIds: Collection<String>): Pair<List<CopyEntity>, List<MissingPartEntity>> {
        val now = System.currentTimeMillis()
        // Rows that are already deleted are left out so that an undo through restore does not
        // bring back a copy deleted earlier.
        val copies = dao.copiesByIds(copyIds.toList()).filter { !it.deleted }
        // Only rows that are currently active are returned, for the same reason.
        val missing = dao.missingForCopiesIncludingDeleted(copies.map { it.id }).filter { !it.deleted }
        dao.upsertCopies(copies.map { it.copy(deleted = true, updatedAt = now) })
        dao.upsertMissingList(missing.map { it.copy(deleted = true, updatedAt = now) })
        return copies to missing
    }

    /** Restaure un lot (annulation d'une suppression) : réécrit les lignes données avec un nouvel `updatedAt`. */
    suspend fun restore(copies: List<CopyEntity>, missing: List<MissingPartEntity> = emptyList()) {
        val now = System.currentTimeMillis()
        // The given rows are written back as they are. Rows returned by bulkDelete still carry
        // deleted = false, so they reappear, and the fresh updatedAt makes them newer than the
        // deletion.
        dao.upsertCopies(copies.map { it.copy(updatedAt = now) })
        dao.upsertMissingList(missing.map { it.copy(updatedAt = now) })
    }

    /**
     * Change le numéro de réf. d'un set (erreur à l'ajout). Les exemplaires du set sont rebasés
     * sur le nouveau numéro. Renvoie le nouveau numéro normalisé.
     */
    suspend fun changeSetNumber(oldSetNum: String, rawNewNum: String): String {
        val newNum = CatalogRepository.normalizeSetNum(rawNewNum)
        // A blank or unchanged number writes nothing but is still returned, so the caller has to
        // check it.
        if (newNum.isBlank() || newNum == oldSetNum) return newNum
        val now = System.currentTimeMillis()
        // Le catalogue minimal du nouveau numéro existe-t-il déjà ? sinon on crée une fiche minimale.
        val old = dao.getSet(oldSetNum)
        if (dao.getSet(newNum) == null) {
            // The new row takes the old set's kind, or a guess from the new number if the old set
            // has no catalog row. The old catalog row is kept.
            dao.upsertSet(CatalogSetEntity(setNum = newNum, kind = old?.kind ?: CatalogRepository.guessKind(newNum).name))
        }
        // Missing parts are keyed by copyId, so they follow their copies without being rewritten.
        dao.upsertCopies(dao.copiesOfSet(oldSetNum).map { it.copy(setNum = newNum, updatedAt = now) })
        return newNum
    }

    /** Requalifie un set (change sa nature). */
    suspend fun setKind(setNum: String, kind: ItemKind) {
        dao.setKind(setNum, kind.name, System.currentTimeMillis())
    }

    // ---- Manquantes ----

    /** Crée/met à jour une pièce manquante d'un exemplaire ; quantité 0 = soft delete. */
    suspend fun setMissing(
        copyId: String,
        partNum: String,
        colorId: Int,
        quantity: Int,
        blPartId: String?,
        blColorId: Int?,
        partName: String?,
        colorName: String?,
        imgUrl: String?,
    ) {
        val now = System.currentTimeMillis()
        val existing = dao.missingForCopy(copyId).firstOrNull { it.partNum == partNum && it.colorId == colorId }
        when {
            existing == null && quantity > 0 -> dao.upsertMissing(
                MissingPartEntity(
                    id = UUID.randomUUID().toString(),
                    copyId = copyId,
                    partNum = partNum,
                    colorId = colorId,
                    quantity = quantity,
                    blPartId = blPartId,
                    blColorId = blColorId,
                    partName = partName.orEmpty(),
                    colorName = colorName.orEmpty(),
                    imgUrl = imgUrl,
                    updatedAt = now,
                ),
            )
            existing != null && quantity > 0 -> dao.upsertMissing(
                existing.copy(quantity = quantity, updatedAt = now),
            )
            // Any quantity of zero or less on an existing row means soft delete, and a negative
            // value does too.
            existing != null -> dao.upsertMissing(existing.copy(deleted = true, updatedAt = now))
            else -> Unit // rien à faire : pas de ligne existante et pas de quantité positive
        }
    }

    suspend fun deleteMissing(part: MissingPartEntity) {
        dao.upsertMissing(part.copy(deleted = true, updatedAt = System.currentTimeMillis()))
    }

    // ---- Inventaire de pièces en vrac (LoosePartEntity) ----

    /** Fixe la quantité d'une pièce en vrac ; quantité 0 = soft delete. */
    suspend fun setLoose(
        partNum: String,
        colorId: Int,
        quantity: Int,
        blPartId: String?,
        blColorId: Int?,
        partName: String?,
        colorName: String?,
        imgUrl: String?,
    ) {
        val now = System.currentTimeMillis()
        // Only active rows are matched, so a part deleted earlier is not revived; a new row with a
        // new id is created instead.
        val existing = dao.activeLoose().firstOrNull { it.partNum == partNum && it.colorId == colorId }
        when {
            existing == null && quantity > 0 -> dao.upsertLoose(
                LoosePartEntity(
                    id = UUID.randomUUID().toString(),
                    partNum = partNum,
                    colorId = colorId,
                    quantity = quantity,
                    blPartId = blPartId,
                    blColorId = blColorId,
                    partName = partName.orEmpty(),
                    colorName = colorName.orEmpty(),
                    imgUrl = imgUrl,
                    updatedAt = now,
                ),
            )
            existing != null && quantity > 0 -> dao.upsertLoose(existing.copy(quantity = quantity, updatedAt = now))
            existing != null -> dao.upsertLoose(existing.copy(deleted = true, updatedAt = now))
            else -> Unit
        }
    }

    /** Ajoute [quantity] pièces (fusion si la pièce est déjà connue), avec un [tag] optionnel. */
    suspend fun addLoose(partNum: String, colorId: Int, quantity: Int, blPartId: String?, blColorId: Int?, partName: String?, colorName: String?, imgUrl: String?, tag: String = "") {
        // A quantity of zero or less is ignored rather than subtracted.
        if (quantity <= 0) return
        val now = System.currentTimeMillis()
        val existing = dao.activeLoose().firstOrNull { it.partNum == partNum && it.colorId == colorId }
        if (existing != null) {
            dao.upsertLoose(existing.copy(quantity = existing.quantity + quantity, updatedAt = now, tags = withTag(tag, existing.tags)))
        } else {
            dao.upsertLoose(
                LoosePartEntity(
                    id = UUID.randomUUID().toString(), partNum = partNum, colorId = colorId,
                    quantity = quantity, blPartId = blPartId, blColorId = blColorId,
                    partName = partName.orEmpty(), colorName = colorName.orEmpty(), imgUrl = imgUrl,
                    updatedAt = now, tags = withTag(tag, ""),
                ),
            )
        }
    }

    /** Ajoute [tag] à la liste CSV (sans doublon) ; ne fait rien si le tag est vide. */
    private fun withTag(tag: String, tags: String): String {
        val t = tag.trim()
        if (t.isEmpty()) return tags
        // If tags is "a, b", tag "b" gives "a, b" and tag "c" gives "a, b, c". Duplicates and
        // blanks already in the list also collapse: "a,,a" plus "c" gives "a, c".
        return (tags.split(',').map { it.trim() }.filter { it.isNotEmpty() } + t).distinct().joinToString(", ")
    }

    /** Remplace les tags d'une pièce (dédoublonnés, vides retirés). */
    suspend fun setLooseTags(part: LoosePartEntity, tags: List<String>) {
        // An empty list clears the tags and stores "".
        val csv = tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(", ")
        dao.upsertLoose(part.copy(tags = csv, updatedAt = System.currentTimeMillis()))
    }

    /** Flux de l'inventaire des pièces en vrac. */
    fun observeLoose(): Flow<List<LoosePartEntity>> = dao.observeLoose()
}
