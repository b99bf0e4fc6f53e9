package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun copiesByIds(ids: List<String>): List<CopyEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM copy WHERE id IN (")
    val _inputSize: Int = ids.size
    // Each id gets one "?" placeholder, so ids never enter the SQL text, and the list size is
    // limited by SQLite's maximum number of bound parameters. An empty list adds no placeholders.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The block runs as a read-only access without a transaction, and the SQL string is built
    // before it so only the bound query runs on the connection.
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<CopyEntity> = copiesByIdsQuery(_sql, ids, _connection)
      _result
    }
  }

  private companion object {
    // Runs the given query with the set number bound to its only parameter and maps every row to a CopyEntity.
    fun copiesOfSetQuery(_sql: String, setNum: String, _connection: SQLiteConnection): List<CopyEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indexes start at 1, and this query has only one parameter.
        val _argIndex: Int = 1
        _stmt.bindText(_argIndex, setNum)
        // Columns are looked up by name once, before any row is read. A renamed or missing column
        // throws here instead of values being read from the wrong position.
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
        val _result: MutableList<CopyEntity> = mutableListOf()
        // When no row matches, the loop never runs and an empty list is returned.
        while (_stmt.step()) {
          val _item: CopyEntity
          // Non-null text columns are read straight into non-null Strings, so these columns are
          // expected never to hold NULL.
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpSetNum: String = _stmt.getText(_columnIndexOfSetNum)
          val _tmpBuildStatus: String = _stmt.getText(_columnIndexOfBuildStatus)
          val _tmpDisplayed: Boolean
          // Booleans are stored as integers. Any nonzero value reads as true, so 2 maps to true
          // and 0 to false.
          val _tmp: Int = _stmt.getLong(_columnIndexOfDisplayed).toInt()
          _tmpDisplayed = _tmp != 0
          val _tmpSold: Boolean
          val _tmp_1: Int = _stmt.getLong(_columnIndexOfSold).toInt()
          _tmpSold = _tmp_1 != 0
          val _tmpLent: Boolean
          val _tmp_2: Int = _stmt.getLong(_columnIndexOfLent).toInt()
          _tmpLent = _tmp_2 != 0
          val _tmpLentTo: String = _stmt.getText(_columnIndexOfLentTo)
          val _tmpWishlist: Boolean
          val _tmp_3: Int = _stmt.getLong(_columnIndexOfWishlist).toInt()
          _tmpWishlist = _tmp_3 != 0
          val _tmpPartsChecked: Boolean
          val _tmp_4: Int = _stmt.getLong(_columnIndexOfPartsChecked).toInt()
          _tmpPartsChecked = _tmp_4 != 0
          // Nullable flags have three states: NULL stays null, 0 becomes false, and any other
          // value becomes true. The NULL check has to come first because getLong cannot report a
          // NULL.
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
          // Prices are read as Double. A NULL price stays null instead of becoming 0.0, so an
          // unknown price stays distinct from a free one.
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseCurrency: String = _stmt.getText(_columnIndexOfPurchaseCurrency)
          val _tmpNotes: String = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp_9: Int = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_9 != 0
          val _tmpVariant: String = _stmt.getText(_columnIndexOfVariant)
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
          val _tmpTags: String = _stmt.getText(_columnIndexOfTags)
          val _tmpFigCode: String = _stmt.getText(_columnIndexOfFigCode)
          val _tmpGift: Boolean
          val _tmp_10: Int = _stmt.getLong(_columnIndexOfGift).toInt()
          _tmpGift = _tmp_10 != 0
          val _tmpGiftFrom: String = _stmt.getText(_columnIndexOfGiftFrom)
          val _tmpDismantledAt: Long?
          if (_stmt.isNull(_columnIndexOfDismantledAt)) {
            _tmpDismantledAt = null
          } else {
            _tmpDismantledAt = _stmt.getLong(_columnIndexOfDismantledAt)
          }
          // The arguments are positional, so their order must match the CopyEntity constructor
          // exactly. Swapping two fields of the same type would still compile.
          _item = CopyEntity(_tmpId, _tmpSetNum, _tmpBuildStatus, _tmpDisplayed, _tmpSold, _tmpLent,
              _tmpLentTo, _tmpWishlist, _tmpPartsChecked, _tmpMinifigsComplete, _tmpBoxPresent,
              _tmpInstructionsPresent, _tmpStickersPresent, _tmpPurchaseDate, _tmpBuildDate,
              _tmpPurchasePrice, _tmpPurchaseCurrency, _tmpNotes, _tmpCreatedAt, _tmpUpdatedAt, _tmpDeleted,
              _tmpVariant, _tmpSoldDate, _tmpSoldPrice, _tmpLentSince, _tmpTags, _tmpFigCode, _tmpGift,
              _tmpGiftFrom, _tmpDismantledAt)
          _result.add(_item)
        }
        return _result
      } finally {
        // The statement is closed on every path, including when a column lookup or a row read
        // throws.
        _stmt.close()
      }
    }
  }
}
