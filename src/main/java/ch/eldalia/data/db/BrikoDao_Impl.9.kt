package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Each id binds to the next placeholder in turn, starting at index 1. The SQL must therefore
   * hold exactly ids.size placeholders, in the same order as the list. An empty list binds
   * nothing. A repeated id binds twice, and whether that yields one row or two depends on the SQL.
   */
  internal fun copiesByIdsQuery(
    _sql: String,
    ids: List<String>,
    _connection: SQLiteConnection,
  ): List<CopyEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // The try starts after prepare, so the finally block closes the statement whenever a bind, a
    // column lookup or a step throws.
    try {
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // Columns are found by name, not by position, so the SELECT may list them in any order. If
      // any one of these names is missing, getColumnIndexOrThrow throws before a single row is
      // read.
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
        val _item_1: CopyEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpBuildStatus: String
        _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
        val _tmpDisplayed: Boolean
        val _tmp: Int
        // Booleans are stored as integers, and any nonzero value reads as true. For example, 2
        // gives true. Only the low 32 bits survive toInt, so 4294967296 becomes 0 and reads as
        // false.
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
        // These four flags have three states: NULL stays null and is not folded into false. A
        // stored 0 gives false, and 1 gives true.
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
        // Date and price columns keep SQL NULL as Kotlin null instead of reading it as 0.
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
        // Arguments are passed by name, so reordering the CopyEntity constructor does not shift
        // values between fields.
        _item_1 =
            CopyEntity(id = _tmpId,setNum = _tmpSetNum,buildStatus = _tmpBuildStatus,displayed = _tmpDisplayed,sold = _tmpSold,lent = _tmpLent,lentTo = _tmpLentTo,wishlist = _tmpWishlist,partsChecked = _tmpPartsChecked,minifigsComplete = _tmpMinifigsComplete,boxPresent = _tmpBoxPresent,instructionsPresent = _tmpInstructionsPresent,stickersPresent = _tmpStickersPresent,purchaseDate = _tmpPurchaseDate,buildDate = _tmpBuildDate,purchasePrice = _tmpPurchasePrice,purchaseCurrency = _tmpPurchaseCurrency,notes = _tmpNotes,createdAt = _tmpCreatedAt,updatedAt = _tmpUpdatedAt,deleted = _tmpDeleted,variant = _tmpVariant,soldDate = _tmpSoldDate,soldPrice = _tmpSoldPrice,lentSince = _tmpLentSince,tags = _tmpTags,figCode = _tmpFigCode,gift = _tmpGift,giftFrom = _tmpGiftFrom,dismantledAt = _tmpDismantledAt)
        _result.add(_item_1)
      }
      // If no id matches, or the list is empty, the result is an empty list rather than null.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Soft-deleted rows are filtered out in SQL, so every emitted entity has deleted == false.
   */
  override fun observeVariants(): Flow<List<SeriesVariantEntity>> {
    // Rows are sorted by seriesNum, then position, then variantNum. The variantNum tiebreak keeps
    // rows that share a position in a stable order from one emission to the next.
    val _sql: String = "SELECT * FROM series_variant WHERE deleted = 0 ORDER BY seriesNum, position, variantNum"
    // The query runs again, and a new list is emitted, each time the series_variant table changes.
    // A change to any other table does not trigger it. The false argument runs the query outside a
    // transaction.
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
          // Position is read as a Long and narrowed to Int, so only values within Int range come
          // back unchanged.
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
        // The lambda's last expression becomes the emitted value. An empty table, or one where
        // every row is deleted, emits an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot read with no observation. It returns only the non-deleted variants of a
   * single series, ordered by position and then variantNum.
   */
  override suspend fun variantsOf(seriesNum: String): List<SeriesVariantEntity> {
    val _sql: String = "SELECT * FROM series_variant WHERE deleted = 0 AND seriesNum = ? ORDER BY position, variantNum"
    // The two flags mean read-only and not in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // seriesNum fills the single placeholder at index 1. An unknown seriesNum returns an empty
        // list.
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
   * Unlike the other variant queries, this one keeps soft-deleted rows, so callers see the deleted
   * flag as it is stored.
   */
  override suspend fun allVariantsIncludingDeleted(): List<SeriesVariantEntity> {
    // With no ORDER BY, row order is whatever SQLite returns and should not be relied on.
    val _sql: String = "SELECT * FROM series_variant"
    return performSuspending(__db, true, false) { _connection ->
      allVariantsIncludingDeletedQuery(_sql, _connection)
    }
  }

}
