package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

// Room-generated queries that read missing parts and part orders from the database,
// mapping each row to its entity.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  /**
   * The database every query runs against. Each call obtains its connection through it instead of
   * keeping one open.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  // Query body behind observeMissing: the non-deleted missing parts of one copy.
  private fun observeMissingQuery(
    sql: String,
    copyId: String,
    _connection: SQLiteConnection,
  ): List<MissingPartEntity> {
    // The statement is prepared on the connection passed in, so the caller decides which
    // connection and transaction it runs under. It is closed in the finally block below.
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // SQLite numbers parameters from 1, so sql must hold exactly one ? and copyId fills it.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, copyId)
      // Columns are looked up by name, so SELECT * may return them in any order. A column absent
      // from the table throws here, before any row is read.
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
      // Stays empty when no row matches, so callers get an empty list, never null.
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
        // Long.toInt keeps only the low 32 bits, so a stored value outside the Int range wraps
        // silently. For example, 4294967297 becomes 1. The same applies to quantity and blColorId.
        _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
        val _tmpQuantity: Int
        _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
        // Only blPartId, blColorId and imgUrl are tested for NULL, and SQL NULL becomes Kotlin
        // null for them. The other columns are read directly and rely on the row holding a value
        // there.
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
        // deleted is stored as an integer. Any non-zero value reads as true, so 1 and 2 both mean
        // deleted and only 0 means kept.
        _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp != 0
        _item = MissingPartEntity(_tmpId,_tmpCopyId,_tmpPartNum,_tmpColorId,_tmpQuantity,_tmpBlPartId,_tmpBlColorId,_tmpPartName,_tmpColorName,_tmpImgUrl,_tmpUpdatedAt,_tmpDeleted)
        _result.add(_item)
      }
      return _result
    } finally {
      // Runs on both return and exception, so a row that fails to map still releases the
      // statement.
      _stmt.close()
    }
  }

  /**
   * One-shot read of every non-deleted missing part across all copies. There is no ORDER BY, so
   * row order is whatever SQLite returns.
   */
  public override suspend fun activeMissing(): List<MissingPartEntity> {
    val _sql: String = "SELECT * FROM missing_part WHERE deleted = 0"
    // The flags ask for a read-only connection and no transaction around the single SELECT.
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
   * One-shot counterpart of the observeMissing query. Both filter on deleted = 0 and on copyId.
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

  public override suspend fun missingForCopiesIncludingDeleted(copyIds: List<String>):
      List<MissingPartEntity> {
    // The IN list is built on each call because its length depends on copyIds. For example, three
    // ids give "copyId IN (?,?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    // Unlike missingForCopy there is no deleted filter, so soft-deleted rows come back with
    // deleted = true.
    _stringBuilder.append("SELECT * FROM missing_part WHERE copyId IN (")
    val _inputSize: Int = copyIds.size
    // The placeholder count is fixed here from the list size, and the bind loop below must bind
    // exactly that many values in the same order. An empty list yields "IN ()", which SQLite
    // accepts and which matches no row. A list longer than SQLite's host-parameter limit makes
    // prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Numbering starts at 1 and advances once per id, so the n-th id fills the n-th ?.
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
          // Named _item_1 so it does not reuse the name of the bind loop's variable.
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
   * Returns the whole table, soft-deleted rows included. Every row is materialized into the list,
   * so memory grows with the table.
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

  public override fun observePartOrders(): Flow<List<PartOrderEntity>> {
    // Soft-deleted orders are filtered in SQL, so an order switched to deleted = 1 drops out of
    // the next emission.
    val _sql: String = "SELECT * FROM part_order WHERE deleted = 0"
    // The false flag runs the query outside a transaction. Listing part_order makes the flow
    // re-query and emit a fresh list whenever that table changes. Changes to other tables trigger
    // no emission.
    return createFlow(__db, false, arrayOf("part_order")) { _connection ->
      observePartOrdersQuery(_sql, _connection)
    }
  }

}
