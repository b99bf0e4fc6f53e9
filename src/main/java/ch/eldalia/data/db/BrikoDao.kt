package ch.eldalia.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * DAO : catalogue + collection (+ inventaire guidé, + évaluation). Les lectures réactives
 * exposent des `Flow` ; les autres accès sont `suspend`. `insertColors` REMPLACE en cas
 * de conflit (table servant de cache resynchronisable).
 */
@Dao
interface BrikoDao {

    // --- Catalogue (cache Rebrickable) ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertColors(colors: List<ColorEntity>)

    @Query("SELECT * FROM colors")
    fun observeColors(): Flow<List<ColorEntity>>

    @Query("SELECT * FROM colors")
    suspend fun colors(): List<ColorEntity>

    /**
     * setNum is compared as text, so within one year "9-1" sorts before "10-1" in this descending
     * order.
     */
    @Query("SELECT * FROM sets ORDER BY year DESC, setNum DESC")
    fun observeSets(): Flow<List<CatalogSetEntity>>

    @Query("SELECT * FROM sets")
    suspend fun allSets(): List<CatalogSetEntity>

    @Query("SELECT * FROM sets WHERE setNum = :setNum")
    suspend fun getSet(setNum: String): CatalogSetEntity?

    // --- Inventaire guidé ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryParts(parts: List<InventoryPartEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryMinifigs(figs: List<InventoryMinifigEntity>)

    /**
     * Counts parts only. A set with only minifigs cached returns 0.
     */
    @Query("SELECT COUNT(*) FROM inventory_parts WHERE setNum = :setNum")
    suspend fun inventoryCount(setNum: String): Int

    @Query("SELECT * FROM inventory_parts WHERE setNum = :setNum ORDER BY colorName, partNum")
    fun observeInventory(setNum: String): Flow<List<InventoryPartEntity>>

    @Query("SELECT * FROM inventory_minifigs WHERE setNum = :setNum ORDER BY fignum")
    fun observeMinifigs(setNum: String): Flow<List<InventoryMinifigEntity>>

    @Query("SELECT * FROM inventory_minifigs WHERE setNum = :setNum")
    suspend fun minifigsOf(setNum: String): List<InventoryMinifigEntity>

    @Query("DELETE FROM inventory_parts WHERE setNum = :setNum")
    suspend fun deleteInventoryParts(setNum: String)

    @Query("DELETE FROM inventory_minifigs WHERE setNum = :setNum")
    suspend fun deleteInventoryMinifigs(setNum: String)

    /** Remplace l'inventaire d'un set de façon atomique (idempotent). */
    @Transaction
    suspend fun replaceInventory(
        setNum: String,
        parts: List<InventoryPartEntity>,
        figs: List<InventoryMinifigEntity>,
    ) {
        // Both deletes run before the inserts: REPLACE only overwrites rows whose keys match, so a
        // part dropped from the new list would otherwise survive. Empty lists leave the set with
        // no cached inventory. @Transaction keeps observers from seeing the emptied state in
        // between.
        deleteInventoryParts(setNum)
        deleteInventoryMinifigs(setNum)
        insertInventoryParts(parts)
        insertInventoryMinifigs(figs)
    }

    /** Supprime les sets en cache sans `kind` qui n'ont aucun exemplaire `active`. */
    @Query(
        "DELETE FROM sets " +
            "WHERE kind IS NULL " +
            "AND setNum NOT IN (SELECT setNum FROM copies WHERE status = 'active')",
    )
    /**
     * Sets with a non-null kind are always kept. A set whose copies are all in a status other than
     * 'active' is removed. Under SQL NOT IN rules, a single active copy with a NULL setNum makes
     * the condition match nothing, so no set is deleted.
     */
    suspend fun deleteOrphanSets()

    // --- Exemplaires ---

    @Query("SELECT * FROM copies WHERE status = 'active' ORDER BY addedAt DESC")
    fun observeCopies(): Flow<List<CopyEntity>>

    @Query("SELECT * FROM copies WHERE status = 'active'")
    suspend fun activeCopies(): List<CopyEntity>

    /**
     * No status filter, so deleted copies are emitted too. Emits null when the id is absent.
     */
    @Query("SELECT * FROM copies WHERE id = :id")
    fun observeCopy(id: String): Flow<CopyEntity?>

    /**
     * Returns the copy whatever its status.
     */
    @Query("SELECT * FROM copies WHERE id = :id")
    suspend fun getCopy(id: String): CopyEntity?

    @Query("SELECT * FROM copies WHERE id IN (:ids)")
    suspend fun copiesByIds(ids: List<String>): List<CopyEntity>

