package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

// Room queries over the journal and missing_part tables, each run as a prepared statement on a connection.
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  // Reads up to `limit` journal rows for the journal flow.
  private fun observeJournalQuery(_sql: String, limit: Int, _connection: SQLiteConnection): List<JournalEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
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
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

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

}
