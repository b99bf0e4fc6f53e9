package ch.eldalia.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNNECESSARY_SAFE_CALL", "RemoveRedundantCallsOfConversionMethod"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfInventoryPartEntity: EntityInsertAdapter<InventoryPartEntity> = ch.eldalia.`data`.db.BrikoDao_Impl.`1`()

  private val __insertAdapterOfInventoryMinifigEntity: EntityInsertAdapter<InventoryMinifigEntity> = ch.eldalia.`data`.db.BrikoDao_Impl.`2`()

  private val __insertAdapterOfColorEntity: EntityInsertAdapter<ColorEntity> = ch.eldalia.`data`.db.BrikoDao_Impl.`3`()

  private val __insertAdapterOfPriceSnapshotEntity: EntityInsertAdapter<PriceSnapshotEntity> = ch.eldalia.`data`.db.BrikoDao_Impl.`4`()

  private val __insertAdapterOfAlertEntity: EntityInsertAdapter<AlertEntity> = ch.eldalia.`data`.db.BrikoDao_Impl.`5`()

  private val __insertAdapterOfRbSetSnapshotEntity: EntityInsertAdapter<RbSetSnapshotEntity> = ch.eldalia.`data`.db.BrikoDao_Impl.`6`()

  private val __insertAdapterOfRbPartSnapshotEntity: EntityInsertAdapter<RbPartSnapshotEntity> = ch.eldalia.`data`.db.BrikoDao_Impl.`7`()

  /**
   * The upsert adapters are built in the init block from two adapters each, while the plain insert
   * adapters above need only one and are created at declaration.
   */
  private val __upsertAdapterOfCatalogSetEntity: EntityUpsertAdapter<CatalogSetEntity>

  private val __upsertAdapterOfFieldValueEntity: EntityUpsertAdapter<FieldValueEntity>

  private val __upsertAdapterOfFieldChoiceEntity: EntityUpsertAdapter<FieldChoiceEntity>

  private val __upsertAdapterOfCopyEntity: EntityUpsertAdapter<CopyEntity>

  private val __upsertAdapterOfSeriesVariantEntity: EntityUpsertAdapter<SeriesVariantEntity>

  private val __upsertAdapterOfFigCodeEntity: EntityUpsertAdapter<FigCodeEntity>

  private val __upsertAdapterOfTrackedLinkEntity: EntityUpsertAdapter<TrackedLinkEntity>

  private val __upsertAdapterOfLooseFigEntity: EntityUpsertAdapter<LooseFigEntity>

  private val __upsertAdapterOfCopyPhotoEntity: EntityUpsertAdapter<CopyPhotoEntity>

  private val __upsertAdapterOfJournalEntity: EntityUpsertAdapter<JournalEntity>

  private val __upsertAdapterOfMissingPartEntity: EntityUpsertAdapter<MissingPartEntity>

  private val __upsertAdapterOfPartOrderEntity: EntityUpsertAdapter<PartOrderEntity>

  private val __upsertAdapterOfLoosePartEntity: EntityUpsertAdapter<LoosePartEntity>

  init {
    // Every query and adapter call uses this one database handle for its connection and
    // transaction, so it is assigned first.
    this.__db = __db
    // Each upsert adapter pairs an insert with an update: it tries the insert first, and if a row
    // with the same key already exists it updates that row instead. Callers can therefore pass new
    // and existing entities in the same list.
    this.__upsertAdapterOfCatalogSetEntity = EntityUpsertAdapter<CatalogSetEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`8`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`9`())
    this.__upsertAdapterOfFieldValueEntity = EntityUpsertAdapter<FieldValueEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`10`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`11`())
    this.__upsertAdapterOfFieldChoiceEntity = EntityUpsertAdapter<FieldChoiceEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`12`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`13`())
    this.__upsertAdapterOfCopyEntity = EntityUpsertAdapter<CopyEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`14`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`15`())
    this.__upsertAdapterOfSeriesVariantEntity =
        EntityUpsertAdapter<SeriesVariantEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`16`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`17`())
    this.__upsertAdapterOfFigCodeEntity = EntityUpsertAdapter<FigCodeEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`18`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`19`())
    this.__upsertAdapterOfTrackedLinkEntity =
        EntityUpsertAdapter<TrackedLinkEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`20`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`21`())
    this.__upsertAdapterOfLooseFigEntity = EntityUpsertAdapter<LooseFigEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`22`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`23`())
    this.__upsertAdapterOfCopyPhotoEntity = EntityUpsertAdapter<CopyPhotoEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`24`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`25`())
    this.__upsertAdapterOfJournalEntity = EntityUpsertAdapter<JournalEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`26`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`27`())
    this.__upsertAdapterOfMissingPartEntity = EntityUpsertAdapter<MissingPartEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`28`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`29`())
    this.__upsertAdapterOfPartOrderEntity = EntityUpsertAdapter<PartOrderEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`30`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`31`())
    this.__upsertAdapterOfLoosePartEntity = EntityUpsertAdapter<LoosePartEntity>(ch.eldalia.`data`.db.BrikoDao_Impl.`32`(),
        ch.eldalia.`data`.db.BrikoDao_Impl.`33`())
  }

  /**
   * The flags mark the call as a write and ask for a transaction, so all rows of a list are
   * committed together or, if one insert fails, none are.
   */
  public override suspend fun insertInventoryParts(parts: List<InventoryPartEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInventoryPartEntity.insert(_connection, parts)
  }

  public override suspend fun insertInventoryMinifigs(figs: List<InventoryMinifigEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInventoryMinifigEntity.insert(_connection, figs)
  }

  public override suspend fun insertColors(colors: List<ColorEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfColorEntity.insert(_connection, colors)
  }

  public override suspend fun insertSnapshots(items: List<PriceSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceSnapshotEntity.insert(_connection, items)
  }

  /**
   * A single alert also gets its own write transaction, like the list inserts above.
   */
  public override suspend fun insertAlert(alert: AlertEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlertEntity.insert(_connection, alert)
  }

  public override suspend fun insertRbSetSnapshot(items: List<RbSetSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRbSetSnapshotEntity.insert(_connection, items)
  }

  public override suspend fun insertRbPartSnapshot(items: List<RbPartSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRbPartSnapshotEntity.insert(_connection, items)
  }

  /**
   * Overridden only so the inherited body runs inside one transaction; the steps themselves come
   * from the interface.
   */
  public override suspend fun replaceInventory(
    setNum: String,
    parts: List<InventoryPartEntity>,
    figs: List<InventoryMinifigEntity>,
  ): Unit {
    // Runs the interface's default implementation inside a single transaction
    return performInTransactionSuspending(__db) {
      // Writes made inside the default body join this one transaction, so if any step throws, none
      // of its changes are kept and no half-replaced inventory is left behind.
      super@BrikoDao_Impl.replaceInventory(setNum, parts, figs)
    }
  }

  /**
   * The single and the list variants share one adapter, so both resolve key conflicts the same
   * way.
   */
  public override suspend fun upsertSet(set: CatalogSetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCatalogSetEntity.upsert(_connection, set)
  }

  public override suspend fun upsertSets(sets: List<CatalogSetEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCatalogSetEntity.upsert(_connection, sets)
  }

  public override suspend fun upsertFieldValues(values: List<FieldValueEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFieldValueEntity.upsert(_connection, values)
  }

  public override suspend fun upsertChoice(choice: FieldChoiceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFieldChoiceEntity.upsert(_connection, choice)
  }

  public override suspend fun upsertChoices(choices: List<FieldChoiceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFieldChoiceEntity.upsert(_connection, choices)
  }

  public override suspend fun upsertCopy(copy: CopyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCopyEntity.upsert(_connection, copy)
  }

  public override suspend fun upsertCopies(copies: List<CopyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCopyEntity.upsert(_connection, copies)
  }

  public override suspend fun upsertVariants(items: List<SeriesVariantEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSeriesVariantEntity.upsert(_connection, items)
  }

  public override suspend fun upsertFigCodes(items: List<FigCodeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFigCodeEntity.upsert(_connection, items)
  }

  public override suspend fun upsertLinks(items: List<TrackedLinkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTrackedLinkEntity.upsert(_connection, items)
  }

  public override suspend fun upsertLooseFigs(items: List<LooseFigEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLooseFigEntity.upsert(_connection, items)
  }

  public override suspend fun upsertPhotos(items: List<CopyPhotoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCopyPhotoEntity.upsert(_connection, items)
  }

  public companion object {
    /**
     * No type converters are needed by this DAO, so the database does not have to supply any
     * before handing it out.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
