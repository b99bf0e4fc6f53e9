package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of BrikoDao backed by the given RoomDatabase. Both queries read the whole
 * copy row and map it to CopyEntity by hand, and the two mappings are identical, so a column
 * change must be applied to both.
 */
@Suppress("ArrayInDataClass")
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Returns the copy with this id, or null when no row matches. The query does not filter on
   * deleted, so a row with deleted set is still returned, with deleted = true.
   */
  override suspend fun getCopy(id: String): CopyEntity? {
    val _sql: String = "SELECT * FROM copy WHERE id = ?"
    // The two flags ask Room for a read-only connection and no transaction. A single SELECT needs
    // neither a writer nor a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind parameters are 1-based, so the single ? is index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name, not by position, so the order of columns in the table
        // does not matter. A missing column throws here before any row is read, rather than
        // yielding a partly filled entity.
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
        val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt, "instructionsPresent")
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
        val _result: CopyEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          // Booleans are stored as INTEGER. Any nonzero value, such as 1 or 2, reads as true and 0
          // reads as false.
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
          // These four flags are nullable and keep three states. SQL NULL stays null ("unknown")
          // and is not folded into false, so the isNull check must come before getLong.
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
          // Dates are read as raw Long values with NULL kept as null. getLong on a NULL column
          // would give 0, which could not be told apart from a real zero.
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
          // Prices are REAL columns read as Double, with NULL meaning no price recorded.
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          // Text columns read without an isNull check are the ones CopyEntity declares non-null.
          val _tmpPurchaseCurrency: String
          _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // deleted is a plain column flag here. Rows carrying it are mapped like any other and
          // are not skipped.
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
          // Arguments are positional and must follow the CopyEntity constructor order exactly.
          // Swapping two fields of the same type, for example two Strings or two Longs, would
          // compile but store values in the wrong fields.
          _result = CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
        } else {
          // No matching row gives null, not an exception.
          _result = null
        }
        _result
      } finally {
        // The prepared statement is closed on every path, including when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the current copy for this id, or null while no row matches. The mapping is the same as
   * in getCopy.
   */
  override fun observeCopy(id: String): Flow<CopyEntity?> {
    val _sql: String = "SELECT * FROM copy WHERE id = ?"
    // false means the query runs outside a transaction. The flow re-runs the query whenever the
    // copy table is invalidated, so any write to copy, even to a different id, causes a fresh
    // query and a new emission.
    return createFlow(__db, false, arrayOf("copy")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column indexes are resolved on every re-run of the flow, since each run prepares a new
        // statement.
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
        val _columnIndexOfInstructionsPresent: Int = getColumnIndexOrThrow(_stmt, "instructionsPresent")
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
        val _result: CopyEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          // Nonzero INTEGER reads as true and 0 as false, as in getCopy.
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
          // SQL NULL stays null for these four flags instead of becoming false.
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
          // Argument order must match the CopyEntity constructor and the call in getCopy.
          _result = CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
        } else {
          // A missing row, including one removed while the flow is collected, is emitted as null.
          _result = null
        }
        _result
      } finally {
        // Closed on every run, so repeated invalidations do not leave statements open.
        _stmt.close()
      }
    }
  }
}
