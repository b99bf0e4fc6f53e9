package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  public override suspend fun getCopy(id: String): CopyEntity? {
    val _sql: String = "SELECT * FROM copy WHERE id = ?"
    // The two flags ask Room for a read-only connection with no surrounding transaction, so this
    // lookup must never write.
    return performSuspending(__db, true, false) { _connection ->
      getCopyLambda54(_sql, id, _connection)
    }
  }

  private companion object {
    public fun allCopiesIncludingDeletedLambda49(_sql: String, _connection: SQLiteConnection):
        List<CopyEntity> {
      // The statement is closed in the finally block, so it is released even when a column lookup
      // or a row mapping throws.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once, before the loop, so the column order of the query
        // does not matter. A column missing from the result set throws here, before any row is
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
        // No rows are filtered here. Rows flagged as deleted are returned with deleted set to
        // true, and the query text alone decides which rows come back. An empty result gives an
        // empty list, not null.
        val _result: MutableList<CopyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CopyEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String
          _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String
          _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          val _tmp: Int
          // Booleans are stored as integers, and any nonzero value reads as true. For example, 1
          // and 2 both map to true and 0 maps to false.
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
          // The nullable flags keep three states. A NULL cell stays null, meaning unknown, instead
          // of collapsing to false.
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
          // Dates and timestamps come back as raw Long values with no unit conversion. NULL is
          // kept as null rather than 0.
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
          // Prices are read as Double, and a NULL price stays null rather than becoming 0.0.
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          // Text columns such as this one are read without an isNull check, so the code expects
          // them never to hold NULL.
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
          // The arguments are positional and must follow the parameter order of CopyEntity
          // exactly. Adjacent fields of the same type, such as the Boolean flags or the Long
          // dates, would swap silently if the order drifted.
          _item = CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
