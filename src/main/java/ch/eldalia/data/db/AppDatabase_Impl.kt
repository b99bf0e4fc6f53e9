/*
 * Describes a SQLite schema of twenty tables to the Room library and supplies the hooks Room calls
 * when it creates, opens, migrates, validates or clears the database file. Room gets an open
 * delegate from createOpenDelegate. On a file with no schema it runs createAllTables, on every
 * open it attaches change tracking, and it checks each table against the column, key and index
 * description held in onValidateSchema. The same twenty table names appear in creation, dropping,
 * validation, the invalidation tracker and clearAllTables, so adding or renaming a table means
 * changing all five places. Data access goes through a single BrikoDao that is built on first
 * request.
 */
package ch.eldalia.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Gives AppDatabase its concrete schema hooks; the suppressed warnings cover the
 * underscore-prefixed local names used in every method below and the unchecked casts.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Holds the only BrikoDao this database hands out. Kotlin's lazy uses synchronized
   * initialization by default, so concurrent first calls to dao() still construct exactly one
   * BrikoDao_Impl, bound to this database instance.
   */
  private val _brikoDao: Lazy<BrikoDao> = lazy {
    // Passing this lets the DAO run its queries through this database and its connections.
    BrikoDao_Impl(this)
  }

  /**
   * Builds the delegate Room consults when the file is opened. It carries the schema version and
   * two identity hash strings, which Room compares with what the file records to decide whether
   * the stored schema matches this one.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash string here must stay identical to the value that createAllTables writes into
    // room_master_table; if they differed, a file created by this very code would not match the
    // delegate that created it.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11, "1b061e0c72373a826d7e0307fc28f3e7", "d9caadfe3eeb0d07494ea74b2edbfcaa") {
      // Runs on a file that has no schema yet. Every statement uses IF NOT EXISTS, so a table or
      // index that already exists under the same name is left exactly as it is, even if its
      // columns differ from the definition here; onValidateSchema is what catches such a
      // difference.
      public override fun createAllTables(connection: SQLiteConnection) {
        // catalog_set has one row per setNum, and bricksetId is its only nullable column. Every
        // other column is NOT NULL, so each insert has to supply lastCatalogFetch, lastPriceFetch,
        // updatedAt and notFoundBy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_set` (`setNum` TEXT NOT NULL, `kind` TEXT NOT NULL, `bricksetId` INTEGER, `lastCatalogFetch` INTEGER NOT NULL, `lastPriceFetch` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `notFoundBy` TEXT NOT NULL, PRIMARY KEY(`setNum`))")
        // field_value is keyed on setNum, field and source together, so one field of one set can
        // hold a separate value per source. For example, rows (s1, name, A) and (s1, name, B) can
        // coexist, while a second (s1, name, A) row collides with the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `field_value` (`setNum` TEXT NOT NULL, `field` TEXT NOT NULL, `source` TEXT NOT NULL, `value` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`setNum`, `field`, `source`))")
        // field_choice keeps at most one row per setNum and field. Unlike in field_value, source
        // is not part of the key here and may be NULL, so a row can exist with no source recorded.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `field_choice` (`setNum` TEXT NOT NULL, `field` TEXT NOT NULL, `source` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`setNum`, `field`))")
        // copy is the widest table, with thirty columns keyed on a TEXT id. Eleven columns accept
        // NULL: the four presence flags starting at minifigsComplete, purchaseDate, buildDate,
        // purchasePrice, soldDate, soldPrice, lentSince and dismantledAt. Every TEXT column is NOT
        // NULL, so text with no value still has to be written as some non-null string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `copy` (`id` TEXT NOT NULL, `setNum` TEXT NOT NULL, `buildStatus` TEXT NOT NULL, `displayed` INTEGER NOT NULL, `sold` INTEGER NOT NULL, `lent` INTEGER NOT NULL, `lentTo` TEXT NOT NULL, `wishlist` INTEGER NOT NULL, `partsChecked` INTEGER NOT NULL, `minifigsComplete` INTEGER, `boxPresent` INTEGER, `instructionsPresent` INTEGER, `stickersPresent` INTEGER, `purchaseDate` INTEGER, `buildDate` INTEGER, `purchasePrice` REAL, `purchaseCurrency` TEXT NOT NULL, `notes` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `variant` TEXT NOT NULL, `soldDate` INTEGER, `soldPrice` REAL, `lentSince` INTEGER, `tags` TEXT NOT NULL, `figCode` TEXT NOT NULL, `gift` INTEGER NOT NULL, `giftFrom` TEXT NOT NULL, `dismantledAt` INTEGER, PRIMARY KEY(`id`))")
        // Non-unique index on copy.setNum. The copy block in onValidateSchema declares the same
        // index name, column and sort order, and any difference there fails validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_copy_setNum` ON `copy` (`setNum`)")
        // missing_part is keyed on its own id, not on copyId, so one copy can have any number of
        // missing_part rows; they are reached through the copyId index created next.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `missing_part` (`id` TEXT NOT NULL, `copyId` TEXT NOT NULL, `partNum` TEXT NOT NULL, `colorId` INTEGER NOT NULL, `quantity` INTEGER NOT NULL, `blPartId` TEXT, `blColorId` INTEGER, `partName` TEXT NOT NULL, `colorName` TEXT NOT NULL, `imgUrl` TEXT, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_missing_part_copyId` ON `missing_part` (`copyId`)")
        // loose_part is keyed on id, not on partNum and colorId, so the same part in the same
        // color can appear in several rows. The composite index created next is non-unique and
        // only speeds up lookups by that pair.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `loose_part` (`id` TEXT NOT NULL, `partNum` TEXT NOT NULL, `colorId` INTEGER NOT NULL, `quantity` INTEGER NOT NULL, `blPartId` TEXT, `blColorId` INTEGER, `partName` TEXT NOT NULL, `colorName` TEXT NOT NULL, `imgUrl` TEXT, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `tags` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_loose_part_partNum_colorId` ON `loose_part` (`partNum`, `colorId`)")
        // inventory_part has a four-column key: setNum, partNum, colorId and isSpare. One set can
        // therefore list the same part in the same color once per distinct isSpare value, for
        // example as one regular row and one spare row, each with its own quantity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inventory_part` (`setNum` TEXT NOT NULL, `partNum` TEXT NOT NULL, `colorId` INTEGER NOT NULL, `isSpare` INTEGER NOT NULL, `quantity` INTEGER NOT NULL, `partName` TEXT NOT NULL, `colorName` TEXT NOT NULL, `rgb` TEXT NOT NULL, `imgUrl` TEXT, `blPartId` TEXT, `blColorId` INTEGER, PRIMARY KEY(`setNum`, `partNum`, `colorId`, `isSpare`))")
        // inventory_minifig allows one row per figure per set; repeats of a figure within a set
        // are expressed through quantity rather than extra rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inventory_minifig` (`setNum` TEXT NOT NULL, `figNum` TEXT NOT NULL, `name` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `imgUrl` TEXT, PRIMARY KEY(`setNum`, `figNum`))")
        // rb_color is keyed by an INTEGER id that has no AUTOINCREMENT, unlike price_snapshot and
        // alert. blId is its only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rb_color` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `rgb` TEXT NOT NULL, `isTrans` INTEGER NOT NULL, `blId` INTEGER, PRIMARY KEY(`id`))")
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the row with
        // the highest id is deleted. Because setNum is not part of the key, a set can collect any
        // number of price_snapshot rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `price_snapshot` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `setNum` TEXT NOT NULL, `kind` TEXT NOT NULL, `source` TEXT NOT NULL, `amount` REAL NOT NULL, `currency` TEXT NOT NULL, `date` INTEGER NOT NULL)")
        // The composite index on (setNum, kind) serves filters on setNum alone as well as on
        // setNum with kind, because SQLite can use a leading prefix of a composite index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_price_snapshot_setNum_kind` ON `price_snapshot` (`setNum`, `kind`)")
        // alert also gets increasing AUTOINCREMENT ids, and every one of its columns is NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `alert` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `setNum` TEXT NOT NULL, `type` TEXT NOT NULL, `message` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `read` INTEGER NOT NULL)")
        // rb_set_snapshot holds one row per setNum, with a required quantity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rb_set_snapshot` (`setNum` TEXT NOT NULL, `quantity` INTEGER NOT NULL, PRIMARY KEY(`setNum`))")
        // rb_part_snapshot holds one row per (partNum, colorId) pair. The same partNum in two
        // colors gives two rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rb_part_snapshot` (`partNum` TEXT NOT NULL, `colorId` INTEGER NOT NULL, `quantity` INTEGER NOT NULL, PRIMARY KEY(`partNum`, `colorId`))")
        // series_variant is keyed on variantNum, so a variant belongs to exactly one seriesNum
        // row. imgUrl is its only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_variant` (`variantNum` TEXT NOT NULL, `seriesNum` TEXT NOT NULL, `name` TEXT NOT NULL, `imgUrl` TEXT, `position` INTEGER NOT NULL, `manual` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`variantNum`))")
        // Non-unique index so that all variants of one seriesNum can be found without scanning the
        // table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_variant_seriesNum` ON `series_variant` (`seriesNum`)")
        // fig_code maps each code to one series and variant. variantName is stored alongside
        // variantNum, and every column is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fig_code` (`code` TEXT NOT NULL, `seriesNum` TEXT NOT NULL, `variantNum` TEXT NOT NULL, `variantName` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`code`))")
        // journal rows are keyed by a TEXT id. restoredAt is the only nullable column, so every
        // other field, including snapshot and copyId, needs a non-null value on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `journal` (`id` TEXT NOT NULL, `at` INTEGER NOT NULL, `device` TEXT NOT NULL, `type` TEXT NOT NULL, `setNum` TEXT NOT NULL, `copyId` TEXT NOT NULL, `text` TEXT NOT NULL, `snapshot` TEXT NOT NULL, `restoredAt` INTEGER, PRIMARY KEY(`id`))")
        // journal gets two independent single-column indexes, on setNum and on at, rather than one
        // composite index; the validation block lists both.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_journal_setNum` ON `journal` (`setNum`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_journal_at` ON `journal` (`at`)")
        // tracked_link is keyed on id, and several rows may share a setNum. price and inStock are
        // its only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracked_link` (`id` TEXT NOT NULL, `setNum` TEXT NOT NULL, `url` TEXT NOT NULL, `shop` TEXT NOT NULL, `price` REAL, `currency` TEXT NOT NULL, `inStock` INTEGER, `lastCheck` INTEGER NOT NULL, `lastError` TEXT NOT NULL, `auto` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracked_link_setNum` ON `tracked_link` (`setNum`)")
        // part_order uses copyId as its whole key, so each copy id has at most one order row, and
        // writing another row for the same copyId collides with it. items and received are
        // required TEXT columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `part_order` (`copyId` TEXT NOT NULL, `status` TEXT NOT NULL, `listName` TEXT NOT NULL, `wantedListId` TEXT NOT NULL, `orderRef` TEXT NOT NULL, `items` TEXT NOT NULL, `received` TEXT NOT NULL, `statusAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`copyId`))")
        // copy_photo stores both copyId and setNum, and each has its own index, so photos can be
        // listed per copy or per set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `copy_photo` (`id` TEXT NOT NULL, `copyId` TEXT NOT NULL, `setNum` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `cover` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_copy_photo_copyId` ON `copy_photo` (`copyId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_copy_photo_setNum` ON `copy_photo` (`setNum`)")
        // loose_fig is keyed on its own id, so the same figId may appear in several rows, each
        // with its own quantity and note.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `loose_fig` (`id` TEXT NOT NULL, `figId` TEXT NOT NULL, `name` TEXT NOT NULL, `imgUrl` TEXT, `quantity` INTEGER NOT NULL, `note` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table holds Room's record of the schema identity. It is not among the tables
        // named by dropAllTables, the invalidation tracker or clearAllTables, so none of those
        // touch it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps this table at a single row: running it again
        // overwrites the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b061e0c72373a826d7e0307fc28f3e7')")
      }

      // Drops all twenty entity tables when Room rebuilds the file from nothing. SQLite removes
      // each table's indexes along with it, and room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // IF EXISTS lets the drop succeed on a file where some of these tables were never created.
        connection.execSQL("DROP TABLE IF EXISTS `catalog_set`")
        connection.execSQL("DROP TABLE IF EXISTS `field_value`")
        connection.execSQL("DROP TABLE IF EXISTS `field_choice`")
        connection.execSQL("DROP TABLE IF EXISTS `copy`")
        connection.execSQL("DROP TABLE IF EXISTS `missing_part`")
        connection.execSQL("DROP TABLE IF EXISTS `loose_part`")
        connection.execSQL("DROP TABLE IF EXISTS `inventory_part`")
        connection.execSQL("DROP TABLE IF EXISTS `inventory_minifig`")
        connection.execSQL("DROP TABLE IF EXISTS `rb_color`")
        connection.execSQL("DROP TABLE IF EXISTS `price_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `alert`")
        connection.execSQL("DROP TABLE IF EXISTS `rb_set_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `rb_part_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `series_variant`")
        connection.execSQL("DROP TABLE IF EXISTS `fig_code`")
        connection.execSQL("DROP TABLE IF EXISTS `journal`")
        connection.execSQL("DROP TABLE IF EXISTS `tracked_link`")
        connection.execSQL("DROP TABLE IF EXISTS `part_order`")
        connection.execSQL("DROP TABLE IF EXISTS `copy_photo`")
        connection.execSQL("DROP TABLE IF EXISTS `loose_fig`")
      }

      // No rows are seeded after creation; the schema itself comes entirely from createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open. It attaches the invalidation tracker to this connection, so writes
      // made through Room reach observers of the tracker built in createInvalidationTracker.
      public override fun onOpen(connection: SQLiteConnection) {
        // This has to happen on open and not only on creation, because an existing file skips
        // createAllTables but still needs change tracking.
        internalInitInvalidationTracker(connection)
      }

      // Before any migration step runs, Room's helper removes full-text-search synchronization
      // triggers from the file. None of the tables created here is a full-text-search table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work follows migrations here; the schema check lives in onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares the twenty tables one at a time, from catalog_set through loose_fig, with the
      // schema actually present in the file. It returns at the first mismatch, so the message
      // names only that table and later tables go unexamined. Each block builds an expected column
      // map, a foreign key set and an index set, reads the real table, and compares the two
      // descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Columns are keyed by name, so the order of the put calls plays no part in the
        // comparison. Each Column gives the name, declared type, NOT NULL flag, primary key
        // position (0 when outside the key, otherwise its 1-based place in the key), default value
        // and origin.
        val _columnsCatalogSet: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 on setNum, with 0 on every other column, makes setNum the whole primary key
        // of catalog_set.
        _columnsCatalogSet.put("setNum", TableInfo.Column("setNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSet.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches the missing NOT NULL on bricksetId in createAllTables; the two
        // declarations must agree, or even a freshly created file fails validation.
        _columnsCatalogSet.put("bricksetId", TableInfo.Column("bricksetId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSet.put("lastCatalogFetch", TableInfo.Column("lastCatalogFetch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSet.put("lastPriceFetch", TableInfo.Column("lastPriceFetch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSet.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSet.put("notFoundBy", TableInfo.Column("notFoundBy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This set stays empty in every block, since no CREATE TABLE statement declares foreign
        // keys; that matches clearAllTables passing false.
        val _foreignKeysCatalogSet: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // catalog_set has no secondary index, so its expected index set stays empty; an index
        // added to the file but not listed here would break equality.
        val _indicesCatalogSet: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogSet: TableInfo = TableInfo("catalog_set", _columnsCatalogSet, _foreignKeysCatalogSet, _indicesCatalogSet)
        // read looks up the table's current columns, foreign keys and indexes through the open
        // connection. For a table missing from the file the result does not equal the expected
        // description, and validation fails at that table.
        val _existingCatalogSet: TableInfo = read(connection, "catalog_set")
        // TableInfo equality decides compatibility, not the text of the CREATE statement. A column
        // added by a migration therefore passes as long as its name, type, nullability and key
        // position match.
        if (!_infoCatalogSet.equals(_existingCatalogSet)) {
          // trimMargin strips each line's leading whitespace up to the pipe marker. The message
          // becomes the table name with its entity class, an Expected section and a Found section,
          // with the two TableInfo descriptions appended as text.
          return ValidationResult(false, """
              |catalog_set(ch.eldalia.data.db.CatalogSetEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogSet + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogSet)
        }
        // Positions 1, 2 and 3 on setNum, field and source encode the key order; swapping two of
        // them would no longer match PRIMARY KEY(setNum, field, source) as created.
        val _columnsFieldValue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFieldValue.put("setNum", TableInfo.Column("setNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValue.put("field", TableInfo.Column("field", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValue.put("source", TableInfo.Column("source", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValue.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValue.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFieldValue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFieldValue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFieldValue: TableInfo = TableInfo("field_value", _columnsFieldValue, _foreignKeysFieldValue, _indicesFieldValue)
        val _existingFieldValue: TableInfo = read(connection, "field_value")
        if (!_infoFieldValue.equals(_existingFieldValue)) {
          return ValidationResult(false, """
              |field_value(ch.eldalia.data.db.FieldValueEntity).
              | Expected:
              |""".trimMargin() + _infoFieldValue + """
              |
              | Found:
              |""".trimMargin() + _existingFieldValue)
        }
        // field_choice keeps only two key positions, setNum and field, one fewer than field_value.
        val _columnsFieldChoice: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFieldChoice.put("setNum", TableInfo.Column("setNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldChoice.put("field", TableInfo.Column("field", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // source is declared both nullable and outside the key here, matching the field_choice
        // CREATE statement.
        _columnsFieldChoice.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldChoice.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFieldChoice: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFieldChoice: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFieldChoice: TableInfo = TableInfo("field_choice", _columnsFieldChoice, _foreignKeysFieldChoice, _indicesFieldChoice)
        val _existingFieldChoice: TableInfo = read(connection, "field_choice")
        if (!_infoFieldChoice.equals(_existingFieldChoice)) {
          return ValidationResult(false, """
              |field_choice(ch.eldalia.data.db.FieldChoiceEntity).
              | Expected:
              |""".trimMargin() + _infoFieldChoice + """
              |
              | Found:
              |""".trimMargin() + _existingFieldChoice)
        }
        // All thirty columns of copy have to appear in this map. Leaving one out, or adding a
        // column to the entity without a migration that creates it, makes the copy comparison
        // fail.
        val _columnsCopy: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCopy.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("setNum", TableInfo.Column("setNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("buildStatus", TableInfo.Column("buildStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("displayed", TableInfo.Column("displayed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("sold", TableInfo.Column("sold", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("lent", TableInfo.Column("lent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("lentTo", TableInfo.Column("lentTo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("wishlist", TableInfo.Column("wishlist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("partsChecked", TableInfo.Column("partsChecked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("minifigsComplete", TableInfo.Column("minifigsComplete", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("boxPresent", TableInfo.Column("boxPresent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("instructionsPresent", TableInfo.Column("instructionsPresent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("stickersPresent", TableInfo.Column("stickersPresent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("purchaseDate", TableInfo.Column("purchaseDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("buildDate", TableInfo.Column("buildDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("purchasePrice", TableInfo.Column("purchasePrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("purchaseCurrency", TableInfo.Column("purchaseCurrency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("variant", TableInfo.Column("variant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("soldDate", TableInfo.Column("soldDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("soldPrice", TableInfo.Column("soldPrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("lentSince", TableInfo.Column("lentSince", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("figCode", TableInfo.Column("figCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("gift", TableInfo.Column("gift", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("giftFrom", TableInfo.Column("giftFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("dismantledAt", TableInfo.Column("dismantledAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCopy: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCopy: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each index entry records its name, uniqueness (false here), columns and one sort order
        // per column. The name takes part in the comparison, so it must equal index_copy_setNum
        // exactly as created.
        _indicesCopy.add(TableInfo.Index("index_copy_setNum", false, listOf("setNum"), listOf("ASC")))
        val _infoCopy: TableInfo = TableInfo("copy", _columnsCopy, _foreignKeysCopy, _indicesCopy)
        val _existingCopy: TableInfo = read(connection, "copy")
        if (!_infoCopy.equals(_existingCopy)) {
          return ValidationResult(false, """
              |copy(ch.eldalia.data.db.CopyEntity).
              | Expected:
              |""".trimMargin() + _infoCopy + """
              |
              | Found:
              |""".trimMargin() + _existingCopy)
        }
        // missing_part is checked with its twelve columns and its single copyId index.
        val _columnsMissingPart: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMissingPart.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("copyId", TableInfo.Column("copyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("partNum", TableInfo.Column("partNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("colorId", TableInfo.Column("colorId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("blPartId", TableInfo.Column("blPartId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("blColorId", TableInfo.Column("blColorId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("partName", TableInfo.Column("partName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("colorName", TableInfo.Column("colorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("imgUrl", TableInfo.Column("imgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissingPart.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMissingPart: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMissingPart: MutableSet<TableInfo.Index> = mutableSetOf()
        // This is the copyId index that createAllTables builds for missing_part.
        _indicesMissingPart.add(TableInfo.Index("index_missing_part_copyId", false, listOf("copyId"), listOf("ASC")))
        val _infoMissingPart: TableInfo = TableInfo("missing_part", _columnsMissingPart, _foreignKeysMissingPart, _indicesMissingPart)
        val _existingMissingPart: TableInfo = read(connection, "missing_part")
        if (!_infoMissingPart.equals(_existingMissingPart)) {
          return ValidationResult(false, """
              |missing_part(ch.eldalia.data.db.MissingPartEntity).
              | Expected:
              |""".trimMargin() + _infoMissingPart + """
              |
              | Found:
              |""".trimMargin() + _existingMissingPart)
        }
        // loose_part mirrors missing_part's part columns but has tags instead of copyId, and a
        // different index.
        val _columnsLoosePart: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLoosePart.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("partNum", TableInfo.Column("partNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("colorId", TableInfo.Column("colorId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("blPartId", TableInfo.Column("blPartId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("blColorId", TableInfo.Column("blColorId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("partName", TableInfo.Column("partName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("colorName", TableInfo.Column("colorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("imgUrl", TableInfo.Column("imgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoosePart.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLoosePart: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLoosePart: MutableSet<TableInfo.Index> = mutableSetOf()
        // A composite index lists its columns in key order with one sort order for each. (partNum,
        // colorId) with two ASC entries matches the two-column index created for loose_part.
        _indicesLoosePart.add(TableInfo.Index("index_loose_part_partNum_colorId", false, listOf("partNum", "colorId"), listOf("ASC", "ASC")))
        val _infoLoosePart: TableInfo = TableInfo("loose_part", _columnsLoosePart, _foreignKeysLoosePart, _indicesLoosePart)
        val _existingLoosePart: TableInfo = read(connection, "loose_part")
        if (!_infoLoosePart.equals(_existingLoosePart)) {
          return ValidationResult(false, """
              |loose_part(ch.eldalia.data.db.LoosePartEntity).
              | Expected:
              |""".trimMargin() + _infoLoosePart + """
              |
              | Found:
              |""".trimMargin() + _existingLoosePart)
        }
        // inventory_part uses key positions 1 to 4 for setNum, partNum, colorId and isSpare; every
        // other column has 0.
        val _columnsInventoryPart: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInventoryPart.put("setNum", TableInfo.Column("setNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("partNum", TableInfo.Column("partNum", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("colorId", TableInfo.Column("colorId", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        // isSpare belongs to the key as position 4, so leaving it out of the key here would no
        // longer match the file.
        _columnsInventoryPart.put("isSpare", TableInfo.Column("isSpare", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("partName", TableInfo.Column("partName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("colorName", TableInfo.Column("colorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("rgb", TableInfo.Column("rgb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("imgUrl", TableInfo.Column("imgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("blPartId", TableInfo.Column("blPartId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryPart.put("blColorId", TableInfo.Column("blColorId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInventoryPart: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInventoryPart: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInventoryPart: TableInfo = TableInfo("inventory_part", _columnsInventoryPart, _foreignKeysInventoryPart, _indicesInventoryPart)
        val _existingInventoryPart: TableInfo = read(connection, "inventory_part")
        if (!_infoInventoryPart.equals(_existingInventoryPart)) {
          return ValidationResult(false, """
              |inventory_part(ch.eldalia.data.db.InventoryPartEntity).
              | Expected:
              |""".trimMargin() + _infoInventoryPart + """
              |
              | Found:
              |""".trimMargin() + _existingInventoryPart)
        }
        // inventory_minifig has key positions 1 and 2 on setNum and figNum; only imgUrl is
        // nullable.
        val _columnsInventoryMinifig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInventoryMinifig.put("setNum", TableInfo.Column("setNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryMinifig.put("figNum", TableInfo.Column("figNum", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryMinifig.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryMinifig.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryMinifig.put("imgUrl", TableInfo.Column("imgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInventoryMinifig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInventoryMinifig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInventoryMinifig: TableInfo = TableInfo("inventory_minifig", _columnsInventoryMinifig, _foreignKeysInventoryMinifig, _indicesInventoryMinifig)
        val _existingInventoryMinifig: TableInfo = read(connection, "inventory_minifig")
        if (!_infoInventoryMinifig.equals(_existingInventoryMinifig)) {
          return ValidationResult(false, """
              |inventory_minifig(ch.eldalia.data.db.InventoryMinifigEntity).
              | Expected:
              |""".trimMargin() + _infoInventoryMinifig + """
              |
              | Found:
              |""".trimMargin() + _existingInventoryMinifig)
        }
        // The failure message for rb_color names ColorEntity, so the table name and the class name
        // it reports differ.
        val _columnsRbColor: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRbColor.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRbColor.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRbColor.put("rgb", TableInfo.Column("rgb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRbColor.put("isTrans", TableInfo.Column("isTrans", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRbColor.put("blId", TableInfo.Column("blId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRbColor: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRbColor: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRbColor: TableInfo = TableInfo("rb_color", _columnsRbColor, _foreignKeysRbColor, _indicesRbColor)
        val _existingRbColor: TableInfo = read(connection, "rb_color")
        if (!_infoRbColor.equals(_existingRbColor)) {
          return ValidationResult(false, """
              |rb_color(ch.eldalia.data.db.ColorEntity).
              | Expected:
              |""".trimMargin() + _infoRbColor + """
              |
              | Found:
              |""".trimMargin() + _existingRbColor)
        }
        val _columnsPriceSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is an INTEGER at key position 1. AUTOINCREMENT is not part of the column description
        // compared here, so only type, nullability and key position are checked for it.
        _columnsPriceSnapshot.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriceSnapshot.put("setNum", TableInfo.Column("setNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriceSnapshot.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriceSnapshot.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriceSnapshot.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriceSnapshot.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriceSnapshot.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPriceSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPriceSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        // The two ASC entries pair with setNum and kind in that order, matching the composite
        // index on price_snapshot.
        _indicesPriceSnapshot.add(TableInfo.Index("index_price_snapshot_setNum_kind", false, listOf("setNum", "kind"), listOf("ASC", "ASC")))
        val _infoPriceSnapshot: TableInfo = TableInfo("price_snapshot", _columnsPriceSnapshot, _foreignKeysPriceSnapshot, _indicesPriceSnapshot)
        val _existingPriceSnapshot: TableInfo = read(connection, "price_snapshot")
        if (!_infoPriceSnapshot.equals(_existingPriceSnapshot)) {
          return ValidationResult(false, """
              |price_snapshot(ch.eldalia.data.db.PriceSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoPriceSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingPriceSnapshot)
        }
        // alert has no secondary index, so its expected index set stays empty.
        val _columnsAlert: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlert.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlert.put("setNum", TableInfo.Column("setNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlert.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlert.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlert.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlert.put("read", TableInfo.Column("read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlert: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlert: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlert: TableInfo = TableInfo("alert", _columnsAlert, _foreignKeysAlert, _indicesAlert)
        val _existingAlert: TableInfo = read(connection, "alert")
        if (!_infoAlert.equals(_existingAlert)) {
          return ValidationResult(false, """
              |alert(ch.eldalia.data.db.AlertEntity).
              | Expected:
              |""".trimMargin() + _infoAlert + """
              |
              | Found:
              |""".trimMargin() + _existingAlert)
        }
        // setNum is the only key column and quantity is required, the same shape as the table
        // created in createAllTables.
        val _columnsRbSetSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRbSetSnapshot.put("setNum", TableInfo.Column("setNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRbSetSnapshot.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRbSetSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRbSetSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRbSetSnapshot: TableInfo = TableInfo("rb_set_snapshot", _columnsRbSetSnapshot, _foreignKeysRbSetSnapshot, _indicesRbSetSnapshot)
        val _existingRbSetSnapshot: TableInfo = read(connection, "rb_set_snapshot")
        if (!_infoRbSetSnapshot.equals(_existingRbSetSnapshot)) {
          return ValidationResult(false, """
              |rb_set_snapshot(ch.eldalia.data.db.RbSetSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoRbSetSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingRbSetSnapshot)
        }
        // partNum and colorId take key positions 1 and 2, so the pair, not partNum alone,
        // identifies a row.
        val _columnsRbPartSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRbPartSnapshot.put("partNum", TableInfo.Column("partNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRbPartSnapshot.put("colorId", TableInfo.Column("colorId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRbPartSnapshot.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRbPartSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRbPartSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRbPartSnapshot: TableInfo = TableInfo("rb_part_snapshot", _columnsRbPartSnapshot, _foreignKeysRbPartSnapshot, _indicesRbPartSnapshot)
        val _existingRbPartSnapshot: TableInfo = read(connection, "rb_part_snapshot")
        if (!_infoRbPartSnapshot.equals(_existingRbPartSnapshot)) {
          return ValidationResult(false, """
              |rb_part_snapshot(ch.eldalia.data.db.RbPartSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoRbPartSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingRbPartSnapshot)
        }
        // variantNum alone is the key, and the seriesNum index is declared below.
        val _columnsSeriesVariant: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesVariant.put("variantNum", TableInfo.Column("variantNum", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesVariant.put("seriesNum", TableInfo.Column("seriesNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesVariant.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesVariant.put("imgUrl", TableInfo.Column("imgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesVariant.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesVariant.put("manual", TableInfo.Column("manual", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesVariant.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesVariant.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeriesVariant: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesVariant: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSeriesVariant.add(TableInfo.Index("index_series_variant_seriesNum", false, listOf("seriesNum"), listOf("ASC")))
        val _infoSeriesVariant: TableInfo = TableInfo("series_variant", _columnsSeriesVariant, _foreignKeysSeriesVariant, _indicesSeriesVariant)
        val _existingSeriesVariant: TableInfo = read(connection, "series_variant")
        if (!_infoSeriesVariant.equals(_existingSeriesVariant)) {
          return ValidationResult(false, """
              |series_variant(ch.eldalia.data.db.SeriesVariantEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesVariant + """
              |
              | Found:
              |""".trimMargin() + _existingSeriesVariant)
        }
        // code is the sole key of fig_code, and the variant columns are all required.
        val _columnsFigCode: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFigCode.put("code", TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFigCode.put("seriesNum", TableInfo.Column("seriesNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFigCode.put("variantNum", TableInfo.Column("variantNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFigCode.put("variantName", TableInfo.Column("variantName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFigCode.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFigCode.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFigCode: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFigCode: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFigCode: TableInfo = TableInfo("fig_code", _columnsFigCode, _foreignKeysFigCode, _indicesFigCode)
        val _existingFigCode: TableInfo = read(connection, "fig_code")
        if (!_infoFigCode.equals(_existingFigCode)) {
          return ValidationResult(false, """
              |fig_code(ch.eldalia.data.db.FigCodeEntity).
              | Expected:
              |""".trimMargin() + _infoFigCode + """
              |
              | Found:
              |""".trimMargin() + _existingFigCode)
        }
        // journal is the only table with two separate indexes besides copy_photo, and restoredAt
        // is its only nullable column.
        val _columnsJournal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsJournal.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("device", TableInfo.Column("device", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("setNum", TableInfo.Column("setNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("copyId", TableInfo.Column("copyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("snapshot", TableInfo.Column("snapshot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournal.put("restoredAt", TableInfo.Column("restoredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJournal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJournal: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesJournal.add(TableInfo.Index("index_journal_setNum", false, listOf("setNum"), listOf("ASC")))
        // Both journal indexes have to be listed. An index present in the file but absent from
        // this set, or the other way around, breaks equality.
        _indicesJournal.add(TableInfo.Index("index_journal_at", false, listOf("at"), listOf("ASC")))
        val _infoJournal: TableInfo = TableInfo("journal", _columnsJournal, _foreignKeysJournal, _indicesJournal)
        val _existingJournal: TableInfo = read(connection, "journal")
        if (!_infoJournal.equals(_existingJournal)) {
          return ValidationResult(false, """
              |journal(ch.eldalia.data.db.JournalEntity).
              | Expected:
              |""".trimMargin() + _infoJournal + """
              |
              | Found:
              |""".trimMargin() + _existingJournal)
        }
        // tracked_link is checked with twelve columns; price and inStock are declared nullable to
        // match the CREATE statement.
        val _columnsTrackedLink: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackedLink.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("setNum", TableInfo.Column("setNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("shop", TableInfo.Column("shop", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("price", TableInfo.Column("price", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("inStock", TableInfo.Column("inStock", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("lastCheck", TableInfo.Column("lastCheck", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("lastError", TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("auto", TableInfo.Column("auto", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackedLink.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackedLink: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackedLink: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTrackedLink.add(TableInfo.Index("index_tracked_link_setNum", false, listOf("setNum"), listOf("ASC")))
        val _infoTrackedLink: TableInfo = TableInfo("tracked_link", _columnsTrackedLink, _foreignKeysTrackedLink, _indicesTrackedLink)
        val _existingTrackedLink: TableInfo = read(connection, "tracked_link")
        if (!_infoTrackedLink.equals(_existingTrackedLink)) {
          return ValidationResult(false, """
              |tracked_link(ch.eldalia.data.db.TrackedLinkEntity).
              | Expected:
              |""".trimMargin() + _infoTrackedLink + """
              |
              | Found:
              |""".trimMargin() + _existingTrackedLink)
        }
        // copyId has key position 1 and is the only key column, so each copy id identifies at most
        // one part_order row.
        val _columnsPartOrder: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPartOrder.put("copyId", TableInfo.Column("copyId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("listName", TableInfo.Column("listName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("wantedListId", TableInfo.Column("wantedListId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("orderRef", TableInfo.Column("orderRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("items", TableInfo.Column("items", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("received", TableInfo.Column("received", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("statusAt", TableInfo.Column("statusAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartOrder.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPartOrder: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPartOrder: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPartOrder: TableInfo = TableInfo("part_order", _columnsPartOrder, _foreignKeysPartOrder, _indicesPartOrder)
        val _existingPartOrder: TableInfo = read(connection, "part_order")
        if (!_infoPartOrder.equals(_existingPartOrder)) {
          return ValidationResult(false, """
              |part_order(ch.eldalia.data.db.PartOrderEntity).
              | Expected:
              |""".trimMargin() + _infoPartOrder + """
              |
              | Found:
              |""".trimMargin() + _existingPartOrder)
        }
        // copy_photo declares both of its single-column indexes, on copyId and on setNum.
        val _columnsCopyPhoto: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCopyPhoto.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopyPhoto.put("copyId", TableInfo.Column("copyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopyPhoto.put("setNum", TableInfo.Column("setNum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopyPhoto.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopyPhoto.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopyPhoto.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopyPhoto.put("cover", TableInfo.Column("cover", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCopyPhoto: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCopyPhoto: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCopyPhoto.add(TableInfo.Index("index_copy_photo_copyId", false, listOf("copyId"), listOf("ASC")))
        _indicesCopyPhoto.add(TableInfo.Index("index_copy_photo_setNum", false, listOf("setNum"), listOf("ASC")))
        val _infoCopyPhoto: TableInfo = TableInfo("copy_photo", _columnsCopyPhoto, _foreignKeysCopyPhoto, _indicesCopyPhoto)
        val _existingCopyPhoto: TableInfo = read(connection, "copy_photo")
        if (!_infoCopyPhoto.equals(_existingCopyPhoto)) {
          return ValidationResult(false, """
              |copy_photo(ch.eldalia.data.db.CopyPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoCopyPhoto + """
              |
              | Found:
              |""".trimMargin() + _existingCopyPhoto)
        }
        // loose_fig is the last table checked; a mismatch here is reported only if all nineteen
        // earlier tables matched.
        val _columnsLooseFig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLooseFig.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("figId", TableInfo.Column("figId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("imgUrl", TableInfo.Column("imgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseFig.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLooseFig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLooseFig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLooseFig: TableInfo = TableInfo("loose_fig", _columnsLooseFig, _foreignKeysLooseFig, _indicesLooseFig)
        val _existingLooseFig: TableInfo = read(connection, "loose_fig")
        if (!_infoLooseFig.equals(_existingLooseFig)) {
          return ValidationResult(false, """
              |loose_fig(ch.eldalia.data.db.LooseFigEntity).
              | Expected:
              |""".trimMargin() + _infoLooseFig + """
              |
              | Found:
              |""".trimMargin() + _existingLooseFig)
        }
        // Reached only when all twenty tables matched. Success carries no message.
        return ValidationResult(true, null)
      }
    }
    // Room keeps this delegate and calls its hooks at the matching points of opening and migrating
    // the file.
    return _openDelegate
  }

  /**
   * Builds the tracker that watches the twenty entity tables for writes. Both maps stay empty
   * because no table here is a full-text-search table with a content table, and no views are
   * declared.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // This list has to name every table that queries read from; changes to a table left out here
    // would not reach observers of queries that read it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "catalog_set", "field_value", "field_choice", "copy", "missing_part", "loose_part", "inventory_part", "inventory_minifig", "rb_color", "price_snapshot", "alert", "rb_set_snapshot", "rb_part_snapshot", "series_variant", "fig_code", "journal", "tracked_link", "part_order", "copy_photo", "loose_fig")
  }

  /**
   * Deletes the rows of all twenty tables but keeps their structure. false tells performClear
   * there are no foreign keys to defer, matching the empty foreign key sets in onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "catalog_set", "field_value", "field_choice", "copy", "missing_part", "loose_part", "inventory_part", "inventory_minifig", "rb_color", "price_snapshot", "alert", "rb_set_snapshot", "rb_part_snapshot", "series_variant", "fig_code", "journal", "tracked_link", "part_order", "copy_photo", "loose_fig")
  }

  /**
   * Maps each DAO class to the type converter classes its queries need, so Room can match them
   * against converter instances supplied to the builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // BrikoDao is the only DAO here, and BrikoDao_Impl reports its own list of converters.
    _typeConvertersMap.put(BrikoDao::class, BrikoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are needed, so the set is returned empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations. Moving a file from an older schema version to this one
   * depends on migrations or fallback settings given to the database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single DAO held by the lazy field. The first call constructs it, and every later
   * call returns that same instance.
   */
  public override fun dao(): BrikoDao = _brikoDao.value
}
