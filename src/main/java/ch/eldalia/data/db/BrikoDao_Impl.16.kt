package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Column indexes are looked up by name before stepping, so the column order behind SELECT * does
 * not matter, but a missing column throws before any row is read.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  // Reads every row of the given alert query into AlertEntity items.
  private fun observeAlertsResult(_sql: String, _connection: SQLiteConnection): List<AlertEntity> {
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
        // Stored as an integer, and any nonzero value reads as true.
        _tmpRead = _stmt.getLong(_columnIndexOfRead).toInt() != 0
        _item = AlertEntity(_tmpId,_tmpSetNum,_tmpType,_tmpMessage,_tmpCreatedAt,_tmpRead)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  override suspend fun rbSetSnapshot(): List<RbSetSnapshotEntity> {
    val _sql: String = "SELECT * FROM rb_set_snapshot"
    // Read-only and not in a transaction. The list is fully built before the connection is
    // released.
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
          // toInt keeps only the low 32 bits, so values outside Int range come back changed.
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
          // Same 32-bit narrowing as quantity.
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

  override suspend fun markCatalogFetched(setNum: String, time: Long) {
    val _sql: String = "UPDATE catalog_set SET lastCatalogFetch = ? WHERE setNum = ?"
    // Writes run inside a transaction. If no row has this setNum, nothing changes and no error is
    // raised.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Bind positions start at 1 and follow the order of the ? marks in the SQL.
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
   * A catalog set survives only while some copy with deleted = 0 points at it. Under SQL NOT IN
   * rules, a NULL setNum among those copies makes the test never true, so no row is deleted.
   */
  override suspend fun deleteOrphanSets() {
    val _sql: String =
        "DELETE FROM catalog_set WHERE setNum NOT IN (SELECT setNum FROM copy WHERE deleted = 0)"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun deleteFieldValue(
    setNum: String,
    field: String,
    source: String,
  ) {
    // Only the row matching all three of setNum, field and source is removed.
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

  override suspend fun pruneJournalBefore(before: Long) {
    // The comparison is strict, so an entry whose at equals before is kept.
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
   * Keeps the keep newest entries by at and deletes the rest. For example, 120 rows with keep =
   * 100 delete the 20 oldest. Rows tied on at at the cut-off may fall on either side. keep = 0
   * empties the table, and in SQLite a negative LIMIT means no limit, so nothing is deleted.
   */
  override suspend fun pruneJournalKeep(keep: Int) {
    val _sql: String =
        "DELETE FROM journal WHERE id NOT IN (SELECT id FROM journal ORDER BY at DESC LIMIT ?)"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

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

  override suspend fun markAlertsRead() {
    // Marks every alert, with no filter by set or type.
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

  public companion object {
    /**
     * This DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
