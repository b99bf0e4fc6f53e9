package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  /**
   * Held for the lifetime of this DAO. Every query below opens its connection through this
   * database.
   */
  private val __db: RoomDatabase = __db

  /**
   * Emits the inventory of one set and re-runs the query whenever anything in inventory_part
   * changes, even rows of other sets. The false argument means the query does not run inside a
   * transaction.
   */
  override fun observeInventory(setNum: String): Flow<List<InventoryPartEntity>> {
    // Sorting by isSpare first puts regular parts (0) before spares (1). Within each group, rows
    // are sorted by colorName and then partName.
    val _sql: String = "SELECT * FROM inventory_part WHERE setNum = ? ORDER BY isSpare, colorName, partName"
    return createFlow(__db, false, arrayOf("inventory_part")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite numbers bind parameters from 1, so this fills the single ? placeholder.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        // Column positions are looked up once, before the row loop. If SELECT * does not return a
        // column with this name, getColumnIndexOrThrow throws, so renaming a column in
        // inventory_part breaks this query.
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
          // SQLite stores integers as 64-bit values. toInt() keeps only the low 32 bits, so a
          // value above Int.MAX_VALUE would come back wrapped.
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpIsSpare: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSpare).toInt()
          // Any non-zero stored value counts as a spare, not only 1.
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
          // Arguments are passed by position, so their order must match the InventoryPartEntity
          // constructor. Swapping two String fields would still compile.
          _item = InventoryPartEntity(_tmpSetNum,_tmpPartNum,_tmpColorId,_tmpIsSpare,_tmpQuantity,_tmpPartName,_tmpColorName,_tmpRgb,_tmpImgUrl,_tmpBlPartId,_tmpBlColorId)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the statement even when a column lookup or a row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row of the set, spares included. The arguments to performSuspending mark the call
   * as read-only and not wrapped in a transaction.
   */
  override suspend fun inventoryCount(setNum: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM inventory_part WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row. The 0 branch only runs if
        // step() returns no row at all.
        if (_stmt.step()) {
          // The result has a single unnamed column, so it is read by position 0 rather than by
          // name.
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
   * There is no ORDER BY, so the minifig order is whatever SQLite returns and may change between
   * emissions.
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
   * This is a one-shot read with the same query and mapping as observeMinifigs. It returns an
   * empty list when the set has no minifigs.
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
   * This is a one-shot read of all colors, sorted by name. observeColors maps rows the same way
   * and keeps re-running on changes.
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
          // Any non-zero stored value counts as transparent.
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

  override fun observeColors(): Flow<List<ColorEntity>> {
    val _sql: String = "SELECT * FROM rb_color ORDER BY name"
    // The flow re-runs on any change to rb_color, and each emission is a full re-read of the
    // table.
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

  override fun observePriceHistory(setNum: String): Flow<List<PriceSnapshotEntity>> {
    // Snapshots with a zero or negative amount are left out. Rows come oldest first by date.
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
          // amount is read as a Double, so stored integers are widened to Double.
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

  override suspend fun allPriceSnapshots(): List<PriceSnapshotEntity> {
    // This uses the same amount > 0 filter as observePriceHistory, but across all sets and with no
    // ORDER BY, so the row order is not fixed.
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

  override suspend fun lastSnapshot(
    setNum: String,
    kind: String,
    source: String,
  ): PriceSnapshotEntity? {
    // Returns only the newest snapshot for the set, kind and source, and unlike the history
    // queries it does not filter on amount. A row with amount 0 can be returned here, while
    // observePriceHistory would hide it. If two rows share the newest date, which one is returned
    // is not fixed.
    val _sql: String = "SELECT * FROM price_snapshot WHERE setNum = ? AND kind = ? AND source = ? ORDER BY date DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        // The indices 1, 2 and 3 follow the order of the placeholders for setNum, kind and source.
        // Reordering the WHERE clause requires reordering these binds.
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

  override fun observeAlerts(): Flow<List<AlertEntity>> {
    val _sql: String = "SELECT * FROM alert ORDER BY createdAt DESC"
    // The flow re-runs whenever the alert table changes and lists the newest createdAt first. Row
    // mapping is handed to readAlerts with this SQL and connection.
    return createFlow(__db, false, arrayOf("alert")) { _connection -> readAlerts(_sql, _connection) }
  }
}