    /**
     * Includes copies in every status.
     */
    @Query("SELECT * FROM copies WHERE setNum = :setNum")
    suspend fun copiesOfSet(setNum: String): List<CopyEntity>

    @Query("SELECT * FROM copies")
    suspend fun allCopiesIncludingDeleted(): List<CopyEntity>

    /**
     * Overwrites an existing copy entirely, unlike upsertCopies, which leaves an existing row as
     * it is.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCopy(copy: CopyEntity)

    /** Ajout idempotent (ne réécrit jamais un exemplaire déjà présent). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertCopies(copies: List<CopyEntity>)

    /**
     * Removes every row outright. Unlike the synced tables, no tombstone is kept.
     */
    @Query("DELETE FROM alerts")
    suspend fun clearAlerts()


    /**
     * No row is created when the set is not cached.
     */
    @Query("UPDATE sets SET notFoundBy = :notFoundBy WHERE setNum = :setNum")
    suspend fun setNotFound(setNum: String, notFoundBy: String)

    /** Tous les manquants, y compris supprimés (sync). */
    @Query("SELECT * FROM missing_parts")
    suspend fun allMissingIncludingDeleted(): List<MissingPartEntity>

    /** Manquants d'une liste d'exemplaires, y compris supprimés. */
    @Query("SELECT * FROM missing_parts WHERE copyId IN (:copyIds)")
    suspend fun missingForCopiesIncludingDeleted(copyIds: List<String>): List<MissingPartEntity>

    // --- Manquants (collection simple) ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMissing(part: MissingPartEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMissingList(parts: List<MissingPartEntity>)

    /** Vue agrégée ; les pièces retrouvées sont exclues. */
    @Query("SELECT * FROM missing_parts WHERE status != 'found' ORDER BY copyId, partNum")
    suspend fun activeMissing(): List<MissingPartEntity>

    /**
     * Rows with a NULL status are also left out, because NULL != 'found' is not true in SQL. Any
     * other status, including a deleted one, is kept.
     */
    @Query("SELECT * FROM missing_parts WHERE status != 'found' ORDER BY copyId, partNum")
    fun observeMissing(): Flow<List<MissingPartEntity>>

    @Query("SELECT * FROM missing_parts WHERE status != 'found' AND copyId = :copyId ORDER BY partNum")
    fun observeMissing(copyId: String): Flow<List<MissingPartEntity>>

    /**
     * Same status rule as observeMissing. The order is unspecified here.
     */
    @Query("SELECT * FROM missing_parts WHERE copyId = :copyId AND status != 'found'")
    suspend fun missingForCopy(copyId: String): List<MissingPartEntity>

    @Query("SELECT * FROM photos")
    suspend fun allPhotosIncludingDeleted(): List<CopyPhotoEntity>

    // --- Photos ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPhotos(items: List<CopyPhotoEntity>)

    /** Photos actives. */
    @Query("SELECT * FROM photos WHERE status = 'active'")
    suspend fun activePhotos(): List<CopyPhotoEntity>

    @Query("SELECT * FROM photos WHERE status = 'active' ORDER BY at DESC")
    fun observePhotos(): Flow<List<CopyPhotoEntity>>

    // --- Pièces en vrac ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLoose(part: LoosePartEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLooseList(parts: List<LoosePartEntity>)

    /** Vue agrégée ; les pièces retrouvées sont exclues. */
    @Query("SELECT * FROM loose_parts WHERE status != 'found' ORDER BY partNum")
    suspend fun activeLoose(): List<LoosePartEntity>

    @Query("SELECT * FROM loose_parts WHERE status != 'found' ORDER BY partNum")
    fun observeLoose(): Flow<List<LoosePartEntity>>

    /** Tous les items de pièces en vrac, y compris supprimés (sync). */
    @Query("SELECT * FROM loose_parts")
    suspend fun allLooseIncludingDeleted(): List<LoosePartEntity>

    // --- Figurines en vrac ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLooseFigs(items: List<LooseFigEntity>)

    @Query("SELECT * FROM loose_figs WHERE status = 'active'")
    fun observeLooseFigs(): Flow<List<LooseFigEntity>>

    /** Toutes les figurines en vrac, y compris supprimées (sync). */
    @Query("SELECT * FROM loose_figs")
    suspend fun allLooseFigsIncludingDeleted(): List<LooseFigEntity>

    // --- Jalons de montage ---

    /** Cache local de la sync : tous les jalons, y compris supprimés. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertJournal(items: List<JournalEntity>)

    /** Plus récent d'abord, au plus [limit] jalons. */
    @Query("SELECT * FROM assembly_journal WHERE status = 'active' ORDER BY at DESC LIMIT :limit")
    fun observeJournal(limit: Int): Flow<List<JournalEntity>>

