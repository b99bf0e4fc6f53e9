package ch.eldalia.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of BrikoDao. Each method prepares its SQL on the connection Room hands it,
 * maps every row to an entity and closes the statement before returning.
 */
@Suppress("ABSTRACT_PROPERTY_WITH_SETTER", "ClassName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UNUSED_PARAMETER")
public class BrikoDao_Impl(
  __db: RoomDatabase,
) : BrikoDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override fun observeChoices(): Flow<List<FieldChoiceEntity>> {
    val _sql: String = "SELECT * FROM field_choice"
    // The table list tells Room which tables to watch, and the flow re-runs the query whenever one
    // of them changes. A query that reads another table must also list it here, or changes to that
    // table will not reach the flow.
    return createFlow(__db, false, arrayOf("field_choice")) { _connection ->
      val _result: List<FieldChoiceEntity> = observeChoicesQuery(_sql, _connection)
      _result
    }
  }

  public override suspend fun allChoices(): List<FieldChoiceEntity> {
    val _sql: String = "SELECT * FROM field_choice"
    // The first flag marks the work as read-only and the second runs it outside a transaction. A
    // method that writes must not reuse these flags.
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<FieldChoiceEntity> = allChoicesQuery(_sql, _connection)
      _result
    }
  }

  public override suspend fun choices(setNum: String): List<FieldChoiceEntity> {
    // The setNum value is bound as a parameter rather than concatenated into the SQL, so quotes in
    // it cannot change the query.
    val _sql: String = "SELECT * FROM field_choice WHERE setNum = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<FieldChoiceEntity> = choicesQuery(_sql, setNum, _connection)
      _result
    }
  }

  public override fun observeCopies(): Flow<List<CopyEntity>> {
    // Rows with a nonzero deleted flag are left out, so every copy this flow emits has deleted set
    // to false. Rows come back oldest first by createdAt.
    val _sql: String = "SELECT * FROM copy WHERE deleted = 0 ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("copy")) { _connection ->
      val _result: List<CopyEntity> = observeCopiesQuery(_sql, _connection)
      _result
    }
  }

  public override suspend fun activeCopies(): List<CopyEntity> {
    val _sql: String = "SELECT * FROM copy WHERE deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _result: List<CopyEntity> = activeCopiesQuery(_sql, _connection)
      _result
    }
  }

  private fun fieldValuesQuery(
    sql: String,
    setNum: String,
    connection: SQLiteConnection,
  ): List<FieldValueEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    // SQLite bind parameters are numbered from 1, so the single placeholder in the SQL is index 1.
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, setNum)
      // Columns are found by name rather than by position because SELECT * returns them in table
      // order. A column that is missing throws here, before any row is read.
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
      val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
      val _result: MutableList<FieldValueEntity> = mutableListOf()
      // step returns false once the rows run out. If nothing matches, the method returns an empty
      // list rather than null.
      while (_stmt.step()) {
        val _item: FieldValueEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_columnIndexOfSource)
        val _tmpValue: String
        _tmpValue = _stmt.getText(_columnIndexOfValue)
        val _tmpFetchedAt: Long
        _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
        _item = FieldValueEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpValue,_tmpFetchedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun observeChoicesQuery(sql: String, connection: SQLiteConnection):
      List<FieldChoiceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<FieldChoiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FieldChoiceEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        // Source is nullable, so NULL is checked first. Reading it with getText alone would lose
        // the difference between NULL and a value.
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpUpdatedAt: Long
        // updatedAt is read with getLong and no null check, so the column must always hold a
        // value.
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = FieldChoiceEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun allChoicesQuery(sql: String, connection: SQLiteConnection): List<FieldChoiceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<FieldChoiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FieldChoiceEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = FieldChoiceEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun choicesQuery(
    sql: String,
    setNum: String,
    connection: SQLiteConnection,
  ): List<FieldChoiceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, setNum)
      val _columnIndexOfSetNum: Int = getColumnIndexOrThrow(_stmt, "setNum")
      val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<FieldChoiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FieldChoiceEntity
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpField: String
        _tmpField = _stmt.getText(_columnIndexOfField)
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = FieldChoiceEntity(_tmpSetNum,_tmpField,_tmpSource,_tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun observeCopiesQuery(sql: String, connection: SQLiteConnection): List<CopyEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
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
      while (_stmt.step()) {
        val _item: CopyEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSetNum: String
        _tmpSetNum = _stmt.getText(_columnIndexOfSetNum)
        val _tmpBuildStatus: String
        _tmpBuildStatus = _stmt.getText(_columnIndexOfBuildStatus)
        // SQLite has no boolean type, so flags are stored as integers and any nonzero value counts
        // as true. For example, 0 gives false, while 1 or 2 give true.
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
        // These four flags can be unknown. NULL becomes a null Boolean rather than false, so "not
        // recorded" stays different from "absent".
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
        // getLong returns 0 for a NULL column. Without the isNull check, a missing purchase date
        // would read as epoch 0 instead of null.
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
        // Prices read as Double, and NULL stays null rather than becoming 0.0. A free item and an
        // unknown price therefore remain different values.
        val _tmpPurchasePrice: Double?
        if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
          _tmpPurchasePrice = null
        } else {
          _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
        }
        // Text columns read without a null check are expected never to hold NULL, since the entity
        // field takes a non-null String.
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
        // Arguments are positional and must follow the order of the CopyEntity constructor
        // parameters. Several neighbours share a type, such as the Long dates and the Double
        // prices, so a swap would still compile.
        _item =
            CopyEntity(_tmpId,_tmpSetNum,_tmpBuildStatus,_tmpDisplayed,_tmpSold,_tmpLent,_tmpLentTo,_tmpWishlist,_tmpPartsChecked,_tmpMinifigsComplete,_tmpBoxPresent,_tmpInstructionsPresent,_tmpStickersPresent,_tmpPurchaseDate,_tmpBuildDate,_tmpPurchasePrice,_tmpPurchaseCurrency,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpVariant,_tmpSoldDate,_tmpSoldPrice,_tmpLentSince,_tmpTags,_tmpFigCode,_tmpGift,_tmpGiftFrom,_tmpDismantledAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

}
