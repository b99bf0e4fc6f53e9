package ch.eldalia.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Implements BrikoDao against one RoomDatabase. Writes go through one upsert adapter per entity
 * type, and reads build each entity column by column from the statement.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "LocalVariableName", "RedundantVisibilityModifier", "ReplaceJavaStaticMethodWithKotlinAnalog", "SpellCheckingInspection", "LocalVariableName", "RedundantVisibilityModifier", "ReplaceJavaStaticMethodWithKotlinAnalog", "SpellCheckingInspection", "LocalVariableName", "RedundantVisibilityModifier", "ReplaceJavaStaticMethodWithKotlinAnalog", "SpellCheckingInspection", "LocalVariableName", "RedundantVisibilityModifier", "ReplaceJavaStaticMethodWithKotlinAnalog", "SpellCheckingInspection", "RedundantSuppression"])
public class BrikoDao_Impl(
    __db: RoomDatabase,
) : BrikoDao {
  /**
   * The constructor parameter shadows this property and init copies it over. Every query and flow
   * in this class runs against this one database.
   */
  private val __db: RoomDatabase

  private val __upsertAdapterOfCopyPhotoEntity: EntityUpsertAdapter<CopyPhotoEntity>

  private val __upsertAdapterOfJournalEntity: EntityUpsertAdapter<JournalEntity>

  private val __upsertAdapterOfMissingPartEntity: EntityUpsertAdapter<MissingPartEntity>

  private val __upsertAdapterOfPartOrderEntity: EntityUpsertAdapter<PartOrderEntity>

  private val __upsertAdapterOfLoosePartEntity: EntityUpsertAdapter<LoosePartEntity>

  init {
    this.__db = __db
    // The upsert adapter first runs the INSERT below. Only when that fails on a key conflict does
    // it run the UPDATE for the same entity. An existing id is therefore overwritten in place
    // rather than deleted and reinserted.
    this.__upsertAdapterOfCopyPhotoEntity =
        EntityUpsertAdapter<CopyPhotoEntity>(
            insertionAdapter = object : EntityInsertAdapter<CopyPhotoEntity>() {
              // nullif turns an id of 0 into NULL, so SQLite assigns the key itself instead of
              // storing 0. Any other id is inserted as given. An entity with id 0 gets the next
              // free rowid, while one with id 42 either lands as 42 or conflicts with the row
              // already holding 42.
              protected override fun createQuery(): String = "INSERT INTO `copy_photo` (`id`,`copyId`,`photoPaths`,`primaryPath`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

              // Parameter indices start at 1 and must follow the column order in createQuery.
              // Moving a column there without moving its bind here would store values in the wrong
              // columns.
              protected override fun bind(statement: SQLiteStatement, entity: CopyPhotoEntity) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.copyId)
                statement.bindText(3, entity.photoPaths)
                // bindText takes a non-null string, so a missing primaryPath has to be written as
                // SQL NULL explicitly.
                if (entity.primaryPath == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, entity.primaryPath)
                }
                statement.bindLong(5, entity.createdAt)
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<CopyPhotoEntity>() {
              // The id is both set and matched, and both placeholders take the entity's own id.
              // The row keeps its key and only the other columns change. An entity with id 0
              // matches no row here.
              protected override fun createQuery(): String = "UPDATE `copy_photo` SET `id` = ?,`copyId` = ?,`photoPaths` = ?,`primaryPath` = ?,`createdAt` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: CopyPhotoEntity) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.copyId)
                statement.bindText(3, entity.photoPaths)
                if (entity.primaryPath == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, entity.primaryPath)
                }
                statement.bindLong(5, entity.createdAt)
                // Parameter 6 feeds the WHERE clause and is bound after the five SET values. It
                // must stay last to match the placeholder order of the query.
                statement.bindLong(6, entity.id)
              }
            },
        )
    this.__upsertAdapterOfJournalEntity =
        EntityUpsertAdapter<JournalEntity>(
            insertionAdapter = object : EntityInsertAdapter<JournalEntity>() {
              protected override fun createQuery(): String = "INSERT INTO `journal` (`id`,`setNum`,`kind`,`fromLocationId`,`toLocationId`,`at`,`note`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: JournalEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.setNum)
                statement.bindText(3, entity.kind)
                // Each location id is nullable and stored as SQL NULL when absent, independently
                // of the other.
                if (entity.fromLocationId == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindLong(4, entity.fromLocationId)
                }
                if (entity.toLocationId == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindLong(5, entity.toLocationId)
                }
                statement.bindLong(6, entity.at)
                statement.bindText(7, entity.note)
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<JournalEntity>() {
              protected override fun createQuery(): String = "UPDATE `journal` SET `id` = ?,`setNum` = ?,`kind` = ?,`fromLocationId` = ?,`toLocationId` = ?,`at` = ?,`note` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: JournalEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.setNum)
                statement.bindText(3, entity.kind)
                if (entity.fromLocationId == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindLong(4, entity.fromLocationId)
                }
                if (entity.toLocationId == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindLong(5, entity.toLocationId)
                }
                statement.bindLong(6, entity.at)
                statement.bindText(7, entity.note)
                statement.bindLong(8, entity.id)
              }
            },
        )
    this.__upsertAdapterOfMissingPartEntity =
        EntityUpsertAdapter<MissingPartEntity>(
            insertionAdapter = object : EntityInsertAdapter<MissingPartEntity>() {
              protected override fun createQuery(): String = "INSERT INTO `missing_part` (`id`,`setNum`,`partNum`,`color`,`quantity`) VALUES (nullif(?, 0),?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: MissingPartEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.setNum)
                statement.bindText(3, entity.partNum)
                statement.bindText(4, entity.color)
                // quantity is an Int widened to Long for binding, so no value is lost.
                statement.bindLong(5, entity.quantity.toLong())
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<MissingPartEntity>() {
              protected override fun createQuery(): String = "UPDATE `missing_part` SET `id` = ?,`setNum` = ?,`partNum` = ?,`color` = ?,`quantity` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: MissingPartEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.setNum)
                statement.bindText(3, entity.partNum)
                statement.bindText(4, entity.color)
                statement.bindLong(5, entity.quantity.toLong())
                statement.bindLong(6, entity.id)
              }
            },
        )
    this.__upsertAdapterOfPartOrderEntity =
        EntityUpsertAdapter<PartOrderEntity>(
            insertionAdapter = object : EntityInsertAdapter<PartOrderEntity>() {
              protected override fun createQuery(): String = "INSERT INTO `parts_order` (`id`,`status`,`createdAt`,`receivedAt`,`note`) VALUES (nullif(?, 0),?,?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: PartOrderEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.status)
                statement.bindLong(3, entity.createdAt)
                // A null receivedAt is stored as SQL NULL, since bindLong takes a non-null value.
                if (entity.receivedAt == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindLong(4, entity.receivedAt)
                }
                statement.bindText(5, entity.note)
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<PartOrderEntity>() {
              protected override fun createQuery(): String = "UPDATE `parts_order` SET `id` = ?,`status` = ?,`createdAt` = ?,`receivedAt` = ?,`note` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: PartOrderEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.status)
                statement.bindLong(3, entity.createdAt)
                if (entity.receivedAt == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindLong(4, entity.receivedAt)
                }
                statement.bindText(5, entity.note)
                statement.bindLong(6, entity.id)
              }
            },
        )
    this.__upsertAdapterOfLoosePartEntity =
        EntityUpsertAdapter<LoosePartEntity>(
            insertionAdapter = object : EntityInsertAdapter<LoosePartEntity>() {
              protected override fun createQuery(): String = "INSERT INTO `loose_part` (`id`,`partNum`,`color`,`quantity`) VALUES (nullif(?, 0),?,?,?)"

              protected override fun bind(statement: SQLiteStatement, entity: LoosePartEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.partNum)
                statement.bindText(3, entity.color)
                statement.bindLong(4, entity.quantity.toLong())
              }
            },
            updateAdapter = object : EntityDeleteOrUpdateAdapter<LoosePartEntity>() {
              protected override fun createQuery(): String = "UPDATE `loose_part` SET `id` = ?,`partNum` = ?,`color` = ?,`quantity` = ? WHERE `id` = ?"

              protected override fun bind(statement: SQLiteStatement, entity: LoosePartEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.partNum)
                statement.bindText(3, entity.color)
                statement.bindLong(4, entity.quantity.toLong())
                statement.bindLong(5, entity.id)
              }
            },
        )
  }

  /**
   * Runs as a writable transaction, so the whole list is stored, or nothing is if one item throws.
   * An empty list writes nothing.
   */
  public override suspend fun upsertPhotos(items: List<CopyPhotoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCopyPhotoEntity.upsert(_connection, items)
  }

  public override suspend fun upsertJournal(items: List<JournalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfJournalEntity.upsert(_connection, items)
  }

  /**
   * Single-item variant. It follows the same insert-then-update path inside its own transaction.
   */
  public override suspend fun upsertMissing(part: MissingPartEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMissingPartEntity.upsert(_connection, part)
  }

  /**
   * The whole list shares one transaction, unlike repeated calls to upsertMissing, which would
   * each commit separately.
   */
  public override suspend fun upsertMissingList(parts: List<MissingPartEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMissingPartEntity.upsert(_connection, parts)
  }

  public override suspend fun upsertPartOrders(orders: List<PartOrderEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPartOrderEntity.upsert(_connection, orders)
  }

  public override suspend fun upsertLoose(part: LoosePartEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLoosePartEntity.upsert(_connection, part)
  }

  public override suspend fun upsertLooseList(parts: List<LoosePartEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLoosePartEntity.upsert(_connection, parts)
  }

  public override fun observeSets(): Flow<List<CatalogSetEntity>> {
    val _sql: String = "SELECT * FROM catalog_set"
    // Re-runs the query whenever a write to catalog_set is observed and emits the whole table
    // again as a new list. An empty table emits an empty list.
    return createFlow(__db, false, arrayOf("catalog_set")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, not position, so SELECT * still maps correctly if the
        // column order changes. A renamed or dropped column makes this throw instead of reading
        // the wrong data.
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
          // The NULL check must come before getLong, which returns 0 for NULL and would turn a
          // missing id into 0.
          val _tmpBricksetId: Int?
          if (_stmt.isNull(_columnIndexOfBricksetId)) {
            _tmpBricksetId = null
          } else {
            // The stored value is read as a 64-bit integer and narrowed with toInt, which keeps
            // only the low 32 bits. Values are expected to stay within Int range.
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
        // Closed in finally so the prepared statement is released even when a column lookup or
        // step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as observeSets, read once instead of observed.
   */
  public override suspend fun allSets(): List<CatalogSetEntity> {
    val _sql: String = "SELECT * FROM catalog_set"
    // Read-only and outside a transaction. The returned list is a snapshot and does not follow
    // later writes.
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
   * Binds setNum as text, so the match is exact and case-sensitive under SQLite's default
   * collation.
   */
  public override suspend fun getSet(setNum: String): CatalogSetEntity? {
    val _sql: String = "SELECT * FROM catalog_set WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are numbered from 1, not 0.
        var _argIndex: Int = 1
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
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row of field_value again after each write to that table.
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

  public override fun observeFieldValues(setNum: String): Flow<List<FieldValueEntity>> {
    val _sql: String = "SELECT * FROM field_value WHERE setNum = ?"
    // Although the query is filtered by setNum, the flow listens on the whole field_value table. A
    // write for any set re-runs this query and emits again, even when the rows for this setNum did
    // not change.
    return createFlow(__db, false, arrayOf("field_value")) { _connection ->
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
   * One-shot read of the whole table, with the same column mapping as observeFieldValues.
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
   * One-shot counterpart of the filtered flow. It returns an empty list when the set has no
   * values.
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
}
