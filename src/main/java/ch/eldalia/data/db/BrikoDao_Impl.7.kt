package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Silences warnings about casts, deprecated calls and redundant projections across the whole
 * class.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  /**
   * Every query in this class goes through this database.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  // Reads the copy with the given id, or null when no row matches.
  internal fun observeCopyLambda(_sql: String, id: String, _connection: SQLiteConnection): CopyEntity? {
    // The statement is prepared on the connection the caller supplies. This method opens no
    // connection of its own and starts no transaction.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite bind indexes start at 1, so the single placeholder in the query is index 1.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // Columns are found by name rather than by position, so the column order that SELECT *
      // returns does not matter. A column missing from the result, such as "dismantledAt", makes
      // this lookup throw before any row is read.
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
      // Assigned exactly once on each branch below, so it can be a val.
      val _result: CopyEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpBuildStatus: String
        _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
        val _tmpDisplayed: Boolean
        val _tmp: Int
        // Booleans are stored as integers, and any nonzero value reads as true, so 1 and 2 both
        // give true.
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
        val _tmpMinifigsComplete: Boolean?
        val _tmp_5: Int?
        if (_stmt.isNull(_columnIndexOfMinifigsComplete)) {
          _tmp_5 = null
        } else {
          _tmp_5 = _stmt.getLong(_columnIndexOfMinifigsComplete).toInt()
        }
        // Maps null to null, 0 to false and any other value to true.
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
        // Nullable numeric columns are checked with isNull first, because reading NULL directly
        // would give a number instead of null.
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
        // Prices are read as Double. NULL means no price was recorded, which is different from a
        // price of zero.
        val _tmpPurchasePrice: Double?
        if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
          _tmpPurchasePrice = null
        } else {
          _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
        }
        // Read as a non-null String, unlike the nullable columns above, which are checked for NULL
        // first.
        val _tmpPurchaseCurrency: String
        _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpCreatedAt: Long
        // Both timestamps are non-null and read as raw Long values, with no conversion.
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
        // Arguments are passed by position, so their order must match the CopyEntity constructor
        // exactly. Adding or moving a column means changing both the index lookups above and this
        // list.
        _result =
            CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
      } else {
        _result = null
      }
      return _result
    } finally {
      // Closing in finally releases the statement on every path: a row found, no row, or an
      // exception while binding or reading.
      _stmt.close()
    }
  }

  public override suspend fun copiesOfSet(setNum: String): List<CopyEntity> {
    // Soft-deleted rows are left out by the deleted = 0 filter. Without an ORDER BY, the row order
    // is whatever SQLite returns.
    val _sql: String = "SELECT * FROM copy WHERE deleted = 0 AND setNum = ?"
    // Runs the block on a read-only connection outside a transaction, suspending the caller until
    // it finishes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The set number is bound as a parameter rather than pasted into the SQL, so quotes in it
        // cannot change the query.
        _stmt.bindText(_argIndex, setNum)
        // Column indexes are resolved once before the loop and then reused for every row.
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
        // Stays empty when no live copy has this set number, so callers get an empty list rather
        // than null.
        val _result: MutableList<CopyEntity> = mutableListOf()
        while (_stmt.step()) {
          // A new CopyEntity is built for each row, so entries in the list share no state.
          val _item: CopyEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          val _tmp: Int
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
          // Because the query keeps only rows with deleted = 0, this value is always false here.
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
          _item =
              CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
          _result.add(_item)
        }
        // The filled list is the lambda's last expression, so it becomes the value of
        // performSuspending.
        _result
      } finally {
        // Runs even if mapping a row throws part way through, so a half-read cursor is never left
        // open.
        _stmt.close()
      }
    }
  }
}
