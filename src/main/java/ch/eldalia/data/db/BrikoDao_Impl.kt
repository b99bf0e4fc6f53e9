/*
 * Implements the BrikoDao contract on a Room database and turns each call into SQL on a connection
 * that Room provides. Writes use adapters built once per instance. Insert adapters issue INSERT OR
 * REPLACE. Upsert adapters pair a plain INSERT with an UPDATE keyed on the row identifier, and run
 * the update when the insert hits a key conflict. Suspend reads run read-only without a
 * transaction, writes run inside one, and Flow reads re-run whenever Room reports a change to the
 * table they watch. Each read prepares a statement, finds columns by name, maps rows into entities
 * and closes the statement in finally.
 */
package ch.eldalia.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppressed warnings are the naming and redundancy checks that this style of code trips
 * everywhere. They cover locals with leading underscores such as _tmp and _stmt, conversion and
 * safe calls the checker considers unnecessary, and casts or projections it flags as redundant.
 * Removing the annotation would only add warnings; it changes no runtime behaviour.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNNECESSARY_SAFE_CALL", "RemoveRedundantCallsOfConversionMethod"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  /**
   * Single database handle behind every member of the class. Suspend reads and writes borrow a
   * connection from it through performSuspending. The Flow readers register with it through
   * createFlow, so a write to a watched table on this database re-runs their queries. It is a val
   * assigned once in init from the constructor argument of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for inventory_part rows and the only path insertInventoryParts writes through.
   * It is built from a named adapter class instead of an inline object. Like every adapter here,
   * it is created once with the DAO and reused for each call.
   */
  private val __insertAdapterOfInventoryPartEntity: EntityInsertAdapter<InventoryPartEntity> = InventoryPartInsertAdapter()

  /**
   * Inline adapter for inventory_minifig rows. Its SQL is INSERT OR REPLACE, so when a written row
   * collides with an existing one on a unique key, the old row is removed and the new one stored
   * instead of the insert failing. insertInventoryMinifigs hands it a whole list, and bind runs
   * once per entity before each execution of the statement.
   */
  private val __insertAdapterOfInventoryMinifigEntity: EntityInsertAdapter<InventoryMinifigEntity> = object : EntityInsertAdapter<InventoryMinifigEntity>() {
    // The column list here fixes the parameter numbers that bind uses: setNum is 1, figNum 2, name
    // 3, quantity 4 and imgUrl 5. Adding or reordering a column means renumbering bind to match,
    // or values would land in the wrong columns.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `inventory_minifig` (`setNum`,`figNum`,`name`,`quantity`,`imgUrl`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: InventoryMinifigEntity) {
      statement.bindText(1, entity.setNum)
      statement.bindText(2, entity.figNum)
      statement.bindText(3, entity.name)
      // Integer fields are widened to Long because statement parameters take 64-bit integers. A
      // quantity of 3 is bound as 3L. The minifig readers later take it back with getLong followed
      // by toInt, so any Int value round-trips unchanged.
      statement.bindLong(4, entity.quantity.toLong())
      val _tmpImgUrl: String? = entity.imgUrl
      // A null image URL is bound with bindNull rather than as text. observeMinifigs and
      // minifigsOf test isNull on this column before reading, so the value comes back as null and
      // a figure without an image stays distinct from one that has a URL.
      if (_tmpImgUrl == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpImgUrl)
      }
    }
  }

  /**
   * Inline adapter for rb_color rows, used by insertColors. Because the statement is INSERT OR
   * REPLACE, writing a colour list whose rows collide on a key overwrites those rows instead of
   * throwing. The same list can therefore be written again without clearing the table first, and
   * rows absent from the new list are left untouched.
   */
  private val __insertAdapterOfColorEntity: EntityInsertAdapter<ColorEntity> = object : EntityInsertAdapter<ColorEntity>() {
    // Five columns in bind order: id, name, rgb, isTrans, blId. The readers colors and
    // observeColors find these columns by name, so only the names must stay in step with them. The
    // order only has to match the parameter numbers in bind.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rb_color` (`id`,`name`,`rgb`,`isTrans`,`blId`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ColorEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.rgb)
      // Booleans are stored as integers: true becomes 1 and false 0. On the way back the colour
      // readers compare the stored value with 0, so anything nonzero reads as true; a row holding
      // 2 would also come back as true.
      val _tmp: Int = if (entity.isTrans) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      val _tmpBlId: Int? = entity.blId
      // blId is optional. A null is bound as SQL NULL, and the colour readers test isNull before
      // calling getLong, so it comes back as null. Without that test a NULL column would read as
      // the number 0 and look like a real id.
      if (_tmpBlId == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpBlId.toLong())
      }
    }
  }

  /**
   * Inline adapter for price_snapshot rows, used by insertSnapshots. New snapshots and rewrites of
   * existing ones both go through this single adapter. The id column decides which, through the
   * nullif wrapper in the SQL and the OR REPLACE conflict clause.
   */
  private val __insertAdapterOfPriceSnapshotEntity: EntityInsertAdapter<PriceSnapshotEntity> = object : EntityInsertAdapter<PriceSnapshotEntity>() {
    // nullif(?, 0) turns a bound id of 0 into NULL, so a snapshot built with id 0 gets its key
    // assigned by the table. Any other id is stored as given and, through OR REPLACE, takes the
    // place of the row already holding that id. Example: id 0 adds a new row; id 42 rewrites row
    // 42 with the new values.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `price_snapshot` (`id`,`setNum`,`kind`,`source`,`amount`,`currency`,`date`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PriceSnapshotEntity) {
      // The raw id is bound even when it is 0. The switch to NULL happens inside the SQL, so bind
      // needs no branch to tell new snapshots from existing ones.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.setNum)
      statement.bindText(3, entity.kind)
      statement.bindText(4, entity.source)
      // amount is stored as a double. snapshotsOf, observePriceHistory and allPriceSnapshots only
      // return rows with amount > 0, so a snapshot written with 0 or a negative amount stays in
      // the table but is invisible to them. lastSnapshot has no amount filter and can return such
      // a row.
      statement.bindDouble(5, entity.amount)
      statement.bindText(6, entity.currency)
      // date is stored as a long and is the sort key for the readers. snapshotsOf and
      // observePriceHistory order by it ascending, and lastSnapshot returns the row with the
      // largest value, so all snapshots must use the same time unit for those orders to be
      // meaningful.
      statement.bindLong(7, entity.date)
    }
  }

  /**
   * Inline adapter for alert rows, used by insertAlert, which writes one entity at a time. Like
   * the price snapshot adapter it wraps id in nullif, so an alert built with id 0 receives its key
   * from the table instead of being stored under 0.
   */
  private val __insertAdapterOfAlertEntity: EntityInsertAdapter<AlertEntity> = object : EntityInsertAdapter<AlertEntity>() {
    // Six columns in bind order: id, setNum, type, message, createdAt, read. observeAlerts orders
    // rows by createdAt descending, so the value bound at index 5 decides where the new alert
    // appears in that list.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `alert` (`id`,`setNum`,`type`,`message`,`createdAt`,`read`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AlertEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.setNum)
      statement.bindText(3, entity.type)
      statement.bindText(4, entity.message)
      statement.bindLong(5, entity.createdAt)
      // The read flag is written as 1 or 0. markAlertsRead later sets it to 1 on every row at
      // once, and observeAlertsResult turns any nonzero value back into true, so an alert inserted
      // with read true never shows as unread.
      val _tmp: Int = if (entity.read) 1 else 0
      statement.bindLong(6, _tmp.toLong())
    }
  }

  /**
   * Inline adapter for rb_set_snapshot, a two-column table. insertRbSetSnapshot writes it,
   * clearRbSetSnapshot empties it and rbSetSnapshot reads it whole. With INSERT OR REPLACE, a
   * second entry that collides on a key overwrites the first rather than adding to its quantity.
   */
  private val __insertAdapterOfRbSetSnapshotEntity: EntityInsertAdapter<RbSetSnapshotEntity> = object : EntityInsertAdapter<RbSetSnapshotEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rb_set_snapshot` (`setNum`,`quantity`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RbSetSnapshotEntity) {
      statement.bindText(1, entity.setNum)
      // quantity is widened to Long for binding. rbSetSnapshot reads it back with getLong and
      // toInt, which keeps only the low 32 bits. A value written here always fits because it
      // started as an Int.
      statement.bindLong(2, entity.quantity.toLong())
    }
  }

  /**
   * Inline adapter for rb_part_snapshot with three columns: partNum, colorId and quantity. It
   * mirrors the set snapshot adapter and pairs with clearRbPartSnapshot and rbPartSnapshot.
   * colorId and quantity are both widened to Long before binding.
   */
  private val __insertAdapterOfRbPartSnapshotEntity: EntityInsertAdapter<RbPartSnapshotEntity> = object : EntityInsertAdapter<RbPartSnapshotEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rb_part_snapshot` (`partNum`,`colorId`,`quantity`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RbPartSnapshotEntity) {
      statement.bindText(1, entity.partNum)
      statement.bindLong(2, entity.colorId.toLong())
      statement.bindLong(3, entity.quantity.toLong())
    }
  }

  /**
   * The upsert adapters are declared without initialisers and assigned in the init block. Kotlin
   * requires each of these vals to be set exactly once before construction finishes, and init
   * assigns all thirteen. A new upsert field therefore needs a matching assignment there, or the
   * class will not compile.
   */
  private val __upsertAdapterOfCatalogSetEntity: EntityUpsertAdapter<CatalogSetEntity>

  private val __upsertAdapterOfFieldValueEntity: EntityUpsertAdapter<FieldValueEntity>

  private val __upsertAdapterOfFieldChoiceEntity: EntityUpsertAdapter<FieldChoiceEntity>

  /**
   * Upsert adapter for copy rows, shared by upsertCopy and upsertCopies. The single and list forms
   * go through the same pair of statements, so both insert a new copy and update an existing one
   * in the same way.
   */
  private val __upsertAdapterOfCopyEntity: EntityUpsertAdapter<CopyEntity>

  private val __upsertAdapterOfSeriesVariantEntity: EntityUpsertAdapter<SeriesVariantEntity>

  private val __upsertAdapterOfFigCodeEntity: EntityUpsertAdapter<FigCodeEntity>

  private val __upsertAdapterOfTrackedLinkEntity: EntityUpsertAdapter<TrackedLinkEntity>

  private val __upsertAdapterOfLooseFigEntity: EntityUpsertAdapter<LooseFigEntity>

  private val __upsertAdapterOfCopyPhotoEntity: EntityUpsertAdapter<CopyPhotoEntity>

  /**
   * Upsert adapter for journal rows. An entry whose id already exists is updated in place rather
   * than duplicated or deleted and re-added.
   */
  private val __upsertAdapterOfJournalEntity: EntityUpsertAdapter<JournalEntity>

  private val __upsertAdapterOfMissingPartEntity: EntityUpsertAdapter<MissingPartEntity>

  private val __upsertAdapterOfPartOrderEntity: EntityUpsertAdapter<PartOrderEntity>

  private val __upsertAdapterOfLoosePartEntity: EntityUpsertAdapter<LoosePartEntity>

  /**
   * Every upsert adapter built here pairs a plain INSERT, which fails with a unique constraint
   * error when the key exists, with an UPDATE whose WHERE clause names that key. Room's upsert
   * runs the insert first and falls back to the update only on such a conflict; other errors
   * propagate. An existing row is thus changed in place, not deleted and re-inserted as INSERT OR
   * REPLACE would do.
   */
  init {
    // The database is stored first, but none of the adapters built below read it. Each one
    // receives a connection as an argument whenever performSuspending runs a write.
    this.__db = __db
    // catalog_set upsert. The insert half adds a set whose setNum is new; the update half rewrites
    // all seven columns of the row whose setNum matches.
    this.__upsertAdapterOfCatalogSetEntity =
        EntityUpsertAdapter<CatalogSetEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<CatalogSetEntity>() {
              // Plain INSERT without a conflict clause: a setNum already present raises a
              // constraint error, and that error is what makes the upsert switch to the UPDATE
              // below. Adding OR REPLACE here would bypass the update path entirely.
              protected override fun createQuery(): String = "INSERT INTO `catalog_set` (`setNum`,`kind`,`bricksetId`,`lastCatalogFetch`,`lastPriceFetch`,`updatedAt`,`notFoundBy`) VALUES (?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: CatalogSetEntity) {
                statement.bindText(1, entity.setNum)
                statement.bindText(2, entity.kind)
                // bricksetId may be null. It is stored as NULL, and the set readers turn NULL back
                // into null before they would call getLong.
                val _tmpBricksetId: Int? = entity.bricksetId
                if (_tmpBricksetId == null) {
                  statement.bindNull(3)
                } else {
                  statement.bindLong(3, _tmpBricksetId.toLong())
                }
                // The three timestamps are bound as longs. markCatalogFetched, markPriceFetched
                // and setKind later change lastCatalogFetch, lastPriceFetch and updatedAt with
                // their own UPDATE statements, outside this adapter. An upsert carrying older
                // values would therefore overwrite what they wrote.
                statement.bindLong(4, entity.lastCatalogFetch)
                statement.bindLong(5, entity.lastPriceFetch)
                statement.bindLong(6, entity.updatedAt)
                statement.bindText(7, entity.notFoundBy)
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<CatalogSetEntity>() {
              // The UPDATE writes every column, setNum included, and matches on setNum. Because
              // setNum is bound to both places with the same value, an upsert never moves a set to
              // a different key; it only replaces the other six values.
              protected override fun createQuery(): String = "UPDATE `catalog_set` SET `setNum` = ?,`kind` = ?,`bricksetId` = ?,`lastCatalogFetch` = ?,`lastPriceFetch` = ?,`updatedAt` = ?,`notFoundBy` = ? WHERE `setNum` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: CatalogSetEntity) {
                statement.bindText(1, entity.setNum)
                statement.bindText(2, entity.kind)
                val _tmpBricksetId: Int? = entity.bricksetId
                if (_tmpBricksetId == null) {
                  statement.bindNull(3)
                } else {
                  statement.bindLong(3, _tmpBricksetId.toLong())
                }
                statement.bindLong(4, entity.lastCatalogFetch)
                statement.bindLong(5, entity.lastPriceFetch)
                statement.bindLong(6, entity.updatedAt)
                statement.bindText(7, entity.notFoundBy)
                // Index 8 feeds the WHERE clause. Upserting set S1 when a row for S1 exists runs
                // the insert, hits the conflict, then runs UPDATE ... WHERE setNum = 'S1'. That
                // leaves exactly one row for S1, holding the new values.
                statement.bindText(8, entity.setNum)
              }
            },
        )
    // Field values, field choices, copies, series variants and fig codes take their insert and
    // update halves from named adapter classes rather than inline objects. Each pair is combined
    // positionally, insert first and update second, into the same insert-then-update-on-conflict
    // upsert used for the inline pairs below.
    this.__upsertAdapterOfFieldValueEntity = EntityUpsertAdapter<FieldValueEntity>(FieldValueInsertAdapter(), FieldValueUpdateAdapter())
    this.__upsertAdapterOfFieldChoiceEntity = EntityUpsertAdapter<FieldChoiceEntity>(FieldChoiceInsertAdapter(), FieldChoiceUpdateAdapter())
    this.__upsertAdapterOfCopyEntity = EntityUpsertAdapter<CopyEntity>(CopyInsertAdapter(), CopyUpdateAdapter())
    this.__upsertAdapterOfSeriesVariantEntity = EntityUpsertAdapter<SeriesVariantEntity>(SeriesVariantInsertAdapter(), SeriesVariantUpdateAdapter())
    this.__upsertAdapterOfFigCodeEntity = EntityUpsertAdapter<FigCodeEntity>(FigCodeInsertAdapter(), FigCodeUpdateAdapter())
    // tracked_link upsert keyed on the text id: a new id is inserted, and an existing one is
    // updated in place.
    this.__upsertAdapterOfTrackedLinkEntity =
        EntityUpsertAdapter<TrackedLinkEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<TrackedLinkEntity>() {
              // Twelve columns. The UPDATE below lists the same twelve in the same order and adds
              // a thirteenth parameter carrying the id for its WHERE clause, so the two bind
              // methods share indexes 1 to 12.
              protected override fun createQuery(): String = "INSERT INTO `tracked_link` (`id`,`setNum`,`url`,`shop`,`price`,`currency`,`inStock`,`lastCheck`,`lastError`,`auto`,`updatedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: TrackedLinkEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.setNum)
                statement.bindText(3, entity.url)
                statement.bindText(4, entity.shop)
                // price is optional. A null is stored as NULL and the link readers map NULL back
                // to null, so a link with no known price stays distinct from one priced at 0.0.
                val _tmpPrice: Double? = entity.price
                if (_tmpPrice == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindDouble(5, _tmpPrice)
                }
                statement.bindText(6, entity.currency)
                // inStock is a nullable Boolean stored in three states: true as 1, false as 0 and
                // null as NULL. The readers reverse this exactly, so an unknown stock state stays
                // null rather than turning into false.
                val _tmp: Int? = entity.inStock?.let { if (it) 1 else 0 }
                if (_tmp == null) {
                  statement.bindNull(7)
                } else {
                  statement.bindLong(7, _tmp.toLong())
                }
                statement.bindLong(8, entity.lastCheck)
                // lastError is bound as non-null text, so every link row carries a string in this
                // column. The readers take it back with getText and no null check.
                statement.bindText(9, entity.lastError)
                val _tmp_1: Int = if (entity.auto) 1 else 0
                statement.bindLong(10, _tmp_1.toLong())
                statement.bindLong(11, entity.updatedAt)
                // deleted is a soft-delete flag. A link upserted with deleted true stays in the
                // table and is skipped by observeLinks and activeLinks. allLinksIncludingDeleted
                // still returns it.
                val _tmp_2: Int = if (entity.deleted) 1 else 0
                statement.bindLong(12, _tmp_2.toLong())
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<TrackedLinkEntity>() {
              // Rewrites all twelve columns of the row whose id matches. The id column is set to
              // its own value, so the key never changes.
              protected override fun createQuery(): String = "UPDATE `tracked_link` SET `id` = ?,`setNum` = ?,`url` = ?,`shop` = ?,`price` = ?,`currency` = ?,`inStock` = ?,`lastCheck` = ?,`lastError` = ?,`auto` = ?,`updatedAt` = ?,`deleted` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: TrackedLinkEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.setNum)
                statement.bindText(3, entity.url)
                statement.bindText(4, entity.shop)
                val _tmpPrice: Double? = entity.price
                if (_tmpPrice == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindDouble(5, _tmpPrice)
                }
                statement.bindText(6, entity.currency)
                val _tmp: Int? = entity.inStock?.let { if (it) 1 else 0 }
                if (_tmp == null) {
                  statement.bindNull(7)
                } else {
                  statement.bindLong(7, _tmp.toLong())
                }
                statement.bindLong(8, entity.lastCheck)
                statement.bindText(9, entity.lastError)
                val _tmp_1: Int = if (entity.auto) 1 else 0
                statement.bindLong(10, _tmp_1.toLong())
                statement.bindLong(11, entity.updatedAt)
                val _tmp_2: Int = if (entity.deleted) 1 else 0
                statement.bindLong(12, _tmp_2.toLong())
                // Index 13 binds the id again for the WHERE clause, the same value bound at index
                // 1.
                statement.bindText(13, entity.id)
              }
            },
        )
    // loose_fig upsert keyed on id, following the same insert-then-update-on-conflict pattern.
    this.__upsertAdapterOfLooseFigEntity =
        EntityUpsertAdapter<LooseFigEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<LooseFigEntity>() {
              // Nine columns in bind order, from id to deleted. observeLooseFigs later sorts these
              // rows by name.
              protected override fun createQuery(): String = "INSERT INTO `loose_fig` (`id`,`figId`,`name`,`imgUrl`,`quantity`,`note`,`createdAt`,`updatedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: LooseFigEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.figId)
                statement.bindText(3, entity.name)
                // imgUrl is optional. A NULL in the table comes back as a null String in
                // observeLooseFigs and allLooseFigsIncludingDeleted.
                val _tmpImgUrl: String? = entity.imgUrl
                if (_tmpImgUrl == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, _tmpImgUrl)
                }
                statement.bindLong(5, entity.quantity.toLong())
                statement.bindText(6, entity.note)
                statement.bindLong(7, entity.createdAt)
                statement.bindLong(8, entity.updatedAt)
                // deleted true hides the figure from observeLooseFigs, while
                // allLooseFigsIncludingDeleted still returns it with the flag set.
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(9, _tmp.toLong())
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<LooseFigEntity>() {
              // Updates all nine columns of the row with the matching id, createdAt included. An
              // upsert of an existing figure must therefore carry its original creation time, or
              // that time is replaced.
              protected override fun createQuery(): String = "UPDATE `loose_fig` SET `id` = ?,`figId` = ?,`name` = ?,`imgUrl` = ?,`quantity` = ?,`note` = ?,`createdAt` = ?,`updatedAt` = ?,`deleted` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: LooseFigEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.figId)
                statement.bindText(3, entity.name)
                val _tmpImgUrl: String? = entity.imgUrl
                if (_tmpImgUrl == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, _tmpImgUrl)
                }
                statement.bindLong(5, entity.quantity.toLong())
                statement.bindText(6, entity.note)
                statement.bindLong(7, entity.createdAt)
                statement.bindLong(8, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(9, _tmp.toLong())
                // Index 10 repeats the id for the WHERE clause.
                statement.bindText(10, entity.id)
              }
            },
        )
    // copy_photo upsert keyed on the photo id.
    this.__upsertAdapterOfCopyPhotoEntity =
        EntityUpsertAdapter<CopyPhotoEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<CopyPhotoEntity>() {
              // Seven columns, with cover last after deleted. The UPDATE below keeps the same
              // first seven indexes.
              protected override fun createQuery(): String = "INSERT INTO `copy_photo` (`id`,`copyId`,`setNum`,`createdAt`,`updatedAt`,`deleted`,`cover`) VALUES (?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: CopyPhotoEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.copyId)
                statement.bindText(3, entity.setNum)
                statement.bindLong(4, entity.createdAt)
                statement.bindLong(5, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(6, _tmp.toLong())
                // cover is stored as 1 or 0, and each photo's flag is written independently of the
                // other photos of the same copy.
                val _tmp_1: Int = if (entity.cover) 1 else 0
                statement.bindLong(7, _tmp_1.toLong())
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<CopyPhotoEntity>() {
              // Updates all seven columns of the photo whose id matches. copyId and setNum are
              // rewritten too, since only id locates the row.
              protected override fun createQuery(): String = "UPDATE `copy_photo` SET `id` = ?,`copyId` = ?,`setNum` = ?,`createdAt` = ?,`updatedAt` = ?,`deleted` = ?,`cover` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: CopyPhotoEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.copyId)
                statement.bindText(3, entity.setNum)
                statement.bindLong(4, entity.createdAt)
                statement.bindLong(5, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(6, _tmp.toLong())
                val _tmp_1: Int = if (entity.cover) 1 else 0
                statement.bindLong(7, _tmp_1.toLong())
                // Index 8 binds the id used by WHERE.
                statement.bindText(8, entity.id)
              }
            },
        )
    // journal upsert keyed on the text id. upsertJournal writes lists of entries through it in one
    // transaction.
    this.__upsertAdapterOfJournalEntity =
        EntityUpsertAdapter<JournalEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<JournalEntity>() {
              // Nine columns. at is the time value that observeJournal, observeJournalForSet and
              // lastJournalForCopy sort on, and that both prune methods compare against.
              protected override fun createQuery(): String = "INSERT INTO `journal` (`id`,`at`,`device`,`type`,`setNum`,`copyId`,`text`,`snapshot`,`restoredAt`) VALUES (?,?,?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: JournalEntity) {
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.at)
                statement.bindText(3, entity.device)
                statement.bindText(4, entity.type)
                statement.bindText(5, entity.setNum)
                statement.bindText(6, entity.copyId)
                statement.bindText(7, entity.text)
                statement.bindText(8, entity.snapshot)
                // restoredAt is the only optional journal column. A null is stored as NULL, and
                // every journal reader maps it back to null after an isNull check.
                val _tmpRestoredAt: Long? = entity.restoredAt
                if (_tmpRestoredAt == null) {
                  statement.bindNull(9)
                } else {
                  statement.bindLong(9, _tmpRestoredAt)
                }
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<JournalEntity>() {
              // Rewrites all nine columns of the entry whose id matches, at included, so an update
              // can change where the entry falls in the lists ordered by at.
              protected override fun createQuery(): String = "UPDATE `journal` SET `id` = ?,`at` = ?,`device` = ?,`type` = ?,`setNum` = ?,`copyId` = ?,`text` = ?,`snapshot` = ?,`restoredAt` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: JournalEntity) {
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.at)
                statement.bindText(3, entity.device)
                statement.bindText(4, entity.type)
                statement.bindText(5, entity.setNum)
                statement.bindText(6, entity.copyId)
                statement.bindText(7, entity.text)
                statement.bindText(8, entity.snapshot)
                val _tmpRestoredAt: Long? = entity.restoredAt
                if (_tmpRestoredAt == null) {
                  statement.bindNull(9)
                } else {
                  statement.bindLong(9, _tmpRestoredAt)
                }
                // Index 10 carries the id for WHERE.
                statement.bindText(10, entity.id)
              }
            },
        )
    // missing_part upsert keyed on id, shared by upsertMissing and upsertMissingList.
    this.__upsertAdapterOfMissingPartEntity =
        EntityUpsertAdapter<MissingPartEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<MissingPartEntity>() {
              // Twelve columns from id to deleted. blPartId, blColorId and imgUrl are the nullable
              // ones; the rest are always bound with a value.
              protected override fun createQuery(): String = "INSERT INTO `missing_part` (`id`,`copyId`,`partNum`,`colorId`,`quantity`,`blPartId`,`blColorId`,`partName`,`colorName`,`imgUrl`,`updatedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: MissingPartEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.copyId)
                statement.bindText(3, entity.partNum)
                statement.bindLong(4, entity.colorId.toLong())
                statement.bindLong(5, entity.quantity.toLong())
                // Each optional field gets its own null test. A null is bound with bindNull;
                // anything else is bound with the call for its type, text for blPartId and a
                // widened long for blColorId.
                val _tmpBlPartId: String? = entity.blPartId
                if (_tmpBlPartId == null) {
                  statement.bindNull(6)
                } else {
                  statement.bindText(6, _tmpBlPartId)
                }
                val _tmpBlColorId: Int? = entity.blColorId
                if (_tmpBlColorId == null) {
                  statement.bindNull(7)
                } else {
                  statement.bindLong(7, _tmpBlColorId.toLong())
                }
                // partName and colorName are stored in each row as non-null text next to the
                // partNum and colorId they accompany. They are read back with getText without a
                // null check.
                statement.bindText(8, entity.partName)
                statement.bindText(9, entity.colorName)
                val _tmpImgUrl: String? = entity.imgUrl
                if (_tmpImgUrl == null) {
                  statement.bindNull(10)
                } else {
                  statement.bindText(10, _tmpImgUrl)
                }
                statement.bindLong(11, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(12, _tmp.toLong())
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<MissingPartEntity>() {
              // Updates all twelve columns of the row whose id matches. copyId is among them, so
              // an upsert can move a missing part to another copy while keeping its id.
              protected override fun createQuery(): String = "UPDATE `missing_part` SET `id` = ?,`copyId` = ?,`partNum` = ?,`colorId` = ?,`quantity` = ?,`blPartId` = ?,`blColorId` = ?,`partName` = ?,`colorName` = ?,`imgUrl` = ?,`updatedAt` = ?,`deleted` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: MissingPartEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.copyId)
                statement.bindText(3, entity.partNum)
                statement.bindLong(4, entity.colorId.toLong())
                statement.bindLong(5, entity.quantity.toLong())
                val _tmpBlPartId: String? = entity.blPartId
                if (_tmpBlPartId == null) {
                  statement.bindNull(6)
                } else {
                  statement.bindText(6, _tmpBlPartId)
                }
                val _tmpBlColorId: Int? = entity.blColorId
                if (_tmpBlColorId == null) {
                  statement.bindNull(7)
                } else {
                  statement.bindLong(7, _tmpBlColorId.toLong())
                }
                statement.bindText(8, entity.partName)
                statement.bindText(9, entity.colorName)
                val _tmpImgUrl: String? = entity.imgUrl
                if (_tmpImgUrl == null) {
                  statement.bindNull(10)
                } else {
                  statement.bindText(10, _tmpImgUrl)
                }
                statement.bindLong(11, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(12, _tmp.toLong())
                // Index 13 repeats the id for WHERE.
                statement.bindText(13, entity.id)
              }
            },
        )
    // part_order upsert keyed on copyId rather than on a separate id column. The UPDATE matches
    // WHERE copyId = ?, and partOrder reads back only the first row for a copy.
    this.__upsertAdapterOfPartOrderEntity =
        EntityUpsertAdapter<PartOrderEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<PartOrderEntity>() {
              // Ten columns. items and received are stored and read back as plain text; this class
              // never parses their contents.
              protected override fun createQuery(): String = "INSERT INTO `part_order` (`copyId`,`status`,`listName`,`wantedListId`,`orderRef`,`items`,`received`,`statusAt`,`updatedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: PartOrderEntity) {
                statement.bindText(1, entity.copyId)
                statement.bindText(2, entity.status)
                statement.bindText(3, entity.listName)
                statement.bindText(4, entity.wantedListId)
                statement.bindText(5, entity.orderRef)
                statement.bindText(6, entity.items)
                statement.bindText(7, entity.received)
                // statusAt and updatedAt are separate timestamps, written exactly as the entity
                // holds them; the adapter sets neither itself.
                statement.bindLong(8, entity.statusAt)
                statement.bindLong(9, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(10, _tmp.toLong())
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<PartOrderEntity>() {
              // The update writes copyId to its own value and matches on it. Upserting an order
              // for a copy that already has one therefore replaces its status, list name,
              // references and flags in place.
              protected override fun createQuery(): String = "UPDATE `part_order` SET `copyId` = ?,`status` = ?,`listName` = ?,`wantedListId` = ?,`orderRef` = ?,`items` = ?,`received` = ?,`statusAt` = ?,`updatedAt` = ?,`deleted` = ? WHERE `copyId` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: PartOrderEntity) {
                statement.bindText(1, entity.copyId)
                statement.bindText(2, entity.status)
                statement.bindText(3, entity.listName)
                statement.bindText(4, entity.wantedListId)
                statement.bindText(5, entity.orderRef)
                statement.bindText(6, entity.items)
                statement.bindText(7, entity.received)
                statement.bindLong(8, entity.statusAt)
                statement.bindLong(9, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(10, _tmp.toLong())
                // Index 11 binds copyId for the WHERE clause.
                statement.bindText(11, entity.copyId)
              }
            },
        )
    // loose_part upsert keyed on id, shared by upsertLoose and upsertLooseList.
    this.__upsertAdapterOfLoosePartEntity =
        EntityUpsertAdapter<LoosePartEntity>(
            entityInsertAdapter = object : EntityInsertAdapter<LoosePartEntity>() {
              // Twelve columns with tags last. In the UPDATE below tags keeps index 12, and the id
              // for WHERE moves to 13.
              protected override fun createQuery(): String = "INSERT INTO `loose_part` (`id`,`partNum`,`colorId`,`quantity`,`blPartId`,`blColorId`,`partName`,`colorName`,`imgUrl`,`updatedAt`,`deleted`,`tags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: LoosePartEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.partNum)
                statement.bindLong(3, entity.colorId.toLong())
                statement.bindLong(4, entity.quantity.toLong())
                val _tmpBlPartId: String? = entity.blPartId
                if (_tmpBlPartId == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindText(5, _tmpBlPartId)
                }
                val _tmpBlColorId: Int? = entity.blColorId
                if (_tmpBlColorId == null) {
                  statement.bindNull(6)
                } else {
                  statement.bindLong(6, _tmpBlColorId.toLong())
                }
                statement.bindText(7, entity.partName)
                statement.bindText(8, entity.colorName)
                val _tmpImgUrl: String? = entity.imgUrl
                if (_tmpImgUrl == null) {
                  statement.bindNull(9)
                } else {
                  statement.bindText(9, _tmpImgUrl)
                }
                statement.bindLong(10, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(11, _tmp.toLong())
                // tags is non-null text; any structure inside it is not interpreted by this class.
                statement.bindText(12, entity.tags)
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<LoosePartEntity>() {
              // Rewrites all twelve columns of the loose part whose id matches.
              protected override fun createQuery(): String = "UPDATE `loose_part` SET `id` = ?,`partNum` = ?,`colorId` = ?,`quantity` = ?,`blPartId` = ?,`blColorId` = ?,`partName` = ?,`colorName` = ?,`imgUrl` = ?,`updatedAt` = ?,`deleted` = ?,`tags` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: LoosePartEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.partNum)
                statement.bindLong(3, entity.colorId.toLong())
                statement.bindLong(4, entity.quantity.toLong())
                val _tmpBlPartId: String? = entity.blPartId
                if (_tmpBlPartId == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindText(5, _tmpBlPartId)
                }
                val _tmpBlColorId: Int? = entity.blColorId
                if (_tmpBlColorId == null) {
                  statement.bindNull(6)
                } else {
                  statement.bindLong(6, _tmpBlColorId.toLong())
                }
                statement.bindText(7, entity.partName)
                statement.bindText(8, entity.colorName)
                val _tmpImgUrl: String? = entity.imgUrl
                if (_tmpImgUrl == null) {
                  statement.bindNull(9)
                } else {
                  statement.bindText(9, _tmpImgUrl)
                }
                statement.bindLong(10, entity.updatedAt)
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(11, _tmp.toLong())
                statement.bindText(12, entity.tags)
                // Index 13 binds the id used by WHERE.
                statement.bindText(13, entity.id)
              }
            },
        )
  }

  /**
   * performSuspending with false and true runs the block on a writable connection inside a
   * transaction. The whole parts list is therefore written together or, if any row fails, not at
   * all.
   */
  public override suspend fun insertInventoryParts(parts: List<InventoryPartEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInventoryPartEntity.insert(_connection, parts)
  }

  /**
   * Same transactional batch write for minifigs. An empty list still opens and commits a
   * transaction but writes nothing.
   */
  public override suspend fun insertInventoryMinifigs(figs: List<InventoryMinifigEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInventoryMinifigEntity.insert(_connection, figs)
  }

  /**
   * Writes the colour list in one transaction. Rows that collide on a key are replaced because of
   * INSERT OR REPLACE.
   */
  public override suspend fun insertColors(colors: List<ColorEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfColorEntity.insert(_connection, colors)
  }

  /**
   * Writes price snapshots in one transaction. Each one with id 0 becomes a new row, and each with
   * another id replaces the row holding that id.
   */
  public override suspend fun insertSnapshots(items: List<PriceSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceSnapshotEntity.insert(_connection, items)
  }

  /**
   * Single-entity insert: the adapter binds and executes once, still inside its own write
   * transaction.
   */
  public override suspend fun insertAlert(alert: AlertEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlertEntity.insert(_connection, alert)
  }

  /**
   * Writes set snapshot rows in one transaction without clearing the table first.
   * clearRbSetSnapshot does that separately, so calling this alone only adds rows or replaces
   * colliding ones.
   */
  public override suspend fun insertRbSetSnapshot(items: List<RbSetSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRbSetSnapshotEntity.insert(_connection, items)
  }

  /**
   * Part snapshot counterpart of insertRbSetSnapshot, which likewise leaves existing rows in place
   * except where keys collide.
   */
  public override suspend fun insertRbPartSnapshot(items: List<RbPartSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRbPartSnapshotEntity.insert(_connection, items)
  }

  /**
   * Overridden only to add a transaction. performInTransactionSuspending opens it, and any DAO
   * call made while it runs joins it instead of opening its own. If one of them throws, every
   * change made so far is rolled back together.
   */
  public override suspend fun replaceInventory(
    setNum: String,
    parts: List<InventoryPartEntity>,
    figs: List<InventoryMinifigEntity>,
  ): Unit {
    // Runs the interface's default implementation inside a single transaction
    return performInTransactionSuspending(__db) {
      // super@BrikoDao_Impl selects the interface's own body. An unqualified replaceInventory call
      // here would re-enter this override and recurse without end.
      super@BrikoDao_Impl.replaceInventory(setNum, parts, figs)
    }
  }

  /**
   * Upserts one catalog set in a write transaction. The set is inserted if its setNum is new;
   * otherwise that row is updated.
   */
  public override suspend fun upsertSet(set: CatalogSetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCatalogSetEntity.upsert(_connection, set)
  }

  /**
   * List form of upsertSet. Every set is upserted in the same transaction, so an error other than
   * the handled key conflict rolls back the whole batch.
   */
  public override suspend fun upsertSets(sets: List<CatalogSetEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCatalogSetEntity.upsert(_connection, sets)
  }

  /**
   * Upserts field values in one transaction through the named field value adapters.
   */
  public override suspend fun upsertFieldValues(values: List<FieldValueEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFieldValueEntity.upsert(_connection, values)
  }

  /**
   * Upserts a single field choice; upsertChoices is the list form on the same adapter.
   */
  public override suspend fun upsertChoice(choice: FieldChoiceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFieldChoiceEntity.upsert(_connection, choice)
  }

  public override suspend fun upsertChoices(choices: List<FieldChoiceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFieldChoiceEntity.upsert(_connection, choices)
  }

  /**
   * Upserts one copy in a write transaction through the named copy adapters; upsertCopies does the
   * same for a list.
   */
  public override suspend fun upsertCopy(copy: CopyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCopyEntity.upsert(_connection, copy)
  }

  public override suspend fun upsertCopies(copies: List<CopyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCopyEntity.upsert(_connection, copies)
  }

  /**
   * Upserts series variants as one transactional batch.
   */
  public override suspend fun upsertVariants(items: List<SeriesVariantEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSeriesVariantEntity.upsert(_connection, items)
  }

  /**
   * Upserts fig codes as one transactional batch.
   */
  public override suspend fun upsertFigCodes(items: List<FigCodeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFigCodeEntity.upsert(_connection, items)
  }

  /**
   * Upserts tracked links in one transaction, each matched on its id.
   */
  public override suspend fun upsertLinks(items: List<TrackedLinkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTrackedLinkEntity.upsert(_connection, items)
  }

  /**
   * Upserts loose figures in one transaction, each matched on its id.
   */
  public override suspend fun upsertLooseFigs(items: List<LooseFigEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLooseFigEntity.upsert(_connection, items)
  }

  /**
   * Upserts copy photos in one transaction, each matched on its id.
   */
  public override suspend fun upsertPhotos(items: List<CopyPhotoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCopyPhotoEntity.upsert(_connection, items)
  }


  /**
   * Upserts journal entries in one transaction, each matched on its id.
   */
  public override suspend fun upsertJournal(items: List<JournalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfJournalEntity.upsert(_connection, items)
  }

  /**
   * Upserts a single missing part; upsertMissingList is the batch form.
   */
  public override suspend fun upsertMissing(part: MissingPartEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMissingPartEntity.upsert(_connection, part)
  }

  public override suspend fun upsertMissingList(parts: List<MissingPartEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMissingPartEntity.upsert(_connection, parts)
  }

  /**
   * Upserts part orders in one transaction, each matched on its copyId.
   */
  public override suspend fun upsertPartOrders(orders: List<PartOrderEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPartOrderEntity.upsert(_connection, orders)
  }

  /**
   * Upserts a single loose part; upsertLooseList is the batch form.
   */
  public override suspend fun upsertLoose(part: LoosePartEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLoosePartEntity.upsert(_connection, part)
  }

  public override suspend fun upsertLooseList(parts: List<LoosePartEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLoosePartEntity.upsert(_connection, parts)
  }

  /**
   * Flow of every catalog set. catalog_set has no deleted column, so no soft-delete filter
   * applies. The first emission comes from running the query when the flow is collected, and each
   * later write to catalog_set runs it again.
   */
  public override fun observeSets(): Flow<List<CatalogSetEntity>> {
    // No ORDER BY, so the list comes back in whatever order SQLite produces, and callers must not
    // depend on it.
    val _sql: String = "SELECT * FROM catalog_set"
    // false runs each query outside a transaction. The array names the tables to watch; it must
    // include catalog_set, or writes to it would never trigger a new emission.
    return createFlow(__db, false, arrayOf("catalog_set")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, so the column order of
        // SELECT * does not matter. A missing column makes getColumnIndexOrThrow throw rather than
        // read the wrong slot.
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBricksetId: Int = getColumnIndexOrThrow(_stmt, "bricksetId")
        val _columnIndexOfLastCatalogFetch: Int = getColumnIndexOrThrow(_stmt, "lastCatalogFetch")
        val _columnIndexOfLastPriceFetch: Int = getColumnIndexOrThrow(_stmt, "lastPriceFetch")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNotFoundBy: Int = getColumnIndexOrThrow(_stmt, "notFoundBy")
        val _result: MutableList<CatalogSetEntity> = mutableListOf()
        // step returns true while a row is available. An empty table ends the loop at once, and
        // the flow emits an empty list, never null.
        while (_stmt.step()) {
          val _item: CatalogSetEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // bricksetId is tested with isNull before reading because getLong on a NULL column
          // returns 0, which could not be told apart from a stored 0.
          val _tmpBricksetId: Int?
          if (_stmt.isNull(_columnIndexOfBricksetId)) {
            _tmpBricksetId = null
          } else {
            // toInt keeps the low 32 bits of the stored long. Values written from an Int field
            // always fit, so they round-trip exactly.
            _tmpBricksetId = _stmt.getLong(_columnIndexOfBricksetId).toInt()
          }
          val _tmpLastCatalogFetch: Long
          _tmpLastCatalogFetch = _stmt.getLong(_columnIndexOfLastCatalogFetch)
          val _tmpLastPriceFetch: Long
          _tmpLastPriceFetch = _stmt.getLong(_columnIndexOfLastPriceFetch)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNotFoundBy: String
          _tmpNotFoundBy = _stmt.getText(_columnIndexOfNotFoundBy)
          // Positional construction: the arguments follow CatalogSetEntity's constructor order,
          // setNum first and notFoundBy last.
          _item = CatalogSetEntity(_tmpSetNum,_tmpKind,_tmpBricksetId,_tmpLastCatalogFetch,_tmpLastPriceFetch,_tmpUpdatedAt,_tmpNotFoundBy)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finishes normally or a lookup
        // or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every catalog set with the same mapping as observeSets and, like it, in no
   * fixed order.
   */
  public override suspend fun allSets(): List<CatalogSetEntity> {
    val _sql: String = "SELECT * FROM catalog_set"
    // true and false run the block on a read-only connection without a transaction. The mapped
    // list the lambda returns becomes the suspend result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBricksetId: Int = getColumnIndexOrThrow(_stmt, "bricksetId")
        val _columnIndexOfLastCatalogFetch: Int = getColumnIndexOrThrow(_stmt, "lastCatalogFetch")
        val _columnIndexOfLastPriceFetch: Int = getColumnIndexOrThrow(_stmt, "lastPriceFetch")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNotFoundBy: Int = getColumnIndexOrThrow(_stmt, "notFoundBy")
        val _result: MutableList<CatalogSetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogSetEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBricksetId: Int?
          if (_stmt.isNull(_columnIndexOfBricksetId)) {
            _tmpBricksetId = null
          } else {
            _tmpBricksetId = _stmt.getLong(_columnIndexOfBricksetId).toInt()
          }
          val _tmpLastCatalogFetch: Long
          _tmpLastCatalogFetch = _stmt.getLong(_columnIndexOfLastCatalogFetch)
          val _tmpLastPriceFetch: Long
          _tmpLastPriceFetch = _stmt.getLong(_columnIndexOfLastPriceFetch)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNotFoundBy: String
          _tmpNotFoundBy = _stmt.getText(_columnIndexOfNotFoundBy)
          _item = CatalogSetEntity(_tmpSetNum,_tmpKind,_tmpBricksetId,_tmpLastCatalogFetch,_tmpLastPriceFetch,_tmpUpdatedAt,_tmpNotFoundBy)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the catalog set with this setNum, or null when none is stored.
   */
  public override suspend fun getSet(setNum: String): CatalogSetEntity? {
    val _sql: String = "SELECT * FROM catalog_set WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding happens inside try, so a failure while binding still closes the statement.
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBricksetId: Int = getColumnIndexOrThrow(_stmt, "bricksetId")
        val _columnIndexOfLastCatalogFetch: Int = getColumnIndexOrThrow(_stmt, "lastCatalogFetch")
        val _columnIndexOfLastPriceFetch: Int = getColumnIndexOrThrow(_stmt, "lastPriceFetch")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNotFoundBy: Int = getColumnIndexOrThrow(_stmt, "notFoundBy")
        val _result: CatalogSetEntity?
        if (_stmt.step()) {
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBricksetId: Int?
          if (_stmt.isNull(_columnIndexOfBricksetId)) {
            _tmpBricksetId = null
          } else {
            _tmpBricksetId = _stmt.getLong(_columnIndexOfBricksetId).toInt()
          }
          val _tmpLastCatalogFetch: Long
          _tmpLastCatalogFetch = _stmt.getLong(_columnIndexOfLastCatalogFetch)
          val _tmpLastPriceFetch: Long
          _tmpLastPriceFetch = _stmt.getLong(_columnIndexOfLastPriceFetch)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNotFoundBy: String
          _tmpNotFoundBy = _stmt.getText(_columnIndexOfNotFoundBy)
          _result = CatalogSetEntity(_tmpSetNum,_tmpKind,_tmpBricksetId,_tmpLastCatalogFetch,_tmpLastPriceFetch,_tmpUpdatedAt,_tmpNotFoundBy)
        } else {
          // No matching row gives null, so a set that was never stored reads differently from one
          // stored with default values.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of all field values for every set, in no fixed order. Any write to field_value re-runs
   * it, whichever set it touched.
   */
  public override fun observeFieldValues(): Flow<List<FieldValueEntity>> {
    val _sql: String = "SELECT * FROM field_value"
    return createFlow(__db, false, arrayOf("field_value")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MutableList<FieldValueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldValueEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpField: String
          _tmpField = _stmt.getText(_columnIndexOfField)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _item = FieldValueEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpValue,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Per-set overload. Room watches the whole field_value table, so writes for other sets also
   * trigger a re-query, and the flow can emit an identical list again.
   */
  public override fun observeFieldValues(setNum: String): Flow<List<FieldValueEntity>> {
    val _sql: String = "SELECT * FROM field_value WHERE setNum = ?"
    return createFlow(__db, false, arrayOf("field_value")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // setNum is captured from the call and bound again on every re-run, because each run
        // prepares a new statement.
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MutableList<FieldValueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldValueEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpField: String
          _tmpField = _stmt.getText(_columnIndexOfField)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _item = FieldValueEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpValue,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every field value, in no fixed order.
   */
  public override suspend fun allFieldValues(): List<FieldValueEntity> {
    val _sql: String = "SELECT * FROM field_value"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MutableList<FieldValueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldValueEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpField: String
          _tmpField = _stmt.getText(_columnIndexOfField)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _item = FieldValueEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpValue,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of one set's field values; an unknown setNum yields an empty list.
   */
  public override suspend fun fieldValues(setNum: String): List<FieldValueEntity> {
    val _sql: String = "SELECT * FROM field_value WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MutableList<FieldValueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldValueEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpField: String
          _tmpField = _stmt.getText(_columnIndexOfField)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _item = FieldValueEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpValue,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of all field choices. Mapping is delegated to observeChoicesQuery, which prepares and
   * closes its own statement on the connection the flow supplies for each run.
   */
  public override fun observeChoices(): Flow<List<FieldChoiceEntity>> {
    val _sql: String = "SELECT * FROM field_choice"
    return createFlow(__db, false, arrayOf("field_choice")) { _connection ->
      val _result: List<FieldChoiceEntity> = observeChoicesQuery(_sql, _connection)
      _result
    }
  }

  /**
   * One-shot read of all field choices on a read-only connection, mapped by allChoicesQuery.
   */
  public override suspend fun allChoices(): List<FieldChoiceEntity> {
    val _sql: String = "SELECT * FROM field_choice"
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<FieldChoiceEntity> = allChoicesQuery(_sql, _connection)
      _result
    }
  }

  /**
   * Field choices for one set. choicesQuery binds setNum to the single parameter and maps the
   * rows.
   */
  public override suspend fun choices(setNum: String): List<FieldChoiceEntity> {
    val _sql: String = "SELECT * FROM field_choice WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<FieldChoiceEntity> = choicesQuery(_sql, setNum, _connection)
      _result
    }
  }

  /**
   * Flow of copies that are not soft-deleted, ordered oldest first by createdAt. Any write to the
   * copy table re-runs it.
   */
  public override fun observeCopies(): Flow<List<CopyEntity>> {
    // deleted = 0 keeps only rows whose flag is stored as 0. ORDER BY createdAt is ascending: a
    // copy created at 100 is listed before one created at 200, and equal times come in no fixed
    // order.
    val _sql: String = "SELECT * FROM copy WHERE deleted = 0 ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("copy")) { _connection ->
      val _result: List<CopyEntity> = observeCopiesQuery(_sql, _connection)
      _result
    }
  }

  /**
   * One-shot list of non-deleted copies. Unlike observeCopies the SQL has no ORDER BY, so rows
   * come back in no guaranteed order.
   */
  public override suspend fun activeCopies(): List<CopyEntity> {
    val _sql: String = "SELECT * FROM copy WHERE deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<CopyEntity> = activeCopiesLambda44(_sql, _connection)
      _result
    }
  }

  /**
   * Maps a field_value query whose single parameter is a set number into FieldValueEntity items.
   * The SQL comes from the caller and must select the five columns resolved below.
   */
  private fun fieldValuesQuery(
    sql: String,
    setNum: String,
    connection: SQLiteConnection,
  ): List<FieldValueEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    // _argIndex starts at 1 because statement parameters are numbered from 1, not 0.
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, setNum)
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
      val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
      val _result: MutableList<FieldValueEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FieldValueEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_columnIndexOfSource)
        val _tmpValue: String
        _tmpValue = _stmt.getText(_columnIndexOfValue)
        val _tmpFetchedAt: Long
        _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
        _item = FieldValueEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpValue,_tmpFetchedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps each field_choice row into a FieldChoiceEntity. source is the one nullable column and
   * gets an isNull test; setNum, field and updatedAt are read directly.
   */
  private fun observeChoicesQuery(sql: String, connection: SQLiteConnection):
      List<FieldChoiceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<FieldChoiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FieldChoiceEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = FieldChoiceEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same mapping as observeChoicesQuery, used for the one-shot allChoices read.
   */
  private fun allChoicesQuery(sql: String, connection: SQLiteConnection): List<FieldChoiceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<FieldChoiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FieldChoiceEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = FieldChoiceEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Mapping for choices: binds setNum to parameter 1, then reads setNum, field, source and
   * updatedAt from each row.
   */
  private fun choicesQuery(
    sql: String,
    setNum: String,
    connection: SQLiteConnection,
  ): List<FieldChoiceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    var _argIndex: Int = 1
    try {
      // Binding sits inside try, so the statement is closed even if binding fails.
      _stmt.bindText(_argIndex, setNum)
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<FieldChoiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FieldChoiceEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = FieldChoiceEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps every row of a copy query into CopyEntity, reading thirty columns. It binds no
   * parameters, so the SQL it receives must have none.
   */
  private fun observeCopiesQuery(sql: String, connection: SQLiteConnection): List<CopyEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // All thirty column positions are resolved before the first row. If the copy table lacks any
      // of these names, the call throws before anything is mapped.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
      val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
      val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
      val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
      val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
      val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
      val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
      val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
      val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
      val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt, "instructionsPresent")
      val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
      val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
      val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
      val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
      val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
      val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
      val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
      val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
      val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
      val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
      val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
      val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
      val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
      val _result: MutableList<CopyEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: CopyEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpBuildStatus: String
        _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
        val _tmpDisplayed: Boolean
        // Non-null booleans are read as integers and compared with 0. A stored 1 gives true, 0
        // gives false, and any other nonzero value also gives true.
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
        _tmpDisplayed = _tmp != 0
        val _tmpSold: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
        _tmpSold = _tmp_1 != 0
        val _tmpLent: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
        _tmpLent = _tmp_2 != 0
        val _tmpLentTo: String
        _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
        val _tmpWishlist: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
        _tmpWishlist = _tmp_3 != 0
        val _tmpPartsChecked: Boolean
        val _tmp_4: Int
        _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
        _tmpPartsChecked = _tmp_4 != 0
        // minifigsComplete, boxPresent, instructionsPresent and stickersPresent are three-state.
        // NULL maps to null, 0 to false and anything else to true, so an unknown answer is kept
        // apart from a no.
        val _tmpMinifigsComplete: Boolean?
        val _tmp_5: Int?
        if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
          _tmp_5 = null
        } else {
          _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
        }
        // let runs only on a non-null Int, so a null _tmp_5 leaves the Boolean null rather than
        // false.
        _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
        val _tmpBoxPresent: Boolean?
        val _tmp_6: Int?
        if (_stmt.isNull(_columnIndexOfBoxPresent)) {
          _tmp_6 = null
        } else {
          _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
        }
        _tmpBoxPresent = _tmp_6?.let { it != 0 }
        val _tmpInstructionsPresent: Boolean?
        val _tmp_7: Int?
        if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
        }
        _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
        val _tmpStickersPresent: Boolean?
        val _tmp_8: Int?
        if (_stmt.isNull(_columnIndexOfStickersPresent)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
        }
        _tmpStickersPresent = _tmp_8?.let { it != 0 }
        // Optional dates are tested with isNull before getLong; without the test a missing
        // purchase date would read as 0.
        val _tmpPurchaseDate: Long?
        if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
          _tmpPurchaseDate = null
        } else {
          _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
        }
        val _tmpBuildDate: Long?
        if (_stmt.isNull(_columnIndexOfBuildDate)) {
          _tmpBuildDate = null
        } else {
          _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
        }
        // Prices are read with getDouble. A NULL purchase price maps to null, so an unknown price
        // differs from a price of 0.0.
        val _tmpPurchasePrice: Double?
        if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
          _tmpPurchasePrice = null
        } else {
          _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
        }
        val _tmpPurchaseCurrency: String
        _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        // createdAt and updatedAt are non-null longs read directly. createdAt is also the sort key
        // in observeCopies' SQL.
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_9: Int
        _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
        // deleted is read and mapped like any other flag. With observeCopies' SQL, which filters
        // on it, every entity returned here carries false.
        _tmpDeleted = _tmp_9 != 0
        val _tmpVariant: String
        _tmpVariant = _stmt.getText(_columnIndexOfVariant)
        val _tmpSoldDate: Long?
        if (_stmt.isNull(_columnIndexOfSoldDate)) {
          _tmpSoldDate = null
        } else {
          _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
        }
        val _tmpSoldPrice: Double?
        if (_stmt.isNull(_columnIndexOfSoldPrice)) {
          _tmpSoldPrice = null
        } else {
          _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
        }
        val _tmpLentSince: Long?
        if (_stmt.isNull(_columnIndexOfLentSince)) {
          _tmpLentSince = null
        } else {
          _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
        }
        // tags and figCode are non-null text read without a null check, as is giftFrom below.
        val _tmpTags: String
        _tmpTags = _stmt.getText(_columnIndexOfTags)
        val _tmpFigCode: String
        _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
        val _tmpGift: Boolean
        val _tmp_10: Int
        _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
        _tmpGift = _tmp_10 != 0
        val _tmpGiftFrom: String
        _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
        // dismantledAt is optional like the other dates: NULL maps to null, and any stored value
        // is read as a long.
        val _tmpDismantledAt: Long?
        if (_stmt.isNull(_columnIndexOfDismantledAt)) {
          _tmpDismantledAt = null
        } else {
          _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
        }
        // Positional arguments: all thirty follow CopyEntity's constructor order, id first and
        // dismantledAt last. A change to that order must be mirrored here, or values land in the
        // wrong fields.
        _item =
            CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  // Maps every row of the query result to a CopyEntity.
  private fun activeCopiesLambda44(sql: String, _connection: SQLiteConnection): List<CopyEntity> {
    // activeCopies passes SQL filtered on deleted = 0. The statement is prepared on the connection
    // this helper receives and closed in finally.
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
      val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
      val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
      val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
      val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
      val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
      val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
      val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
      val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
      val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt, "instructionsPresent")
      val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
      val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
      val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
      val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
      val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
      val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
      val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
      val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
      val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
      val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
      val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
      val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
      val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
      // The explicit type argument on mutableListOf changes nothing. The list is filled row by row
      // and returned as it is.
      val _result: MutableList<CopyEntity> = mutableListOf<CopyEntity>()
      while (_stmt.step()) {
        val _item: CopyEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpBuildStatus: String
        _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
        val _tmpDisplayed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
        _tmpDisplayed = _tmp != 0
        val _tmpSold: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
        _tmpSold = _tmp_1 != 0
        val _tmpLent: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
        _tmpLent = _tmp_2 != 0
        val _tmpLentTo: String
        _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
        val _tmpWishlist: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
        _tmpWishlist = _tmp_3 != 0
        val _tmpPartsChecked: Boolean
        val _tmp_4: Int
        _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
        _tmpPartsChecked = _tmp_4 != 0
        val _tmpMinifigsComplete: Boolean?
        val _tmp_5: Int?
        if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
          _tmp_5 = null
        } else {
          _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
        }
        _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
        val _tmpBoxPresent: Boolean?
        val _tmp_6: Int?
        if (_stmt.isNull(_columnIndexOfBoxPresent)) {
          _tmp_6 = null
        } else {
          _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
        }
        _tmpBoxPresent = _tmp_6?.let { it != 0 }
        val _tmpInstructionsPresent: Boolean?
        val _tmp_7: Int?
        if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
        }
        _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
        val _tmpStickersPresent: Boolean?
        val _tmp_8: Int?
        if (_stmt.isNull(_columnIndexOfStickersPresent)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
        }
        _tmpStickersPresent = _tmp_8?.let { it != 0 }
        val _tmpPurchaseDate: Long?
        if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
          _tmpPurchaseDate = null
        } else {
          _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
        }
        val _tmpBuildDate: Long?
        if (_stmt.isNull(_columnIndexOfBuildDate)) {
          _tmpBuildDate = null
        } else {
          _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
        }
        val _tmpPurchasePrice: Double?
        if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
          _tmpPurchasePrice = null
        } else {
          _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
        }
        val _tmpPurchaseCurrency: String
        _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_9: Int
        _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp_9 != 0
        val _tmpVariant: String
        _tmpVariant = _stmt.getText(_columnIndexOfVariant)
        val _tmpSoldDate: Long?
        if (_stmt.isNull(_columnIndexOfSoldDate)) {
          _tmpSoldDate = null
        } else {
          _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
        }
        val _tmpSoldPrice: Double?
        if (_stmt.isNull(_columnIndexOfSoldPrice)) {
          _tmpSoldPrice = null
        } else {
          _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
        }
        val _tmpLentSince: Long?
        if (_stmt.isNull(_columnIndexOfLentSince)) {
          _tmpLentSince = null
        } else {
          _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
        }
        val _tmpTags: String
        _tmpTags = _stmt.getText(_columnIndexOfTags)
        val _tmpFigCode: String
        _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
        val _tmpGift: Boolean
        val _tmp_10: Int
        _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
        _tmpGift = _tmp_10 != 0
        val _tmpGiftFrom: String
        _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
        val _tmpDismantledAt: Long?
        if (_stmt.isNull(_columnIndexOfDismantledAt)) {
          _tmpDismantledAt = null
        } else {
          _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
        }
        _item = CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every copy row, soft-deleted ones included. The mapping lives in the companion helper
   * allCopiesIncludingDeletedLambda49, which uses no instance state.
   */
  public override suspend fun allCopiesIncludingDeleted(): List<CopyEntity> {
    val _sql: String = "SELECT * FROM copy"
    return performSuspending(__db, true, false) { _connection ->
      allCopiesIncludingDeletedLambda49(_sql, _connection)
    }
  }

  /**
   * Reads one copy by id with no deleted filter, so a soft-deleted copy is still returned,
   * carrying deleted true. The result is null only when no row has that id.
   */
  override suspend fun getCopy(id: String): CopyEntity? {
    val _sql: String = "SELECT * FROM copy WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text to the only parameter, before any column lookups.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
        val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
        val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
        val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
        val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
        val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
        val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
        val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
        val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
        val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt, "instructionsPresent")
        val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
        val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
        val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
        val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
        val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
        val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
        val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
        val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
        val _result: CopyEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
          _tmpDisplayed = _tmp != 0
          val _tmpSold: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
          _tmpSold = _tmp_1 != 0
          val _tmpLent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
          _tmpLent = _tmp_2 != 0
          val _tmpLentTo: String
          _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
          val _tmpWishlist: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
          _tmpWishlist = _tmp_3 != 0
          val _tmpPartsChecked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
          _tmpPartsChecked = _tmp_4 != 0
          val _tmpMinifigsComplete: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
          }
          _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
          val _tmpBoxPresent: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfBoxPresent)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
          }
          _tmpBoxPresent = _tmp_6?.let { it != 0 }
          val _tmpInstructionsPresent: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
          }
          _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
          val _tmpStickersPresent: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfStickersPresent)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
          }
          _tmpStickersPresent = _tmp_8?.let { it != 0 }
          val _tmpPurchaseDate: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
            _tmpPurchaseDate = null
          } else {
            _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
          }
          val _tmpBuildDate: Long?
          if (_stmt.isNull(_columnIndexOfBuildDate)) {
            _tmpBuildDate = null
          } else {
            _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseCurrency: String
          _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_9 != 0
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSoldDate: Long?
          if (_stmt.isNull(_columnIndexOfSoldDate)) {
            _tmpSoldDate = null
          } else {
            _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
          }
          val _tmpSoldPrice: Double?
          if (_stmt.isNull(_columnIndexOfSoldPrice)) {
            _tmpSoldPrice = null
          } else {
            _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
          }
          val _tmpLentSince: Long?
          if (_stmt.isNull(_columnIndexOfLentSince)) {
            _tmpLentSince = null
          } else {
            _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpFigCode: String
          _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
          val _tmpGift: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
          _tmpGift = _tmp_10 != 0
          val _tmpGiftFrom: String
          _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
          val _tmpDismantledAt: Long?
          if (_stmt.isNull(_columnIndexOfDismantledAt)) {
            _tmpDismantledAt = null
          } else {
            _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
          }
          _result = CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
        } else {
          // No row for the id gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of one copy by id. It emits null while no row exists and the mapped copy once one does.
   * It re-runs on any write to the copy table, not only writes to this id, and like getCopy it
   * includes soft-deleted rows.
   */
  override fun observeCopy(id: String): Flow<CopyEntity?> {
    val _sql: String = "SELECT * FROM copy WHERE id = ?"
    return createFlow(__db, false, arrayOf("copy")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id captured from the call is bound again on each re-run, since every run prepares a
        // fresh statement.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
        val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
        val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
        val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
        val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
        val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
        val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
        val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
        val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
        val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt, "instructionsPresent")
        val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
        val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
        val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
        val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
        val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
        val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
        val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
        val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
        val _result: CopyEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
          _tmpDisplayed = _tmp != 0
          val _tmpSold: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
          _tmpSold = _tmp_1 != 0
          val _tmpLent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
          _tmpLent = _tmp_2 != 0
          val _tmpLentTo: String
          _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
          val _tmpWishlist: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
          _tmpWishlist = _tmp_3 != 0
          val _tmpPartsChecked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
          _tmpPartsChecked = _tmp_4 != 0
          val _tmpMinifigsComplete: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
          }
          _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
          val _tmpBoxPresent: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfBoxPresent)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
          }
          _tmpBoxPresent = _tmp_6?.let { it != 0 }
          val _tmpInstructionsPresent: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
          }
          _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
          val _tmpStickersPresent: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfStickersPresent)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
          }
          _tmpStickersPresent = _tmp_8?.let { it != 0 }
          val _tmpPurchaseDate: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
            _tmpPurchaseDate = null
          } else {
            _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
          }
          val _tmpBuildDate: Long?
          if (_stmt.isNull(_columnIndexOfBuildDate)) {
            _tmpBuildDate = null
          } else {
            _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseCurrency: String
          _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_9 != 0
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSoldDate: Long?
          if (_stmt.isNull(_columnIndexOfSoldDate)) {
            _tmpSoldDate = null
          } else {
            _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
          }
          val _tmpSoldPrice: Double?
          if (_stmt.isNull(_columnIndexOfSoldPrice)) {
            _tmpSoldPrice = null
          } else {
            _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
          }
          val _tmpLentSince: Long?
          if (_stmt.isNull(_columnIndexOfLentSince)) {
            _tmpLentSince = null
          } else {
            _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpFigCode: String
          _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
          val _tmpGift: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
          _tmpGift = _tmp_10 != 0
          val _tmpGiftFrom: String
          _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
          val _tmpDismantledAt: Long?
          if (_stmt.isNull(_columnIndexOfDismantledAt)) {
            _tmpDismantledAt = null
          } else {
            _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
          }
          _result = CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
        } else {
          // Emits null when the row is absent, for example before the copy is first written.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Reads the copy with the given id, or null when no row matches.
  internal fun observeCopyLambda(_sql: String, id: String, _connection: SQLiteConnection): CopyEntity? {
    // Both the SQL and the id come from the caller. The id is bound to parameter 1 before any
    // column is resolved.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
      val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
      val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
      val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
      val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
      val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
      val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
      val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
      val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
      val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt,
          "instructionsPresent")
      val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
      val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
      val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
      val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
      val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
      val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
      val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
      val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
      val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
      val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
      val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
      val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
      val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
      val _result: CopyEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpBuildStatus: String
        _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
        val _tmpDisplayed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
        _tmpDisplayed = _tmp != 0
        val _tmpSold: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
        _tmpSold = _tmp_1 != 0
        val _tmpLent: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
        _tmpLent = _tmp_2 != 0
        val _tmpLentTo: String
        _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
        val _tmpWishlist: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
        _tmpWishlist = _tmp_3 != 0
        val _tmpPartsChecked: Boolean
        val _tmp_4: Int
        _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
        _tmpPartsChecked = _tmp_4 != 0
        val _tmpMinifigsComplete: Boolean?
        val _tmp_5: Int?
        if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
          _tmp_5 = null
        } else {
          _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
        }
        _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
        val _tmpBoxPresent: Boolean?
        val _tmp_6: Int?
        if (_stmt.isNull(_columnIndexOfBoxPresent)) {
          _tmp_6 = null
        } else {
          _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
        }
        _tmpBoxPresent = _tmp_6?.let { it != 0 }
        val _tmpInstructionsPresent: Boolean?
        val _tmp_7: Int?
        if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
        }
        _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
        val _tmpStickersPresent: Boolean?
        val _tmp_8: Int?
        if (_stmt.isNull(_columnIndexOfStickersPresent)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
        }
        _tmpStickersPresent = _tmp_8?.let { it != 0 }
        val _tmpPurchaseDate: Long?
        if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
          _tmpPurchaseDate = null
        } else {
          _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
        }
        val _tmpBuildDate: Long?
        if (_stmt.isNull(_columnIndexOfBuildDate)) {
          _tmpBuildDate = null
        } else {
          _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
        }
        val _tmpPurchasePrice: Double?
        if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
          _tmpPurchasePrice = null
        } else {
          _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
        }
        val _tmpPurchaseCurrency: String
        _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_9: Int
        _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp_9 != 0
        val _tmpVariant: String
        _tmpVariant = _stmt.getText(_columnIndexOfVariant)
        val _tmpSoldDate: Long?
        if (_stmt.isNull(_columnIndexOfSoldDate)) {
          _tmpSoldDate = null
        } else {
          _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
        }
        val _tmpSoldPrice: Double?
        if (_stmt.isNull(_columnIndexOfSoldPrice)) {
          _tmpSoldPrice = null
        } else {
          _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
        }
        val _tmpLentSince: Long?
        if (_stmt.isNull(_columnIndexOfLentSince)) {
          _tmpLentSince = null
        } else {
          _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
        }
        val _tmpTags: String
        _tmpTags = _stmt.getText(_columnIndexOfTags)
        val _tmpFigCode: String
        _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
        val _tmpGift: Boolean
        val _tmp_10: Int
        _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
        _tmpGift = _tmp_10 != 0
        val _tmpGiftFrom: String
        _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
        val _tmpDismantledAt: Long?
        if (_stmt.isNull(_columnIndexOfDismantledAt)) {
          _tmpDismantledAt = null
        } else {
          _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
        }
        _result =
            CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Non-deleted copies of one set, in no fixed order. An unknown setNum, or a set whose copies are
   * all soft-deleted, yields an empty list.
   */
  public override suspend fun copiesOfSet(setNum: String): List<CopyEntity> {
    // Both conditions must hold, deleted = 0 AND setNum = ?, with setNum bound as the only
    // parameter.
    val _sql: String = "SELECT * FROM copy WHERE deleted = 0 AND setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
        val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
        val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
        val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
        val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
        val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
        val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
        val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
        val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
        val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt,
            "instructionsPresent")
        val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
        val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
        val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
        val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
        val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
        val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
        val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
        val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
        val _result: MutableList<CopyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CopyEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
          _tmpDisplayed = _tmp != 0
          val _tmpSold: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
          _tmpSold = _tmp_1 != 0
          val _tmpLent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
          _tmpLent = _tmp_2 != 0
          val _tmpLentTo: String
          _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
          val _tmpWishlist: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
          _tmpWishlist = _tmp_3 != 0
          val _tmpPartsChecked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
          _tmpPartsChecked = _tmp_4 != 0
          val _tmpMinifigsComplete: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
          }
          _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
          val _tmpBoxPresent: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfBoxPresent)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
          }
          _tmpBoxPresent = _tmp_6?.let { it != 0 }
          val _tmpInstructionsPresent: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
          }
          _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
          val _tmpStickersPresent: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfStickersPresent)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
          }
          _tmpStickersPresent = _tmp_8?.let { it != 0 }
          val _tmpPurchaseDate: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
            _tmpPurchaseDate = null
          } else {
            _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
          }
          val _tmpBuildDate: Long?
          if (_stmt.isNull(_columnIndexOfBuildDate)) {
            _tmpBuildDate = null
          } else {
            _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseCurrency: String
          _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_9 != 0
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSoldDate: Long?
          if (_stmt.isNull(_columnIndexOfSoldDate)) {
            _tmpSoldDate = null
          } else {
            _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
          }
          val _tmpSoldPrice: Double?
          if (_stmt.isNull(_columnIndexOfSoldPrice)) {
            _tmpSoldPrice = null
          } else {
            _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
          }
          val _tmpLentSince: Long?
          if (_stmt.isNull(_columnIndexOfLentSince)) {
            _tmpLentSince = null
          } else {
            _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpFigCode: String
          _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
          val _tmpGift: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
          _tmpGift = _tmp_10 != 0
          val _tmpGiftFrom: String
          _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
          val _tmpDismantledAt: Long?
          if (_stmt.isNull(_columnIndexOfDismantledAt)) {
            _tmpDismantledAt = null
          } else {
            _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
          }
          _item =
              CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Copies whose id appears in the list. One placeholder is built per id because a single SQL
   * parameter cannot hold a list. No deleted filter applies, so soft-deleted copies are returned
   * too.
   */
  public override suspend fun copiesByIds(ids: List<String>): List<CopyEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM copy WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per id, separated by commas: for three ids the SQL becomes
    // SELECT * FROM copy WHERE id IN (?,?,?). With an empty list nothing is written between the
    // parentheses.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL is finished before performSuspending runs, so ids.size at call time fixes its
    // placeholder count. That count must equal the number of binds in copiesByIdsQuery, which
    // walks the same list.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<CopyEntity> = copiesByIdsQuery(_sql, ids, _connection)
      _result
    }
  }

  /**
   * Binds each id in list order to parameters 1, 2, 3 and so on, then maps the matches. Rows come
   * back in table order, not in the order of ids. An id listed twice still yields its row once,
   * because IN only tests membership.
   */
  internal fun copiesByIdsQuery(
    _sql: String,
    ids: List<String>,
    _connection: SQLiteConnection,
  ): List<CopyEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // _argIndex advances after each bind, so ids [a, b] bind a to 1 and b to 2.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
      val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
      val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
      val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
      val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
      val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
      val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
      val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
      val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
      val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt,
          "instructionsPresent")
      val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
      val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
      val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
      val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
      val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
      val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
      val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
      val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
      val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
      val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
      val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
      val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
      val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
      val _result: MutableList<CopyEntity> = mutableListOf()
      while (_stmt.step()) {
        // The row variable is called _item_1 because _item already names the loop variable over
        // ids.
        val _item_1: CopyEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpBuildStatus: String
        _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
        val _tmpDisplayed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
        _tmpDisplayed = _tmp != 0
        val _tmpSold: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
        _tmpSold = _tmp_1 != 0
        val _tmpLent: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
        _tmpLent = _tmp_2 != 0
        val _tmpLentTo: String
        _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
        val _tmpWishlist: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
        _tmpWishlist = _tmp_3 != 0
        val _tmpPartsChecked: Boolean
        val _tmp_4: Int
        _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
        _tmpPartsChecked = _tmp_4 != 0
        val _tmpMinifigsComplete: Boolean?
        val _tmp_5: Int?
        if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
          _tmp_5 = null
        } else {
          _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
        }
        _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
        val _tmpBoxPresent: Boolean?
        val _tmp_6: Int?
        if (_stmt.isNull(_columnIndexOfBoxPresent)) {
          _tmp_6 = null
        } else {
          _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
        }
        _tmpBoxPresent = _tmp_6?.let { it != 0 }
        val _tmpInstructionsPresent: Boolean?
        val _tmp_7: Int?
        if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
        }
        _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
        val _tmpStickersPresent: Boolean?
        val _tmp_8: Int?
        if (_stmt.isNull(_columnIndexOfStickersPresent)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
        }
        _tmpStickersPresent = _tmp_8?.let { it != 0 }
        val _tmpPurchaseDate: Long?
        if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
          _tmpPurchaseDate = null
        } else {
          _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
        }
        val _tmpBuildDate: Long?
        if (_stmt.isNull(_columnIndexOfBuildDate)) {
          _tmpBuildDate = null
        } else {
          _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
        }
        val _tmpPurchasePrice: Double?
        if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
          _tmpPurchasePrice = null
        } else {
          _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
        }
        val _tmpPurchaseCurrency: String
        _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_9: Int
        _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp_9 != 0
        val _tmpVariant: String
        _tmpVariant = _stmt.getText(_columnIndexOfVariant)
        val _tmpSoldDate: Long?
        if (_stmt.isNull(_columnIndexOfSoldDate)) {
          _tmpSoldDate = null
        } else {
          _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
        }
        val _tmpSoldPrice: Double?
        if (_stmt.isNull(_columnIndexOfSoldPrice)) {
          _tmpSoldPrice = null
        } else {
          _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
        }
        val _tmpLentSince: Long?
        if (_stmt.isNull(_columnIndexOfLentSince)) {
          _tmpLentSince = null
        } else {
          _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
        }
        val _tmpTags: String
        _tmpTags = _stmt.getText(_columnIndexOfTags)
        val _tmpFigCode: String
        _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
        val _tmpGift: Boolean
        val _tmp_10: Int
        _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
        _tmpGift = _tmp_10 != 0
        val _tmpGiftFrom: String
        _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
        val _tmpDismantledAt: Long?
        if (_stmt.isNull(_columnIndexOfDismantledAt)) {
          _tmpDismantledAt = null
        } else {
          _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
        }
        // Named arguments here, unlike the positional calls elsewhere, so this construction does
        // not depend on CopyEntity's parameter order.
        _item_1 =
            CopyEntity(id = _tmpId,setNum = _tmpSetNum,buildStatus = _tmpBuildStatus,displayed = _tmpDisplayed,sold = _tmpSold,lent = _tmpLent,lentTo = _tmpLentTo,wishlist = _tmpWishlist,partsChecked = _tmpPartsChecked,minifigsComplete = _tmpMinifigsComplete,boxPresent = _tmpBoxPresent,instructionsPresent = _tmpInstructionsPresent,stickersPresent = _tmpStickersPresent,purchaseDate = _tmpPurchaseDate,buildDate = _tmpBuildDate,purchasePrice = _tmpPurchasePrice,purchaseCurrency = _tmpPurchaseCurrency,notes = _tmpNotes,createdAt = _tmpCreatedAt,updatedAt = _tmpUpdatedAt,deleted = _tmpDeleted,variant = _tmpVariant,soldDate = _tmpSoldDate,soldPrice = _tmpSoldPrice,lentSince = _tmpLentSince,tags = _tmpTags,figCode = _tmpFigCode,gift = _tmpGift,giftFrom = _tmpGiftFrom,dismantledAt = _tmpDismantledAt)
        _result.add(_item_1)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Flow of non-deleted series variants sorted by seriesNum, then position, then variantNum. Rows
   * of one series stay together, and within a series a lower position comes first.
   */
  override fun observeVariants(): Flow<List<SeriesVariantEntity>> {
    // Example: variants (S2, position 1), (S1, position 2) and (S1, position 1) come out as S1/1,
    // S1/2, S2/1. variantNum only breaks ties where series and position are equal.
    val _sql: String = "SELECT * FROM series_variant WHERE deleted = 0 ORDER BY seriesNum, position, variantNum"
    return createFlow(__db, false, arrayOf("series_variant")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVariantNum: Int = getColumnIndexOrThrow(_stmt, "variantNum")
        val _columnIndexOfSeriesNum: Int = getColumnIndexOrThrow(_stmt, "seriesNum")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<SeriesVariantEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeriesVariantEntity
          val _tmpVariantNum: String
          _tmpVariantNum = _stmt.getText(_columnIndexOfVariantNum)
          val _tmpSeriesNum: String
          _tmpSeriesNum = _stmt.getText(_columnIndexOfSeriesNum)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpPosition: Int
          // position is read as a long and narrowed to Int; it is the second sort key.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpManual: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          // Named-argument construction, independent of SeriesVariantEntity's parameter order.
          _item = SeriesVariantEntity(variantNum = _tmpVariantNum,seriesNum = _tmpSeriesNum,name = _tmpName,imgUrl = _tmpImgUrl,position = _tmpPosition,manual = _tmpManual,updatedAt = _tmpUpdatedAt,deleted = _tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Non-deleted variants of one series, ordered by position, then variantNum. seriesNum is the
   * single bound parameter.
   */
  override suspend fun variantsOf(seriesNum: String): List<SeriesVariantEntity> {
    val _sql: String = "SELECT * FROM series_variant WHERE deleted = 0 AND seriesNum = ? ORDER BY position, variantNum"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex is declared outside try here; it stays 1 for the one bind.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, seriesNum)
        val _columnIndexOfVariantNum: Int = getColumnIndexOrThrow(_stmt, "variantNum")
        val _columnIndexOfSeriesNum: Int = getColumnIndexOrThrow(_stmt, "seriesNum")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<SeriesVariantEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeriesVariantEntity
          val _tmpVariantNum: String
          _tmpVariantNum = _stmt.getText(_columnIndexOfVariantNum)
          val _tmpSeriesNum: String
          _tmpSeriesNum = _stmt.getText(_columnIndexOfSeriesNum)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpManual: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          _item = SeriesVariantEntity(variantNum = _tmpVariantNum,seriesNum = _tmpSeriesNum,name = _tmpName,imgUrl = _tmpImgUrl,position = _tmpPosition,manual = _tmpManual,updatedAt = _tmpUpdatedAt,deleted = _tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every series variant, soft-deleted included, in no fixed order. Mapping is delegated to
   * allVariantsIncludingDeletedLambda.
   */
  override suspend fun allVariantsIncludingDeleted(): List<SeriesVariantEntity> {
    val _sql: String = "SELECT * FROM series_variant"
    return performSuspending(__db, true, false) { _connection ->
      allVariantsIncludingDeletedLambda(_sql, _connection)
    }
  }

  /**
   * Maps rows to SeriesVariantEntity. The statement local is named stmt rather than _stmt, but it
   * is prepared, read and closed the same way.
   */
  private fun allVariantsIncludingDeletedLambda(sql: String, connection: SQLiteConnection):
      List<SeriesVariantEntity> {
    val stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfVariantNum: Int = getColumnIndexOrThrow(stmt, "variantNum")
      val _columnIndexOfSeriesNum: Int = getColumnIndexOrThrow(stmt, "seriesNum")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(stmt, "name")
      val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(stmt, "imgUrl")
      val _columnIndexOfPosition: Int = getColumnIndexOrThrow(stmt, "position")
      val _columnIndexOfManual: Int = getColumnIndexOrThrow(stmt, "manual")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(stmt, "deleted")
      val _result: MutableList<SeriesVariantEntity> = mutableListOf()
      while (stmt.step()) {
        val _item: SeriesVariantEntity
        val _tmpVariantNum: String
        _tmpVariantNum = stmt.getText(_columnIndexOfVariantNum)
        val _tmpSeriesNum: String
        _tmpSeriesNum = stmt.getText(_columnIndexOfSeriesNum)
        val _tmpName: String
        _tmpName = stmt.getText(_columnIndexOfName)
        val _tmpImgUrl: String?
        if (stmt.isNull(_columnIndexOfImgUrl)) {
          _tmpImgUrl = null
        } else {
          _tmpImgUrl = stmt.getText(_columnIndexOfImgUrl)
        }
        val _tmpPosition: Int
        _tmpPosition = stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpManual: Boolean
        val _tmp: Int
        _tmp = stmt.getLong(_columnIndexOfManual).toInt()
        _tmpManual = _tmp != 0
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_1: Int
        _tmp_1 = stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp_1 != 0
        // Positional construction in the order variantNum, seriesNum, name, imgUrl, position,
        // manual, updatedAt, deleted. These are the same fields the named calls in observeVariants
        // set.
        _item =
            SeriesVariantEntity(_tmpVariantNum,_tmpSeriesNum,_tmpName,_tmpImgUrl,_tmpPosition,_tmpManual,_tmpUpdatedAt,_tmpDeleted)
        _result.add(_item)
      }
      return _result
    } finally {
      stmt.close()
    }
  }

  /**
   * Flow of non-deleted fig codes, in no fixed order, re-run on writes to fig_code.
   */
  public override fun observeFigCodes(): Flow<List<FigCodeEntity>> {
    val _sql: String = "SELECT * FROM fig_code WHERE deleted = 0"
    return createFlow(__db, false, arrayOf("fig_code")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfSeriesNum: Int = getColumnIndexOrThrow(_stmt, "seriesNum")
        val _columnIndexOfVariantNum: Int = getColumnIndexOrThrow(_stmt, "variantNum")
        val _columnIndexOfVariantName: Int = getColumnIndexOrThrow(_stmt, "variantName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<FigCodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FigCodeEntity
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpSeriesNum: String
          _tmpSeriesNum = _stmt.getText(_columnIndexOfSeriesNum)
          val _tmpVariantNum: String
          _tmpVariantNum = _stmt.getText(_columnIndexOfVariantNum)
          val _tmpVariantName: String
          _tmpVariantName = _stmt.getText(_columnIndexOfVariantName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item =
              FigCodeEntity(_tmpCode,_tmpSeriesNum,_tmpVariantNum,_tmpVariantName,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one non-deleted fig code. A code present only with deleted set returns null here,
   * exactly like an unknown code.
   */
  public override suspend fun figCode(code: String): FigCodeEntity? {
    val _sql: String = "SELECT * FROM fig_code WHERE deleted = 0 AND code = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfSeriesNum: Int = getColumnIndexOrThrow(_stmt, "seriesNum")
        val _columnIndexOfVariantNum: Int = getColumnIndexOrThrow(_stmt, "variantNum")
        val _columnIndexOfVariantName: Int = getColumnIndexOrThrow(_stmt, "variantName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: FigCodeEntity?
        if (_stmt.step()) {
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpSeriesNum: String
          _tmpSeriesNum = _stmt.getText(_columnIndexOfSeriesNum)
          val _tmpVariantNum: String
          _tmpVariantNum = _stmt.getText(_columnIndexOfVariantNum)
          val _tmpVariantName: String
          _tmpVariantName = _stmt.getText(_columnIndexOfVariantName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result =
              FigCodeEntity(_tmpCode,_tmpSeriesNum,_tmpVariantNum,_tmpVariantName,_tmpUpdatedAt,_tmpDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every fig code, soft-deleted included. Each entity's deleted flag tells callers which ones the
   * other readers hide.
   */
  public override suspend fun allFigCodesIncludingDeleted(): List<FigCodeEntity> {
    val _sql: String = "SELECT * FROM fig_code"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfSeriesNum: Int = getColumnIndexOrThrow(_stmt, "seriesNum")
        val _columnIndexOfVariantNum: Int = getColumnIndexOrThrow(_stmt, "variantNum")
        val _columnIndexOfVariantName: Int = getColumnIndexOrThrow(_stmt, "variantName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<FigCodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FigCodeEntity
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpSeriesNum: String
          _tmpSeriesNum = _stmt.getText(_columnIndexOfSeriesNum)
          val _tmpVariantNum: String
          _tmpVariantNum = _stmt.getText(_columnIndexOfVariantNum)
          val _tmpVariantName: String
          _tmpVariantName = _stmt.getText(_columnIndexOfVariantName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item =
              FigCodeEntity(_tmpCode,_tmpSeriesNum,_tmpVariantNum,_tmpVariantName,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of non-deleted tracked links sorted by setNum, then shop, so links for one set are
   * adjacent and ordered by shop.
   */
  public override fun observeLinks(): Flow<List<TrackedLinkEntity>> {
    val _sql: String = "SELECT * FROM tracked_link WHERE deleted = 0 ORDER BY setNum, shop"
    return createFlow(__db, false, arrayOf("tracked_link")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfShop: Int = getColumnIndexOrThrow(_stmt, "shop")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfInStock: Int = getColumnIndexOrThrow(_stmt, "inStock")
        val _columnIndexOfLastCheck: Int = getColumnIndexOrThrow(_stmt, "lastCheck")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfAuto: Int = getColumnIndexOrThrow(_stmt, "auto")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<TrackedLinkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackedLinkEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpShop: String
          _tmpShop = _stmt.getText(_columnIndexOfShop)
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          // The optional price and the three-state inStock are restored from NULL exactly as the
          // link adapter bound them.
          val _tmpInStock: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfInStock)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfInStock).toInt()
          }
          _tmpInStock = _tmp?.let { it != 0 }
          val _tmpLastCheck: Long
          _tmpLastCheck = _stmt.getLong(_columnIndexOfLastCheck)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpAuto: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAuto).toInt()
          _tmpAuto = _tmp_1 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          _item =
              TrackedLinkEntity(_tmpId,_tmpSetNum,_tmpUrl,_tmpShop,_tmpPrice,_tmpCurrency,_tmpInStock,_tmpLastCheck,_tmpLastError,_tmpAuto,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of non-deleted links, in no fixed order, with the same mapping as observeLinks.
   */
  public override suspend fun activeLinks(): List<TrackedLinkEntity> {
    val _sql: String = "SELECT * FROM tracked_link WHERE deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfShop: Int = getColumnIndexOrThrow(_stmt, "shop")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfInStock: Int = getColumnIndexOrThrow(_stmt, "inStock")
        val _columnIndexOfLastCheck: Int = getColumnIndexOrThrow(_stmt, "lastCheck")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfAuto: Int = getColumnIndexOrThrow(_stmt, "auto")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<TrackedLinkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackedLinkEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpShop: String
          _tmpShop = _stmt.getText(_columnIndexOfShop)
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpInStock: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfInStock)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfInStock).toInt()
          }
          _tmpInStock = _tmp?.let { it != 0 }
          val _tmpLastCheck: Long
          _tmpLastCheck = _stmt.getLong(_columnIndexOfLastCheck)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpAuto: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAuto).toInt()
          _tmpAuto = _tmp_1 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          _item =
              TrackedLinkEntity(_tmpId,_tmpSetNum,_tmpUrl,_tmpShop,_tmpPrice,_tmpCurrency,_tmpInStock,_tmpLastCheck,_tmpLastError,_tmpAuto,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every link row, soft-deleted ones included; the mapping is in allLinksIncludingDeletedLambda.
   */
  public override suspend fun allLinksIncludingDeleted(): List<TrackedLinkEntity> {
    val _sql: String = "SELECT * FROM tracked_link"
    return performSuspending(__db, true, false) { _connection ->
      allLinksIncludingDeletedLambda(_sql, _connection)
    }
  }

  // Reads every tracked link row, soft-deleted ones included.
  private fun allLinksIncludingDeletedLambda(_sql: String, _connection: SQLiteConnection): List<TrackedLinkEntity> {
    // Prepares the caller's SQL, which here has no parameters, and closes the statement in
    // finally.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
      val _columnIndexOfShop: Int = getColumnIndexOrThrow(_stmt, "shop")
      val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
      val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
      val _columnIndexOfInStock: Int = getColumnIndexOrThrow(_stmt, "inStock")
      val _columnIndexOfLastCheck: Int = getColumnIndexOrThrow(_stmt, "lastCheck")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfAuto: Int = getColumnIndexOrThrow(_stmt, "auto")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _result: MutableList<TrackedLinkEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrackedLinkEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpUrl: String
        _tmpUrl = _stmt.getText(_columnIndexOfUrl)
        val _tmpShop: String
        _tmpShop = _stmt.getText(_columnIndexOfShop)
        val _tmpPrice: Double?
        if (_stmt.isNull(_columnIndexOfPrice)) {
          _tmpPrice = null
        } else {
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
        }
        val _tmpCurrency: String
        _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
        val _tmpInStock: Boolean?
        val _tmp: Int?
        if (_stmt.isNull(_columnIndexOfInStock)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(_columnIndexOfInStock).toInt()
        }
        _tmpInStock = _tmp?.let { it != 0 }
        val _tmpLastCheck: Long
        _tmpLastCheck = _stmt.getLong(_columnIndexOfLastCheck)
        val _tmpLastError: String
        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        val _tmpAuto: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAuto).toInt()
        _tmpAuto = _tmp_1 != 0
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp_2 != 0
        _item =
            TrackedLinkEntity(_tmpId,_tmpSetNum,_tmpUrl,_tmpShop,_tmpPrice,_tmpCurrency,_tmpInStock,_tmpLastCheck,_tmpLastError,_tmpAuto,_tmpUpdatedAt,_tmpDeleted)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Flow of non-deleted loose figures sorted by name.
   */
  public override fun observeLooseFigs(): Flow<List<LooseFigEntity>> {
    val _sql: String = "SELECT * FROM loose_fig WHERE deleted = 0 ORDER BY name"
    return createFlow(__db, false, arrayOf("loose_fig")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFigId: Int = getColumnIndexOrThrow(_stmt, "figId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<LooseFigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LooseFigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFigId: String
          _tmpFigId = _stmt.getText(_columnIndexOfFigId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          // quantity is read as a long and narrowed with toInt.
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item =
              LooseFigEntity(_tmpId,_tmpFigId,_tmpName,_tmpImgUrl,_tmpQuantity,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every loose figure, soft-deleted ones included, in no fixed order.
   */
  public override suspend fun allLooseFigsIncludingDeleted(): List<LooseFigEntity> {
    val _sql: String = "SELECT * FROM loose_fig"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFigId: Int = getColumnIndexOrThrow(_stmt, "figId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<LooseFigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LooseFigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFigId: String
          _tmpFigId = _stmt.getText(_columnIndexOfFigId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item =
              LooseFigEntity(_tmpId,_tmpFigId,_tmpName,_tmpImgUrl,_tmpQuantity,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of non-deleted photos, oldest createdAt first, for every copy at once; the query has no
   * copy parameter.
   */
  public override fun observePhotos(): Flow<List<CopyPhotoEntity>> {
    val _sql: String = "SELECT * FROM copy_photo WHERE deleted = 0 ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("copy_photo")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _result: MutableList<CopyPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CopyPhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpCover: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCover).toInt()
          // cover is read back with the nonzero-is-true rule.
          _tmpCover = _tmp_1 != 0
          _item =
              CopyPhotoEntity(_tmpId,_tmpCopyId,_tmpSetNum,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpCover)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same SQL and order as observePhotos.
   */
  public override suspend fun activePhotos(): List<CopyPhotoEntity> {
    val _sql: String = "SELECT * FROM copy_photo WHERE deleted = 0 ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _result: MutableList<CopyPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CopyPhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpCover: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCover).toInt()
          _tmpCover = _tmp_1 != 0
          _item =
              CopyPhotoEntity(_tmpId,_tmpCopyId,_tmpSetNum,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpCover)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every photo row, soft-deleted included, in no fixed order.
   */
  public override suspend fun allPhotosIncludingDeleted(): List<CopyPhotoEntity> {
    val _sql: String = "SELECT * FROM copy_photo"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _result: MutableList<CopyPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CopyPhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpCover: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCover).toInt()
          _tmpCover = _tmp_1 != 0
          _item =
              CopyPhotoEntity(_tmpId,_tmpCopyId,_tmpSetNum,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpCover)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Price snapshots for one set and kind with a positive amount, oldest date first. setNum binds
   * to parameter 1 and kind to 2.
   */
  public override suspend fun snapshotsOf(setNum: String, kind: String): List<PriceSnapshotEntity> {
    // Example: snapshots dated 300, 100 and 200 with amounts 5.0, 0.0 and 7.5 give two rows, dated
    // 200 then 300. The zero-amount one is filtered out.
    val _sql: String = "SELECT * FROM price_snapshot WHERE setNum = ? AND kind = ? AND amount > 0 ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, setNum)
        // The index is set explicitly to 2 for the second parameter rather than incremented.
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _result: MutableList<PriceSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PriceSnapshotEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          _item =
              PriceSnapshotEntity(_tmpId,_tmpSetNum,_tmpKind,_tmpSource,_tmpAmount,_tmpCurrency,_tmpDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of at most limit journal entries, newest first. Any journal write, a prune included,
   * re-runs it.
   */
  public override fun observeJournal(limit: Int): Flow<List<JournalEntity>> {
    // With limit 50 and 80 entries, the 50 with the largest at values are emitted. SQLite treats a
    // negative LIMIT as no limit, so -1 returns every entry.
    val _sql: String = "SELECT * FROM journal ORDER BY at DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("journal")) { _connection ->
      observeJournalQuery(_sql, limit, _connection)
    }
  }

  // Reads up to `limit` journal rows for the journal flow.
  private fun observeJournalQuery(_sql: String, limit: Int, _connection: SQLiteConnection): List<JournalEntity> {
    // Prepares the SQL passed from observeJournal afresh on each re-run.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // limit is widened and bound as a long to the single parameter.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
      val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfSnapshot: Int = getColumnIndexOrThrow(_stmt, "snapshot")
      val _columnIndexOfRestoredAt: Int = getColumnIndexOrThrow(_stmt, "restoredAt")
      val _result: MutableList<JournalEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: JournalEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpAt: Long
        _tmpAt = _stmt.getLong(_columnIndexOfAt)
        val _tmpDevice: String
        _tmpDevice = _stmt.getText(_columnIndexOfDevice)
        val _tmpType: String
        _tmpType = _stmt.getText(_columnIndexOfType)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpCopyId: String
        _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
        val _tmpText: String
        _tmpText = _stmt.getText(_columnIndexOfText)
        val _tmpSnapshot: String
        _tmpSnapshot = _stmt.getText(_columnIndexOfSnapshot)
        // restoredAt is the one nullable journal column, so it is tested with isNull before
        // getLong.
        val _tmpRestoredAt: Long?
        if (_stmt.isNull(_columnIndexOfRestoredAt)) {
          _tmpRestoredAt = null
        } else {
          _tmpRestoredAt = _stmt.getLong(_columnIndexOfRestoredAt)
        }
        _item =
            JournalEntity(_tmpId,_tmpAt,_tmpDevice,_tmpType,_tmpSetNum,_tmpCopyId,_tmpText,_tmpSnapshot,_tmpRestoredAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Flow of every journal entry for one set, newest first, with no limit.
   */
  override fun observeJournalForSet(setNum: String): Flow<List<JournalEntity>> {
    val _sql: String = "SELECT * FROM journal WHERE setNum = ? ORDER BY at DESC"
    return createFlow(__db, false, arrayOf("journal")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSnapshot: Int = getColumnIndexOrThrow(_stmt, "snapshot")
        val _columnIndexOfRestoredAt: Int = getColumnIndexOrThrow(_stmt, "restoredAt")
        val _result: MutableList<JournalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSnapshot: String
          _tmpSnapshot = _stmt.getText(_columnIndexOfSnapshot)
          val _tmpRestoredAt: Long?
          if (_stmt.isNull(_columnIndexOfRestoredAt)) {
            _tmpRestoredAt = null
          } else {
            _tmpRestoredAt = _stmt.getLong(_columnIndexOfRestoredAt)
          }
          _item =
              JournalEntity(_tmpId,_tmpAt,_tmpDevice,_tmpType,_tmpSetNum,_tmpCopyId,_tmpText,_tmpSnapshot,_tmpRestoredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Most recent journal entry for a copy. ORDER BY at DESC LIMIT 1 keeps the row with the largest
   * at; when two entries share that value, which one is returned is not fixed.
   */
  override suspend fun lastJournalForCopy(copyId: String): JournalEntity? {
    val _sql: String = "SELECT * FROM journal WHERE copyId = ? ORDER BY at DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, copyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSnapshot: Int = getColumnIndexOrThrow(_stmt, "snapshot")
        val _columnIndexOfRestoredAt: Int = getColumnIndexOrThrow(_stmt, "restoredAt")
        val _result: JournalEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSnapshot: String
          _tmpSnapshot = _stmt.getText(_columnIndexOfSnapshot)
          val _tmpRestoredAt: Long?
          if (_stmt.isNull(_columnIndexOfRestoredAt)) {
            _tmpRestoredAt = null
          } else {
            _tmpRestoredAt = _stmt.getLong(_columnIndexOfRestoredAt)
          }
          _result =
              JournalEntity(_tmpId,_tmpAt,_tmpDevice,_tmpType,_tmpSetNum,_tmpCopyId,_tmpText,_tmpSnapshot,_tmpRestoredAt)
        } else {
          // null when the copy has no journal entries.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one journal entry by id; null when absent.
   */
  override suspend fun journalEntry(id: String): JournalEntity? {
    val _sql: String = "SELECT * FROM journal WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSnapshot: Int = getColumnIndexOrThrow(_stmt, "snapshot")
        val _columnIndexOfRestoredAt: Int = getColumnIndexOrThrow(_stmt, "restoredAt")
        val _result: JournalEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSnapshot: String
          _tmpSnapshot = _stmt.getText(_columnIndexOfSnapshot)
          val _tmpRestoredAt: Long?
          if (_stmt.isNull(_columnIndexOfRestoredAt)) {
            _tmpRestoredAt = null
          } else {
            _tmpRestoredAt = _stmt.getLong(_columnIndexOfRestoredAt)
          }
          _result =
              JournalEntity(_tmpId,_tmpAt,_tmpDevice,_tmpType,_tmpSetNum,_tmpCopyId,_tmpText,_tmpSnapshot,_tmpRestoredAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every journal entry, in no fixed order.
   */
  override suspend fun allJournal(): List<JournalEntity> {
    val _sql: String = "SELECT * FROM journal"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSnapshot: Int = getColumnIndexOrThrow(_stmt, "snapshot")
        val _columnIndexOfRestoredAt: Int = getColumnIndexOrThrow(_stmt, "restoredAt")
        val _result: MutableList<JournalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSnapshot: String
          _tmpSnapshot = _stmt.getText(_columnIndexOfSnapshot)
          val _tmpRestoredAt: Long?
          if (_stmt.isNull(_columnIndexOfRestoredAt)) {
            _tmpRestoredAt = null
          } else {
            _tmpRestoredAt = _stmt.getLong(_columnIndexOfRestoredAt)
          }
          _item =
              JournalEntity(_tmpId,_tmpAt,_tmpDevice,_tmpType,_tmpSetNum,_tmpCopyId,_tmpText,_tmpSnapshot,_tmpRestoredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of all non-deleted missing parts across every copy, in no fixed order.
   */
  public override fun observeMissing(): Flow<List<MissingPartEntity>> {
    val _sql: String = "SELECT * FROM missing_part WHERE deleted = 0"
    return createFlow(__db, false, arrayOf("missing_part")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<MissingPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MissingPartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          // colorId is read as a long and narrowed to Int, matching the widening done when it was
          // bound.
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item =
              MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Per-copy overload returning the non-deleted missing parts of one copy. It still re-runs on any
   * write to missing_part, including writes for other copies.
   */
  public override fun observeMissing(copyId: String): Flow<List<MissingPartEntity>> {
    val _sql: String = "SELECT * FROM missing_part WHERE deleted = 0 AND copyId = ?"
    return createFlow(__db, false, arrayOf("missing_part")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, copyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<MissingPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MissingPartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item =
              MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Query body behind observeMissing: the non-deleted missing parts of one copy.
  private fun observeMissingQuery(
    sql: String,
    copyId: String,
    _connection: SQLiteConnection,
  ): List<MissingPartEntity> {
    // Prepares the given SQL and binds copyId to parameter 1 inside try, so the statement is
    // closed even if binding fails.
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, copyId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
      val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
      val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
      val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
      val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
      val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
      val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
      val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _result: MutableList<MissingPartEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: MissingPartEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpCopyId: String
        _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
        val _tmpPartNum: String
        _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
        val _tmpColorId: Int
        _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
        val _tmpQuantity: Int
        _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
        val _tmpBlPartId: String?
        if (_stmt.isNull(_columnIndexOfBlPartId)) {
          _tmpBlPartId = null
        } else {
          _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
        }
        val _tmpBlColorId: Int?
        if (_stmt.isNull(_columnIndexOfBlColorId)) {
          _tmpBlColorId = null
        } else {
          _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
        }
        val _tmpPartName: String
        _tmpPartName = _stmt.getText(_columnIndexOfPartName)
        val _tmpColorName: String
        _tmpColorName = _stmt.getText(_columnIndexOfColorName)
        val _tmpImgUrl: String?
        if (_stmt.isNull(_columnIndexOfImgUrl)) {
          _tmpImgUrl = null
        } else {
          _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp != 0
        _item = MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * One-shot list of all non-deleted missing parts.
   */
  public override suspend fun activeMissing(): List<MissingPartEntity> {
    val _sql: String = "SELECT * FROM missing_part WHERE deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<MissingPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MissingPartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of one copy's non-deleted missing parts; an unknown copyId yields an empty list.
   */
  public override suspend fun missingForCopy(copyId: String): List<MissingPartEntity> {
    val _sql: String = "SELECT * FROM missing_part WHERE deleted = 0 AND copyId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, copyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<MissingPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MissingPartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Missing parts for several copies at once, soft-deleted ones included. copyIds are bound
   * through one placeholder each, as in copiesByIds.
   */
  public override suspend fun missingForCopiesIncludingDeleted(copyIds: List<String>):
      List<MissingPartEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM missing_part WHERE copyId IN (")
    val _inputSize: Int = copyIds.size
    // For copyIds [c1, c2] the SQL becomes SELECT * FROM missing_part WHERE copyId IN (?,?), with
    // c1 bound to 1 and c2 to 2.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in copyIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<MissingPartEntity> = mutableListOf()
        while (_stmt.step()) {
          // _item_1 avoids a clash with the loop variable _item used while binding.
          val _item_1: MissingPartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item_1 = MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every missing part row, soft-deleted included.
   */
  public override suspend fun allMissingIncludingDeleted(): List<MissingPartEntity> {
    val _sql: String = "SELECT * FROM missing_part"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<MissingPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MissingPartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of non-deleted part orders, in no fixed order; row mapping lives in
   * observePartOrdersQuery.
   */
  public override fun observePartOrders(): Flow<List<PartOrderEntity>> {
    val _sql: String = "SELECT * FROM part_order WHERE deleted = 0"
    return createFlow(__db, false, arrayOf("part_order")) { _connection ->
      observePartOrdersQuery(_sql, _connection)
    }
  }

  /**
   * The non-deleted part order of one copy, or null. A soft-deleted order reads as null here,
   * while allPartOrdersIncludingDeleted still returns it.
   */
  override suspend fun partOrder(copyId: String): PartOrderEntity? {
    val _sql: String = "SELECT * FROM part_order WHERE deleted = 0 AND copyId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, copyId)
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
        val _columnIndexOfWantedListId: Int = getColumnIndexOrThrow(_stmt, "wantedListId")
        val _columnIndexOfOrderRef: Int = getColumnIndexOrThrow(_stmt, "orderRef")
        val _columnIndexOfItems: Int = getColumnIndexOrThrow(_stmt, "items")
        val _columnIndexOfReceived: Int = getColumnIndexOrThrow(_stmt, "received")
        val _columnIndexOfStatusAt: Int = getColumnIndexOrThrow(_stmt, "statusAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: PartOrderEntity?
        if (_stmt.step()) {
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpListName: String
          _tmpListName = _stmt.getText(_columnIndexOfListName)
          val _tmpWantedListId: String
          _tmpWantedListId = _stmt.getText(_columnIndexOfWantedListId)
          val _tmpOrderRef: String
          _tmpOrderRef = _stmt.getText(_columnIndexOfOrderRef)
          val _tmpItems: String
          _tmpItems = _stmt.getText(_columnIndexOfItems)
          val _tmpReceived: String
          _tmpReceived = _stmt.getText(_columnIndexOfReceived)
          val _tmpStatusAt: Long
          _tmpStatusAt = _stmt.getLong(_columnIndexOfStatusAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result = PartOrderEntity(_tmpCopyId,_tmpStatus,_tmpListName,_tmpWantedListId,_tmpOrderRef,_tmpItems,_tmpReceived,_tmpStatusAt,_tmpUpdatedAt,_tmpDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every part order, soft-deleted included.
   */
  override suspend fun allPartOrdersIncludingDeleted(): List<PartOrderEntity> {
    val _sql: String = "SELECT * FROM part_order"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
        val _columnIndexOfWantedListId: Int = getColumnIndexOrThrow(_stmt, "wantedListId")
        val _columnIndexOfOrderRef: Int = getColumnIndexOrThrow(_stmt, "orderRef")
        val _columnIndexOfItems: Int = getColumnIndexOrThrow(_stmt, "items")
        val _columnIndexOfReceived: Int = getColumnIndexOrThrow(_stmt, "received")
        val _columnIndexOfStatusAt: Int = getColumnIndexOrThrow(_stmt, "statusAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<PartOrderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PartOrderEntity
          val _tmpCopyId: String
          _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpListName: String
          _tmpListName = _stmt.getText(_columnIndexOfListName)
          val _tmpWantedListId: String
          _tmpWantedListId = _stmt.getText(_columnIndexOfWantedListId)
          val _tmpOrderRef: String
          _tmpOrderRef = _stmt.getText(_columnIndexOfOrderRef)
          val _tmpItems: String
          _tmpItems = _stmt.getText(_columnIndexOfItems)
          val _tmpReceived: String
          _tmpReceived = _stmt.getText(_columnIndexOfReceived)
          val _tmpStatusAt: Long
          _tmpStatusAt = _stmt.getLong(_columnIndexOfStatusAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = PartOrderEntity(_tmpCopyId,_tmpStatus,_tmpListName,_tmpWantedListId,_tmpOrderRef,_tmpItems,_tmpReceived,_tmpStatusAt,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of non-deleted loose parts sorted by partName.
   */
  override fun observeLoose(): Flow<List<LoosePartEntity>> {
    val _sql: String = "SELECT * FROM loose_part WHERE deleted = 0 ORDER BY partName"
    return createFlow(__db, false, arrayOf("loose_part")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: MutableList<LoosePartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoosePartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpTags: String
          // tags is read last, matching its place as the twelfth constructor argument.
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _item = LoosePartEntity(_tmpId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted,_tmpTags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of non-deleted loose parts, in no fixed order.
   */
  override suspend fun activeLoose(): List<LoosePartEntity> {
    val _sql: String = "SELECT * FROM loose_part WHERE deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: MutableList<LoosePartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoosePartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _item = LoosePartEntity(_tmpId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted,_tmpTags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every loose part, soft-deleted ones included.
   */
  override suspend fun allLooseIncludingDeleted(): List<LoosePartEntity> {
    val _sql: String = "SELECT * FROM loose_part"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: MutableList<LoosePartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoosePartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _item = LoosePartEntity(_tmpId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted,_tmpTags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of one set's inventory parts sorted by isSpare, then colorName, then partName. isSpare is
   * stored as 0 or 1, so regular parts come before spares, and within each group parts are ordered
   * by colour name.
   */
  override fun observeInventory(setNum: String): Flow<List<InventoryPartEntity>> {
    // Example: a spare red brick, a regular blue plate and a regular red tile come out as blue
    // plate, red tile, then the spare red brick.
    val _sql: String = "SELECT * FROM inventory_part WHERE setNum = ? ORDER BY isSpare, colorName, partName"
    return createFlow(__db, false, arrayOf("inventory_part")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfIsSpare: Int = getColumnIndexOrThrow(_stmt, "isSpare")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfPartName: Int = getColumnIndexOrThrow(_stmt, "partName")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfRgb: Int = getColumnIndexOrThrow(_stmt, "rgb")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _columnIndexOfBlPartId: Int = getColumnIndexOrThrow(_stmt, "blPartId")
        val _columnIndexOfBlColorId: Int = getColumnIndexOrThrow(_stmt, "blColorId")
        val _result: MutableList<InventoryPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InventoryPartEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpIsSpare: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSpare).toInt()
          // isSpare uses the nonzero-is-true rule.
          _tmpIsSpare = _tmp != 0
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpPartName: String
          _tmpPartName = _stmt.getText(_columnIndexOfPartName)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpRgb: String
          _tmpRgb = _stmt.getText(_columnIndexOfRgb)
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          val _tmpBlPartId: String?
          if (_stmt.isNull(_columnIndexOfBlPartId)) {
            _tmpBlPartId = null
          } else {
            _tmpBlPartId = _stmt.getText(_columnIndexOfBlPartId)
          }
          val _tmpBlColorId: Int?
          if (_stmt.isNull(_columnIndexOfBlColorId)) {
            _tmpBlColorId = null
          } else {
            _tmpBlColorId = _stmt.getLong(_columnIndexOfBlColorId).toInt()
          }
          // Positional construction in InventoryPartEntity's parameter order, setNum first and
          // blColorId last.
          _item = InventoryPartEntity(_tmpSetNum,_tmpPartNum,_tmpColorId,_tmpIsSpare,_tmpQuantity,_tmpPartName,_tmpColorName,_tmpRgb,_tmpImgUrl,_tmpBlPartId,_tmpBlColorId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts inventory part rows for a set, not the sum of their quantities: two rows with
   * quantities 4 and 10 give 2.
   */
  override suspend fun inventoryCount(setNum: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM inventory_part WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _result: Int
        // COUNT(*) always yields one row, so a set with no parts already returns 0 through this
        // branch; the else branch is a fallback.
        if (_stmt.step()) {
          // The count is read from column 0 as a long and narrowed to Int.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of one set's minifigs, in no fixed order, re-run on writes to inventory_minifig.
   */
  override fun observeMinifigs(setNum: String): Flow<List<InventoryMinifigEntity>> {
    val _sql: String = "SELECT * FROM inventory_minifig WHERE setNum = ?"
    return createFlow(__db, false, arrayOf("inventory_minifig")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfFigNum: Int = getColumnIndexOrThrow(_stmt, "figNum")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _result: MutableList<InventoryMinifigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InventoryMinifigEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpFigNum: String
          _tmpFigNum = _stmt.getText(_columnIndexOfFigNum)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          _item = InventoryMinifigEntity(_tmpSetNum,_tmpFigNum,_tmpName,_tmpQuantity,_tmpImgUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of one set's minifigs with the same mapping.
   */
  override suspend fun minifigsOf(setNum: String): List<InventoryMinifigEntity> {
    val _sql: String = "SELECT * FROM inventory_minifig WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfFigNum: Int = getColumnIndexOrThrow(_stmt, "figNum")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfImgUrl: Int = getColumnIndexOrThrow(_stmt, "imgUrl")
        val _result: MutableList<InventoryMinifigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InventoryMinifigEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpFigNum: String
          _tmpFigNum = _stmt.getText(_columnIndexOfFigNum)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpImgUrl: String?
          if (_stmt.isNull(_columnIndexOfImgUrl)) {
            _tmpImgUrl = null
          } else {
            _tmpImgUrl = _stmt.getText(_columnIndexOfImgUrl)
          }
          _item = InventoryMinifigEntity(_tmpSetNum,_tmpFigNum,_tmpName,_tmpQuantity,_tmpImgUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All colours, sorted by name.
   */
  override suspend fun colors(): List<ColorEntity> {
    val _sql: String = "SELECT * FROM rb_color ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRgb: Int = getColumnIndexOrThrow(_stmt, "rgb")
        val _columnIndexOfIsTrans: Int = getColumnIndexOrThrow(_stmt, "isTrans")
        val _columnIndexOfBlId: Int = getColumnIndexOrThrow(_stmt, "blId")
        val _result: MutableList<ColorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ColorEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRgb: String
          _tmpRgb = _stmt.getText(_columnIndexOfRgb)
          val _tmpIsTrans: Boolean
          // isTrans is compared with 0 inline rather than through a temporary; the result follows
          // the same nonzero-is-true rule.
          _tmpIsTrans = _stmt.getLong(_columnIndexOfIsTrans).toInt() != 0
          val _tmpBlId: Int?
          if (_stmt.isNull(_columnIndexOfBlId)) {
            _tmpBlId = null
          } else {
            _tmpBlId = _stmt.getLong(_columnIndexOfBlId).toInt()
          }
          _item = ColorEntity(_tmpId,_tmpName,_tmpRgb,_tmpIsTrans,_tmpBlId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of colors, re-run on writes to rb_color.
   */
  override fun observeColors(): Flow<List<ColorEntity>> {
    val _sql: String = "SELECT * FROM rb_color ORDER BY name"
    return createFlow(__db, false, arrayOf("rb_color")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRgb: Int = getColumnIndexOrThrow(_stmt, "rgb")
        val _columnIndexOfIsTrans: Int = getColumnIndexOrThrow(_stmt, "isTrans")
        val _columnIndexOfBlId: Int = getColumnIndexOrThrow(_stmt, "blId")
        val _result: MutableList<ColorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ColorEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRgb: String
          _tmpRgb = _stmt.getText(_columnIndexOfRgb)
          val _tmpIsTrans: Boolean
          _tmpIsTrans = _stmt.getLong(_columnIndexOfIsTrans).toInt() != 0
          val _tmpBlId: Int?
          if (_stmt.isNull(_columnIndexOfBlId)) {
            _tmpBlId = null
          } else {
            _tmpBlId = _stmt.getLong(_columnIndexOfBlId).toInt()
          }
          _item = ColorEntity(_tmpId,_tmpName,_tmpRgb,_tmpIsTrans,_tmpBlId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of every positive-amount snapshot for one set, across all kinds and sources, oldest date
   * first.
   */
  override fun observePriceHistory(setNum: String): Flow<List<PriceSnapshotEntity>> {
    val _sql: String = "SELECT * FROM price_snapshot WHERE setNum = ? AND amount > 0 ORDER BY date"
    return createFlow(__db, false, arrayOf("price_snapshot")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _result: MutableList<PriceSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PriceSnapshotEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          _item = PriceSnapshotEntity(_tmpId,_tmpSetNum,_tmpKind,_tmpSource,_tmpAmount,_tmpCurrency,_tmpDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every snapshot with a positive amount, for any set, in no fixed order.
   */
  override suspend fun allPriceSnapshots(): List<PriceSnapshotEntity> {
    val _sql: String = "SELECT * FROM price_snapshot WHERE amount > 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _result: MutableList<PriceSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PriceSnapshotEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          _item = PriceSnapshotEntity(_tmpId,_tmpSetNum,_tmpKind,_tmpSource,_tmpAmount,_tmpCurrency,_tmpDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest snapshot for one set, kind and source. Unlike the other snapshot readers there is no
   * amount > 0 filter, so a zero-amount snapshot can be the result.
   */
  override suspend fun lastSnapshot(
    setNum: String,
    kind: String,
    source: String,
  ): PriceSnapshotEntity? {
    // Parameters bind in the order setNum, kind, source. With snapshots dated 100 and 200, ORDER
    // BY date DESC LIMIT 1 returns the one at 200.
    val _sql: String = "SELECT * FROM price_snapshot WHERE setNum = ? AND kind = ? AND source = ? ORDER BY date DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _result: PriceSnapshotEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          _result = PriceSnapshotEntity(_tmpId,_tmpSetNum,_tmpKind,_tmpSource,_tmpAmount,_tmpCurrency,_tmpDate)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no filter on read, so read alerts stay in this list until clearAlerts deletes them.
   */
  override fun observeAlerts(): Flow<List<AlertEntity>> {
    val _sql: String = "SELECT * FROM alert ORDER BY createdAt DESC"
    // The flow re-runs whenever the alert table changes and lists the newest createdAt first. Row
    // mapping is handed to observeAlertsResult with this SQL and connection.
    return createFlow(__db, false, arrayOf("alert")) { _connection -> observeAlertsResult(_sql, _connection) }
  }

  // Reads every row of the given alert query into AlertEntity items.
  private fun observeAlertsResult(_sql: String, _connection: SQLiteConnection): List<AlertEntity> {
    // Prepares the alert SQL on each re-run; id is read as a long, the same type the alert adapter
    // binds.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
      val _result: MutableList<AlertEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: AlertEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpType: String
        _tmpType = _stmt.getText(_columnIndexOfType)
        val _tmpMessage: String
        _tmpMessage = _stmt.getText(_columnIndexOfMessage)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpRead: Boolean
        // read uses the nonzero-is-true rule inline.
        _tmpRead = _stmt.getLong(_columnIndexOfRead).toInt() != 0
        _item = AlertEntity(_tmpId,_tmpSetNum,_tmpType,_tmpMessage,_tmpCreatedAt,_tmpRead)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The whole rb_set_snapshot table, in no fixed order.
   */
  override suspend fun rbSetSnapshot(): List<RbSetSnapshotEntity> {
    val _sql: String = "SELECT * FROM rb_set_snapshot"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<RbSetSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RbSetSnapshotEntity
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          _item = RbSetSnapshotEntity(_tmpSetNum,_tmpQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The whole rb_part_snapshot table, in no fixed order.
   */
  override suspend fun rbPartSnapshot(): List<RbPartSnapshotEntity> {
    val _sql: String = "SELECT * FROM rb_part_snapshot"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPartNum: Int = getColumnIndexOrThrow(_stmt, "partNum")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "colorId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<RbPartSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RbPartSnapshotEntity
          val _tmpPartNum: String
          _tmpPartNum = _stmt.getText(_columnIndexOfPartNum)
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          _item = RbPartSnapshotEntity(_tmpPartNum,_tmpColorId,_tmpQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets lastCatalogFetch for one set inside a write transaction. Other columns, updatedAt
   * included, are left as they were.
   */
  override suspend fun markCatalogFetched(setNum: String, time: Long) {
    val _sql: String = "UPDATE catalog_set SET lastCatalogFetch = ? WHERE setNum = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // time binds to 1 and setNum to 2, matching the order of the placeholders in the SQL.
        _stmt.bindLong(_argIndex, time)
        _argIndex = 2
        _stmt.bindText(_argIndex, setNum)
        // step executes the update. When no row has this setNum, nothing changes and no error is
        // raised, so the call never creates a set.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Price counterpart of markCatalogFetched; it sets only lastPriceFetch.
   */
  override suspend fun markPriceFetched(setNum: String, time: Long) {
    val _sql: String = "UPDATE catalog_set SET lastPriceFetch = ? WHERE setNum = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, time)
        _argIndex = 2
        _stmt.bindText(_argIndex, setNum)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes a set's kind and stamps updatedAt with time in one statement. Parameters bind as kind
   * 1, time 2, setNum 3.
   */
  override suspend fun setKind(
    setNum: String,
    kind: String,
    time: Long,
  ) {
    val _sql: String = "UPDATE catalog_set SET kind = ?, updatedAt = ? WHERE setNum = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindLong(_argIndex, time)
        _argIndex = 3
        _stmt.bindText(_argIndex, setNum)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes notFoundBy for one set without touching updatedAt.
   */
  override suspend fun setNotFound(setNum: String, notFoundBy: String) {
    val _sql: String = "UPDATE catalog_set SET notFoundBy = ? WHERE setNum = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, notFoundBy)
        _argIndex = 2
        _stmt.bindText(_argIndex, setNum)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every catalog set that has no non-deleted copy. A set whose copies are all
   * soft-deleted is removed too, while those copy rows stay.
   */
  override suspend fun deleteOrphanSets() {
    val _sql: String =
        "DELETE FROM catalog_set WHERE setNum NOT IN (SELECT setNum FROM copy WHERE deleted = 0)"
    // Example: sets S1 and S2, an active copy of S1 and a soft-deleted copy of S2. S2's catalog
    // row is deleted and S1's is kept.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the field value identified by set, field and source together, so other sources for the
   * same field survive.
   */
  override suspend fun deleteFieldValue(
    setNum: String,
    field: String,
    source: String,
  ) {
    val _sql: String = "DELETE FROM field_value WHERE setNum = ? AND field = ? AND source = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, setNum)
        _argIndex = 2
        _stmt.bindText(_argIndex, field)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes journal entries strictly older than before; an entry whose at equals before is kept.
   */
  override suspend fun pruneJournalBefore(before: Long) {
    val _sql: String = "DELETE FROM journal WHERE at < ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the keep newest entries by at and deletes the rest. With 150 entries and keep 100, the
   * 50 oldest go. keep 0 deletes everything, and a negative keep is treated by SQLite as no limit,
   * so nothing is deleted.
   */
  override suspend fun pruneJournalKeep(keep: Int) {
    val _sql: String =
        "DELETE FROM journal WHERE id NOT IN (SELECT id FROM journal ORDER BY at DESC LIMIT ?)"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Entries tied at the cut-off value of at are kept or deleted in no fixed order.
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Hard-deletes every inventory part row of one set; this table has no soft-delete flag.
   */
  override suspend fun deleteInventoryParts(setNum: String) {
    val _sql: String = "DELETE FROM inventory_part WHERE setNum = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, setNum)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Hard-deletes every inventory minifig row of one set.
   */
  override suspend fun deleteInventoryMinifigs(setNum: String) {
    val _sql: String = "DELETE FROM inventory_minifig WHERE setNum = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, setNum)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets read = 1 on every alert in one statement; there is no per-alert form in this class.
   */
  override suspend fun markAlertsRead() {
    val _sql: String = "UPDATE alert SET read = 1"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every alert; observeAlerts then emits an empty list.
   */
  override suspend fun clearAlerts() {
    val _sql: String = "DELETE FROM alert"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties rb_set_snapshot. insertRbSetSnapshot on its own only adds or replaces rows.
   */
  override suspend fun clearRbSetSnapshot() {
    val _sql: String = "DELETE FROM rb_set_snapshot"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties rb_part_snapshot in one write transaction.
   */
  override suspend fun clearRbPartSnapshot() {
    val _sql: String = "DELETE FROM rb_part_snapshot"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Reads every row of the given part_order query into PartOrderEntity items.
  private fun observePartOrdersQuery(_sql: String, _connection: SQLiteConnection): List<PartOrderEntity> {
    // Called from observePartOrders on each re-run; the SQL carries no parameters.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "listName")
      val _columnIndexOfWantedListId: Int = getColumnIndexOrThrow(_stmt, "wantedListId")
      val _columnIndexOfOrderRef: Int = getColumnIndexOrThrow(_stmt, "orderRef")
      val _columnIndexOfItems: Int = getColumnIndexOrThrow(_stmt, "items")
      val _columnIndexOfReceived: Int = getColumnIndexOrThrow(_stmt, "received")
      val _columnIndexOfStatusAt: Int = getColumnIndexOrThrow(_stmt, "statusAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _result: MutableList<PartOrderEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: PartOrderEntity
        val _tmpCopyId: String
        _tmpCopyId = _stmt.getText(_columnIndexOfCopyId)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpListName: String
        _tmpListName = _stmt.getText(_columnIndexOfListName)
        val _tmpWantedListId: String
        _tmpWantedListId = _stmt.getText(_columnIndexOfWantedListId)
        val _tmpOrderRef: String
        _tmpOrderRef = _stmt.getText(_columnIndexOfOrderRef)
        val _tmpItems: String
        _tmpItems = _stmt.getText(_columnIndexOfItems)
        val _tmpReceived: String
        _tmpReceived = _stmt.getText(_columnIndexOfReceived)
        val _tmpStatusAt: Long
        _tmpStatusAt = _stmt.getLong(_columnIndexOfStatusAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp != 0
        _item = PartOrderEntity(_tmpCopyId,_tmpStatus,_tmpListName,_tmpWantedListId,_tmpOrderRef,_tmpItems,_tmpReceived,_tmpStatusAt,_tmpUpdatedAt,_tmpDeleted)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Companion members are shared by all instances. Besides the converter list, it holds two
   * copy-mapping helpers that need no instance state.
   */
  public companion object {
    /**
     * Returns an empty list, stating that none of this DAO's columns need a type converter; every
     * value read here is text, an integer or a double.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Maps every row of a copy query into CopyEntity and keeps soft-deleted rows when the SQL does
     * not filter them. It is reached from allCopiesIncludingDeleted.
     */
    private fun allCopiesIncludingDeletedLambda49(_sql: String, _connection: SQLiteConnection):
        List<CopyEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
        val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
        val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
        val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
        val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
        val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
        val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
        val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
        val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
        val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt,
            "instructionsPresent")
        val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
        val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
        val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
        val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
        val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
        val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
        val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
        val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
        val _result: MutableList<CopyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CopyEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDisplayed).toInt()
          _tmpDisplayed = _tmp != 0
          val _tmpSold: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSold).toInt()
          _tmpSold = _tmp_1 != 0
          val _tmpLent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfLent).toInt()
          _tmpLent = _tmp_2 != 0
          val _tmpLentTo: String
          _tmpLentTo = _stmt.getText(_columnIndexOfLentTo)
          val _tmpWishlist: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWishlist).toInt()
          _tmpWishlist = _tmp_3 != 0
          val _tmpPartsChecked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
          _tmpPartsChecked = _tmp_4 != 0
          val _tmpMinifigsComplete: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
          }
          _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
          val _tmpBoxPresent: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfBoxPresent)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
          }
          _tmpBoxPresent = _tmp_6?.let { it != 0 }
          val _tmpInstructionsPresent: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
          }
          _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
          val _tmpStickersPresent: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfStickersPresent)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
          }
          _tmpStickersPresent = _tmp_8?.let { it != 0 }
          val _tmpPurchaseDate: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
            _tmpPurchaseDate = null
          } else {
            _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
          }
          val _tmpBuildDate: Long?
          if (_stmt.isNull(_columnIndexOfBuildDate)) {
            _tmpBuildDate = null
          } else {
            _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseCurrency: String
          _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_9 != 0
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSoldDate: Long?
          if (_stmt.isNull(_columnIndexOfSoldDate)) {
            _tmpSoldDate = null
          } else {
            _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
          }
          val _tmpSoldPrice: Double?
          if (_stmt.isNull(_columnIndexOfSoldPrice)) {
            _tmpSoldPrice = null
          } else {
            _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
          }
          val _tmpLentSince: Long?
          if (_stmt.isNull(_columnIndexOfLentSince)) {
            _tmpLentSince = null
          } else {
            _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpFigCode: String
          _tmpFigCode = _stmt.getText(_columnIndexOfFigCode)
          val _tmpGift: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfGift).toInt()
          _tmpGift = _tmp_10 != 0
          val _tmpGiftFrom: String
          _tmpGiftFrom = _stmt.getText(_columnIndexOfGiftFrom)
          val _tmpDismantledAt: Long?
          if (_stmt.isNull(_columnIndexOfDismantledAt)) {
            _tmpDismantledAt = null
          } else {
            _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
          }
          _item = CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    // Runs the given query with the set number bound to its only parameter and maps every row to a CopyEntity.
    private fun copiesOfSetQuery(_sql: String, setNum: String, _connection: SQLiteConnection): List<CopyEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex is a val because only one parameter is bound.
        val _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
        val _columnIndexOfBuildStatus: Int = getColumnIndexOrThrow(_stmt, "buildStatus")
        val _columnIndexOfDisplayed: Int = getColumnIndexOrThrow(_stmt, "displayed")
        val _columnIndexOfSold: Int = getColumnIndexOrThrow(_stmt, "sold")
        val _columnIndexOfLent: Int = getColumnIndexOrThrow(_stmt, "lent")
        val _columnIndexOfLentTo: Int = getColumnIndexOrThrow(_stmt, "lentTo")
        val _columnIndexOfWishlist: Int = getColumnIndexOrThrow(_stmt, "wishlist")
        val _columnIndexOfPartsChecked: Int = getColumnIndexOrThrow(_stmt, "partsChecked")
        val _columnIndexOfMinifigsComplete: Int = getColumnIndexOrThrow(_stmt, "minifigsComplete")
        val _columnIndexOfBoxPresent: Int = getColumnIndexOrThrow(_stmt, "boxPresent")
        val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt, "instructionsPresent")
        val _columnIndexOfStickersPresent: Int = getColumnIndexOrThrow(_stmt, "stickersPresent")
        val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
        val _columnIndexOfBuildDate: Int = getColumnIndexOrThrow(_stmt, "buildDate")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseCurrency: Int = getColumnIndexOrThrow(_stmt, "purchaseCurrency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSoldDate: Int = getColumnIndexOrThrow(_stmt, "soldDate")
        val _columnIndexOfSoldPrice: Int = getColumnIndexOrThrow(_stmt, "soldPrice")
        val _columnIndexOfLentSince: Int = getColumnIndexOrThrow(_stmt, "lentSince")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfFigCode: Int = getColumnIndexOrThrow(_stmt, "figCode")
        val _columnIndexOfGift: Int = getColumnIndexOrThrow(_stmt, "gift")
        val _columnIndexOfGiftFrom: Int = getColumnIndexOrThrow(_stmt, "giftFrom")
        val _columnIndexOfDismantledAt: Int = getColumnIndexOrThrow(_stmt, "dismantledAt")
        val _result: MutableList<CopyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CopyEntity
          // Each local here is declared and initialised in one statement; the mapping matches the
          // other copy readers.
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          val _tmp: Int = _stmt.getLong(_columnIndexOfDisplayed).toInt()
          _tmpDisplayed = _tmp != 0
          val _tmpSold: Boolean
          val _tmp_1: Int = _stmt.getLong(_columnIndexOfSold).toInt()
          _tmpSold = _tmp_1 != 0
          val _tmpLent: Boolean
          val _tmp_2: Int = _stmt.getLong(_columnIndexOfLent).toInt()
          _tmpLent = _tmp_2 != 0
          val _tmpLentTo: String = _stmt.getText(_columnIndexOfLentTo)
          val _tmpWishlist: Boolean
          val _tmp_3: Int = _stmt.getLong(_columnIndexOfWishlist).toInt()
          _tmpWishlist = _tmp_3 != 0
          val _tmpPartsChecked: Boolean
          val _tmp_4: Int = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
          _tmpPartsChecked = _tmp_4 != 0
          val _tmpMinifigsComplete: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
          }
          _tmpMinifigsComplete = _tmp_5?.let { it != 0 }
          val _tmpBoxPresent: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfBoxPresent)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfBoxPresent).toInt()
          }
          _tmpBoxPresent = _tmp_6?.let { it != 0 }
          val _tmpInstructionsPresent: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfInstructionsPresent)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfInstructionsPresent).toInt()
          }
          _tmpInstructionsPresent = _tmp_7?.let { it != 0 }
          val _tmpStickersPresent: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfStickersPresent)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfStickersPresent).toInt()
          }
          _tmpStickersPresent = _tmp_8?.let { it != 0 }
          val _tmpPurchaseDate: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseDate)) {
            _tmpPurchaseDate = null
          } else {
            _tmpPurchaseDate = _stmt.getLong(_columnIndexOfPurchaseDate)
          }
          val _tmpBuildDate: Long?
          if (_stmt.isNull(_columnIndexOfBuildDate)) {
            _tmpBuildDate = null
          } else {
            _tmpBuildDate = _stmt.getLong(_columnIndexOfBuildDate)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseCurrency: String = _stmt.getText(_columnIndexOfPurchaseCurrency)
          val _tmpNotes: String = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_9: Int = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_9 != 0
          val _tmpVariant: String = _stmt.getText(_columnIndexOfVariant)
          val _tmpSoldDate: Long?
          if (_stmt.isNull(_columnIndexOfSoldDate)) {
            _tmpSoldDate = null
          } else {
            _tmpSoldDate = _stmt.getLong(_columnIndexOfSoldDate)
          }
          val _tmpSoldPrice: Double?
          if (_stmt.isNull(_columnIndexOfSoldPrice)) {
            _tmpSoldPrice = null
          } else {
            _tmpSoldPrice = _stmt.getDouble(_columnIndexOfSoldPrice)
          }
          val _tmpLentSince: Long?
          if (_stmt.isNull(_columnIndexOfLentSince)) {
            _tmpLentSince = null
          } else {
            _tmpLentSince = _stmt.getLong(_columnIndexOfLentSince)
          }
          val _tmpTags: String = _stmt.getText(_columnIndexOfTags)
          val _tmpFigCode: String = _stmt.getText(_columnIndexOfFigCode)
          val _tmpGift: Boolean
          val _tmp_10: Int = _stmt.getLong(_columnIndexOfGift).toInt()
          _tmpGift = _tmp_10 != 0
          val _tmpGiftFrom: String = _stmt.getText(_columnIndexOfGiftFrom)
          val _tmpDismantledAt: Long?
          if (_stmt.isNull(_columnIndexOfDismantledAt)) {
            _tmpDismantledAt = null
          } else {
            _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
          }
          // Positional construction split over several lines, in the same order as the other
          // CopyEntity calls.
          _item = CopyEntity(_tmpId, _tmpSetNum, _tmpBuildStatus, _tmpDisplayed, _tmpSold, _tmpLent,
              _tmpLentTo, _tmpWishlist, _tmpPartsChecked, _tmpMinifigsComplete, _tmpBoxPresent,
              _tmpInstructionsPresent, _tmpStickersPresent, _tmpPurchaseDate, _tmpBuildDate,
              _tmpPurchasePrice, _tmpPurchaseCurrency, _tmpNotes, _tmpCreatedAt, _tmpUpdatedAt, _tmpDeleted,
              _tmpVariant, _tmpSoldDate, _tmpSoldPrice, _tmpLentSince, _tmpTags, _tmpFigCode, _tmpGift,
              _tmpGiftFrom, _tmpDismantledAt)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
