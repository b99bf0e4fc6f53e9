package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Members are accessed by Room on behalf of the DAO interface, and every query here reads entity
 * columns by name from the same RoomDatabase.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  // Reads every tracked link row, soft-deleted ones included.
  private fun allLinksIncludingDeletedLambda(_sql: String, _connection: SQLiteConnection): List<TrackedLinkEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter. A renamed
      // or missing column throws here before any row is read.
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
      // The loop ends when step returns false, so an empty table yields an empty list, not null.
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
          // The stored value is narrowed to Int before the zero test, so only its low 32 bits
          // count; 4294967296 would read as 0 and so as false.
          _tmp = _stmt.getLong(_columnIndexOfInStock).toInt()
        }
        // The stock flag has three states: NULL reads as null (unknown), 0 as false, and any other
        // value as true, so callers must not treat null as out of stock.
        _tmpInStock = _tmp?.let { it != 0 }
        val _tmpLastCheck: Long
        _tmpLastCheck = _stmt.getLong(_columnIndexOfLastCheck)
        val _tmpLastError: String
        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        val _tmpAuto: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAuto).toInt()
        // Any nonzero stored value counts as true, not only 1.
        _tmpAuto = _tmp_1 != 0
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
        // The soft-delete flag is read back with the row, so callers of the IncludingDeleted reads
        // can filter on it.
        _tmpDeleted = _tmp_2 != 0
        _item =
            TrackedLinkEntity(_tmpId,_tmpSetNum,_tmpUrl,_tmpShop,_tmpPrice,_tmpCurrency,_tmpInStock,_tmpLastCheck,_tmpLastError,_tmpAuto,_tmpUpdatedAt,_tmpDeleted)
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed even when a column lookup or a row read throws, so a failed read
      // leaves no prepared statement open.
      _stmt.close()
    }
  }

  public override fun observeLooseFigs(): Flow<List<LooseFigEntity>> {
    // Rows flagged as soft-deleted are hidden here and the list is sorted by name. The methods
    // named IncludingDeleted return them as well.
    val _sql: String = "SELECT * FROM loose_fig WHERE deleted = 0 ORDER BY name"
    // The flow runs the query again whenever loose_fig changes. If another table is joined into
    // the query, it must be added to this array too, or changes to it will not reach collectors.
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
          val _tmpQuantity: Int
          // Quantity is narrowed from Long to Int, so a stored 3000000000 comes back as
          // -1294967296.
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
        // This last expression in the block is the value the flow emits on each run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allLooseFigsIncludingDeleted(): List<LooseFigEntity> {
    // There is no filter and no ORDER BY, so soft-deleted rows are included and SQLite fixes no
    // row order.
    val _sql: String = "SELECT * FROM loose_fig"
    // The block runs as a read-only access outside a transaction.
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

  public override fun observePhotos(): Flow<List<CopyPhotoEntity>> {
    // This query matches the one in activePhotos. One is observed, the other read once, so both
    // should be changed together.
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
          // Each photo carries its own cover flag. The query does not check that only one photo
          // per copy has it set.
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

  public override suspend fun activePhotos(): List<CopyPhotoEntity> {
    // This is a single read with no updates. It has the same filter and order as observePhotos.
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

  public override suspend fun allPhotosIncludingDeleted(): List<CopyPhotoEntity> {
    // This returns soft-deleted photos as well, in no guaranteed order.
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
   * This returns the price history of one set for a single kind.
   */
  public override suspend fun snapshotsOf(setNum: String, kind: String): List<PriceSnapshotEntity> {
    // Snapshots with a zero or negative amount never reach the caller, and the rest come oldest
    // first by date.
    val _sql: String = "SELECT * FROM price_snapshot WHERE setNum = ? AND kind = ? AND amount > 0 ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameters are numbered from 1, and the binding order must match the placeholders:
      // setNum first, then kind.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, setNum)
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
   * This observes the most recent journal entries, capped at limit, and emits again on every
   * change to the journal table.
   */
  public override fun observeJournal(limit: Int): Flow<List<JournalEntity>> {
    // Newest entries come first. The limit is bound as a parameter; 0 yields an empty list, and
    // SQLite treats a negative limit as no limit at all.
    val _sql: String = "SELECT * FROM journal ORDER BY at DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("journal")) { _connection ->
      observeJournalLambda(_sql, limit, _connection)
    }
  }
}
