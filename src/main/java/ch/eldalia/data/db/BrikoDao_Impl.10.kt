package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

// This file is an excerpt of the class BrikoDao_Impl. It holds the row-reading helpers for the
// variant, fig-code and tracked-link queries, and the functions that run those queries.
// Members used here but declared elsewhere in the class:
//   private fun allLinksIncludingDeletedLambda(sql: String, connection: SQLiteConnection): List<TrackedLinkEntity>
@Suppress("ktlint", "warnings")
public class BrikoDao_Impl : BrikoDao {
  /**
   * Every query in this excerpt runs through this database, which supplies the connections and the
   * change tracking the flows rely on.
   */
  private val __db: RoomDatabase

  public constructor(__db: RoomDatabase) {
    this.__db = __db
  }

  /**
   * Reads every row of the given query into variants. The caller supplies the SQL and the
   * connection, and this function only closes the statement it prepares. The query must return
   * every column looked up below, or the lookup throws before any row is read.
   */
  private fun allVariantsIncludingDeletedLambda(sql: String, connection: SQLiteConnection):
      List<SeriesVariantEntity> {
    val stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Columns are found by name rather than by position, so the query's column order does not
      // matter. A column that is absent makes the lookup throw.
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
        // imgUrl is the only nullable text column read here. The other text columns are read
        // without a null check.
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
        // Booleans are stored as integers, where 0 means false and any other value means true.
        _tmpManual = _tmp != 0
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpDeleted: Boolean
        val _tmp_1: Int
        _tmp_1 = stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp_1 != 0
        _item =
            SeriesVariantEntity(_tmpVariantNum,_tmpSeriesNum,_tmpName,_tmpImgUrl,_tmpPosition,_tmpManual,_tmpUpdatedAt,_tmpDeleted)
        _result.add(_item)
      }
      return _result
    } finally {
      stmt.close()
    }
  }

  public override fun observeFigCodes(): Flow<List<FigCodeEntity>> {
    // Rows with deleted set are left out, so every emitted entity has deleted equal to false.
    val _sql: String = "SELECT * FROM fig_code WHERE deleted = 0"
    // The table list makes this flow run the query again whenever fig_code is written, so
    // collectors get a fresh list after each change; false means the read runs outside a
    // transaction.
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
        // An empty table, or one whose rows are all deleted, emits an empty list and not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun figCode(code: String): FigCodeEntity? {
    val _sql: String = "SELECT * FROM fig_code WHERE deleted = 0 AND code = ?"
    // The flags mark this as a read-only call that runs outside a transaction; the block runs on a
    // connection obtained while suspended.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite numbers bind parameters from 1, so the single code value fills the first
        // placeholder.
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

  public override suspend fun allFigCodesIncludingDeleted(): List<FigCodeEntity> {
    // This query has no deleted filter, so soft-deleted codes are included and the caller must
    // check the deleted flag itself.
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

  public override fun observeLinks(): Flow<List<TrackedLinkEntity>> {
    // Rows are sorted by setNum and then shop, so links for one set stay together. activeLinks has
    // no ORDER BY, so its order is left to SQLite.
    val _sql: String = "SELECT * FROM tracked_link WHERE deleted = 0 ORDER BY setNum, shop"
    // Each write to tracked_link re-runs the query, including writes that only soft-delete a row.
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
          val _tmpInStock: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfInStock)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfInStock).toInt()
          }
          // Any non-zero stored value counts as true. For example, 1 and 2 both give true and 0
          // gives false.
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

  public override suspend fun activeLinks(): List<TrackedLinkEntity> {
    // This reads the same rows as observeLinks, but only once and without sorting.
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
   * This returns deleted rows as well. The row reading is done by the helper declared with the
   * rest of the class, and it runs on the connection supplied here.
   */
  public override suspend fun allLinksIncludingDeleted(): List<TrackedLinkEntity> {
    val _sql: String = "SELECT * FROM tracked_link"
    return performSuspending(__db, true, false) { _connection ->
      allLinksIncludingDeletedLambda(_sql, _connection)
    }
  }
}