    @Query("SELECT * FROM assembly_journal WHERE status = 'active' AND setNum = :setNum ORDER BY at DESC")
    fun observeJournalForSet(setNum: String): Flow<List<JournalEntity>>

    @Query("SELECT * FROM assembly_journal WHERE id = :id")
    suspend fun journalEntry(id: String): JournalEntity?

    @Query(
        "SELECT * FROM assembly_journal " +
            "WHERE copyId = :copyId AND itemId = 'set' AND status = 'active' " +
            "ORDER BY at DESC LIMIT 1",
    )
    /**
     * Only entries whose itemId is 'set' count. Returns null when the copy has none that are
     * active.
     */
    suspend fun lastJournalForCopy(copyId: String): JournalEntity?

    @Query("SELECT * FROM assembly_journal")
    suspend fun allJournal(): List<JournalEntity>

    /** Cap de rétention : tout ce qui n'est pas dans les [keep] plus récents. */
    @Query(
        "DELETE FROM assembly_journal WHERE id NOT IN " +
            "(SELECT id FROM assembly_journal ORDER BY at DESC LIMIT :keep)",
    )
    /**
     * Ranks every row by at, whatever its status, so tombstones use up places among the [keep].
     * Example: 120 rows with keep = 100 drops the 20 oldest. keep = 0 empties the table, and a
     * negative keep is no limit in SQLite, so nothing is deleted. Rows tied on at at the cutoff
     * are kept in no set order.
     */
    suspend fun pruneJournalKeep(keep: Int)

    /** Rétention temporelle : jalons plus vieux que [before] (epoch ms). */
    @Query("DELETE FROM assembly_journal WHERE at < :before")
    suspend fun pruneJournalBefore(before: Long)

    // --- Codes de figurines ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFigCodes(items: List<FigCodeEntity>)

    /**
     * No status filter, so this emits the same rows as allFigCodesIncludingDeleted.
     */
    @Query("SELECT * FROM fig_codes")
    fun observeFigCodes(): Flow<List<FigCodeEntity>>

    /** Tous les codes, y compris supprimés (sync). */
    @Query("SELECT * FROM fig_codes")
    suspend fun allFigCodesIncludingDeleted(): List<FigCodeEntity>

    @Query("SELECT * FROM fig_codes WHERE code = :code")
    suspend fun figCode(code: String): FigCodeEntity?

    // --- Évaluation ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRbSetSnapshot(items: List<RbSetSnapshotEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRbPartSnapshot(items: List<RbPartSnapshotEntity>)

    /**
     * Clearing and reinserting are separate calls, so a reader between them sees an empty
     * snapshot.
     */
    @Query("DELETE FROM rb_set_snapshot")
    suspend fun clearRbSetSnapshot()

    @Query("DELETE FROM rb_part_snapshot")
    suspend fun clearRbPartSnapshot()

    @Query("SELECT * FROM rb_set_snapshot")
    suspend fun rbSetSnapshot(): List<RbSetSnapshotEntity>

    @Query("SELECT * FROM rb_part_snapshot")
    suspend fun rbPartSnapshot(): List<RbPartSnapshotEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSnapshots(items: List<PriceSnapshotEntity>)

    @Query("SELECT * FROM price_snapshots")
    suspend fun allPriceSnapshots(): List<PriceSnapshotEntity>

    /**
     * kind and source only break ties between snapshots taken at the same instant, which keeps the
     * order stable.
     */
    @Query("SELECT * FROM price_snapshots WHERE setNum = :setNum ORDER BY takenAt DESC, kind, source")
    fun observePriceHistory(setNum: String): Flow<List<PriceSnapshotEntity>>

    @Query("SELECT * FROM price_snapshots WHERE setNum = :setNum AND kind = :kind ORDER BY takenAt DESC")
    suspend fun snapshotsOf(setNum: String, kind: String): List<PriceSnapshotEntity>

    @Query(
        "SELECT * FROM price_snapshots WHERE setNum = :setNum AND kind = :kind AND source = :source " +
            "ORDER BY takenAt DESC LIMIT 1",
    )
    /**
     * Returns null when no snapshot exists for this combination of setNum, kind and source.
     */
    suspend fun lastSnapshot(setNum: String, kind: String, source: String): PriceSnapshotEntity?

    // --- Liens suivis ---

    /** Tous les liens suivis, y compris supprimés (sync). */
    @Query("SELECT * FROM tracked_links")
    suspend fun allLinksIncludingDeleted(): List<TrackedLinkEntity>

