package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Every query maps rows by column name into entity constructors. Reads go through
 * performSuspending; observeLoose goes through createFlow.
 */
class BrikoDao_Impl(
  private val __db: RoomDatabase,
) : BrikoDao {
  /**
   * Returns the first row matching copyId among rows whose deleted flag is 0, or null when none
   * matches. If several rows match, only the first one stepped is returned and no error is raised.
   */
  override suspend fun partOrder(copyId: String): PartOrderEntity? {
    val _sql: String = "SELECT * FROM part_order WHERE deleted = 0 AND copyId = ?"
    // The true/false arguments run the block on a read-only connection without opening a
    // transaction; any statement that writes here would need those flags changed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1; index 1 binds the single ? in the query.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, copyId)
        // Columns are looked up by name, so SELECT * must return every mapped column; a missing
        // column throws here before any row is read.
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
          // The flag is stored as an integer, and any nonzero value maps to true. With the WHERE
          // deleted = 0 filter above, every row returned here maps to false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          // Arguments are positional and must follow the constructor's parameter order. Swapping
          // two String fields here would compile but silently mix up the values.
          _result = PartOrderEntity(_tmpCopyId,_tmpStatus,_tmpListName,_tmpWantedListId,_tmpOrderRef,_tmpItems,_tmpReceived,_tmpStatusAt,_tmpUpdatedAt,_tmpDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or a row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike partOrder, this has no deleted filter, so rows flagged deleted are included and keep
   * deleted = true. It has no ORDER BY, so row order is not guaranteed.
   */
  override suspend fun allPartOrdersIncludingDeleted(): List<PartOrderEntity> {
    val _sql: String = "SELECT * FROM part_order"
    // This is read-only and runs outside a transaction, so it reads what is committed at query
    // time.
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
        // An empty table yields an empty list, not null.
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
   * This Flow returns only rows whose deleted flag is 0.
   */
  override fun observeLoose(): Flow<List<LoosePartEntity>> {
    // ORDER BY partName fixes the emitted order, so consumers see a stable sort between emissions.
    val _sql: String = "SELECT * FROM loose_part WHERE deleted = 0 ORDER BY partName"
    // The array lists the tables whose changes re-run this query, so the Flow emits a fresh list
    // whenever loose_part is written. If this SELECT ever reads another table, it must be added
    // here or changes there will not be emitted.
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
          // The value is read as a Long and narrowed with toInt(), which keeps only the low 32
          // bits. A stored 4294967297 becomes 1.
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpQuantity: Int
          // Same narrowing as colorId; a value above Int.MAX_VALUE wraps to a negative quantity
          // instead of failing.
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
          // The WHERE deleted = 0 filter means this is always false for rows in this Flow.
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
   * This holds the same rows as observeLoose but returns them once instead of as a Flow. It has no
   * ORDER BY, so callers must not rely on the partName order.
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
   * This includes rows flagged deleted, whose deleted field maps to true, alongside active ones.
   * Order is unspecified.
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

}