    @Query("SELECT * FROM tracked_links WHERE status = 'active'")
    suspend fun activeLinks(): List<TrackedLinkEntity>

    @Query("SELECT * FROM tracked_links WHERE status = 'active'")
    fun observeLinks(): Flow<List<TrackedLinkEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLinks(items: List<TrackedLinkEntity>)

    /** Tous les choix, y compris supprimés (sync). */
    @Query("SELECT * FROM field_choices")
    suspend fun allChoices(): List<FieldChoiceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChoices(choices: List<FieldChoiceEntity>)

    // --- Valeurs de champs de construction ---

    /** Boîte noire sync : TOUTES les valeurs, y compris tombstones. */
    @Query("SELECT * FROM field_values")
    suspend fun allFieldValues(): List<FieldValueEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFieldValues(values: List<FieldValueEntity>)

    /**
     * A NULL status is excluded as well, for the same SQL reason as the 'found' filters.
     */
    @Query("SELECT * FROM field_values WHERE setNum = :setNum AND status != 'deleted'")
    fun observeFieldValues(setNum: String): Flow<List<FieldValueEntity>>

    @Query("SELECT * FROM field_values WHERE setNum = :setNum AND status != 'deleted'")
    suspend fun fieldValues(setNum: String): List<FieldValueEntity>

    /** Vue globale réactive. */
    @Query("SELECT * FROM field_values WHERE status != 'deleted' ORDER BY capturedAt DESC")
    fun observeFieldValues(): Flow<List<FieldValueEntity>>

    /** Suppression définitive d'une valeur. */
    @Query("DELETE FROM field_values WHERE setNum = :setNum AND field = :field AND source = :source")
    suspend fun deleteFieldValue(setNum: String, field: String, source: String)

    @Query("SELECT * FROM field_choices")
    fun observeChoices(): Flow<List<FieldChoiceEntity>>

    @Query("SELECT * FROM field_choices WHERE setNum = :setNum")
    suspend fun choices(setNum: String): List<FieldChoiceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChoice(choice: FieldChoiceEntity)

    @Query("SELECT * FROM series_variants WHERE seriesNum = :seriesNum")
    suspend fun variantsOf(seriesNum: String): List<SeriesVariantEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariants(items: List<SeriesVariantEntity>)

    /** Tous les groupes de variantes, y compris supprimés (sync). */
    @Query("SELECT * FROM series_variants")
    suspend fun allVariantsIncludingDeleted(): List<SeriesVariantEntity>

    @Query("SELECT * FROM series_variants")
    fun observeVariants(): Flow<List<SeriesVariantEntity>>

    /**
     * REPLACE rewrites the whole row, so kind, notFoundBy and the fetch timestamps take the values
     * of the given entity. upsertSets keeps the existing row instead.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSet(set: CatalogSetEntity)

    /** Ne réinsère pas un set déjà en cache (ne pas écraser son statut catalogue). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertSets(sets: List<CatalogSetEntity>)

    /** Horodate le dernier chargement catalogue d'un set. */
    @Query("UPDATE sets SET catalogFetchedAt = :time WHERE setNum = :setNum")
    suspend fun markCatalogFetched(setNum: String, time: Long)

    /** Horodate la dernière évaluation d'un set. */
    @Query("UPDATE sets SET priceFetchedAt = :time WHERE setNum = :setNum")
    suspend fun markPriceFetched(setNum: String, time: Long)

    /**
     * statusChangedAt is written even when kind is unchanged. An unknown setNum updates nothing
     * and inserts no row.
     */
    @Query("UPDATE sets SET kind = :kind, statusChangedAt = :time WHERE setNum = :setNum")
    suspend fun setKind(setNum: String, kind: String, time: Long)

    /**
     * The copy id is matched against itemId. Returns null when no row matches.
     */
    @Query("SELECT * FROM part_orders WHERE itemId = :copyId")
    suspend fun partOrder(copyId: String): PartOrderEntity?

    @Query("SELECT * FROM part_orders")
    fun observePartOrders(): Flow<List<PartOrderEntity>>

    /** Tous les rappels, y compris supprimés (sync). */
    @Query("SELECT * FROM part_orders")
    suspend fun allPartOrdersIncludingDeleted(): List<PartOrderEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPartOrders(orders: List<PartOrderEntity>)

    @Query("SELECT * FROM alerts ORDER BY at DESC")
    fun observeAlerts(): Flow<List<AlertEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlert(alert: AlertEntity)

    /**
     * Only unread rows are touched, so alerts that are already read are not rewritten.
     */
    @Query("UPDATE alerts SET read = 1 WHERE read = 0")
    suspend fun markAlertsRead()
}
