/*
 * Rewrites an existing `copy` row from a CopyEntity. createQuery supplies an UPDATE that sets all
 * 30 columns and selects the row by `id`. bind fills the 30 SET placeholders in column order, then
 * binds `id` once more for the WHERE clause. Each column binds the same way as in the insert
 * adapter for this table, so the two must change together when a column is added. Room's
 * EntityDeleteOrUpdateAdapter prepares the statement and calls bind once per entity.
 */
package ch.eldalia.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class CopyUpdateAdapter : EntityDeleteOrUpdateAdapter<CopyEntity>() {
  /**
   * `id` is both set and matched, and both values come from the same entity, so the row keeps its
   * key. If no row has that `id`, nothing changes and no row is created.
   */
  protected override fun createQuery(): String =
      "UPDATE `copy` SET `id` = ?,`setNum` = ?,`buildStatus` = ?,`displayed` = ?,`sold` = ?,`lent` = ?,`lentTo` = ?,`wishlist` = ?,`partsChecked` = ?,`minifigsComplete` = ?,`boxPresent` = ?,`instructionsPresent` = ?,`stickersPresent` = ?,`purchaseDate` = ?,`buildDate` = ?,`purchasePrice` = ?,`purchaseCurrency` = ?,`notes` = ?,`createdAt` = ?,`updatedAt` = ?,`deleted` = ?,`variant` = ?,`soldDate` = ?,`soldPrice` = ?,`lentSince` = ?,`tags` = ?,`figCode` = ?,`gift` = ?,`giftFrom` = ?,`dismantledAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CopyEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.setNum)
    statement.bindText(3, entity.buildStatus)
    // Booleans bind as 1 or 0, so sold = false writes 0 at index 5.
    val _tmp: Int = if (entity.displayed) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    val _tmp_1: Int = if (entity.sold) 1 else 0
    statement.bindLong(5, _tmp_1.toLong())
    val _tmp_2: Int = if (entity.lent) 1 else 0
    statement.bindLong(6, _tmp_2.toLong())
    statement.bindText(7, entity.lentTo)
    val _tmp_3: Int = if (entity.wishlist) 1 else 0
    statement.bindLong(8, _tmp_3.toLong())
    val _tmp_4: Int = if (entity.partsChecked) 1 else 0
    statement.bindLong(9, _tmp_4.toLong())
    // A null flag writes SQL NULL, which clears any stored 0 or 1 rather than leaving the old
    // value in place.
    val _tmp_5: Int? = entity.minifigsComplete?.let { if (it) 1 else 0 }
    if (_tmp_5 == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmp_5.toLong())
    }
    val _tmp_6: Int? = entity.boxPresent?.let { if (it) 1 else 0 }
    if (_tmp_6 == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmp_6.toLong())
    }
    val _tmp_7: Int? = entity.instructionsPresent?.let { if (it) 1 else 0 }
    if (_tmp_7 == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmp_7.toLong())
    }
    val _tmp_8: Int? = entity.stickersPresent?.let { if (it) 1 else 0 }
    if (_tmp_8 == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmp_8.toLong())
    }
    // Every column is set on each update, so a nullable date or price that the entity lacks
    // overwrites the stored value with NULL.
    val _tmpPurchaseDate: Long? = entity.purchaseDate
    if (_tmpPurchaseDate == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpPurchaseDate)
    }
    val _tmpBuildDate: Long? = entity.buildDate
    if (_tmpBuildDate == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpBuildDate)
    }
    val _tmpPurchasePrice: Double? = entity.purchasePrice
    if (_tmpPurchasePrice == null) {
      statement.bindNull(16)
    } else {
      statement.bindDouble(16, _tmpPurchasePrice)
    }
    statement.bindText(17, entity.purchaseCurrency)
    statement.bindText(18, entity.notes)
    statement.bindLong(19, entity.createdAt)
    statement.bindLong(20, entity.updatedAt)
    val _tmp_9: Int = if (entity.deleted) 1 else 0
    statement.bindLong(21, _tmp_9.toLong())
    statement.bindText(22, entity.variant)
    val _tmpSoldDate: Long? = entity.soldDate
    if (_tmpSoldDate == null) {
      statement.bindNull(23)
    } else {
      statement.bindLong(23, _tmpSoldDate)
    }
    val _tmpSoldPrice: Double? = entity.soldPrice
    if (_tmpSoldPrice == null) {
      statement.bindNull(24)
    } else {
      statement.bindDouble(24, _tmpSoldPrice)
    }
    val _tmpLentSince: Long? = entity.lentSince
    if (_tmpLentSince == null) {
      statement.bindNull(25)
    } else {
      statement.bindLong(25, _tmpLentSince)
    }
    statement.bindText(26, entity.tags)
    statement.bindText(27, entity.figCode)
    val _tmp_10: Int = if (entity.gift) 1 else 0
    statement.bindLong(28, _tmp_10.toLong())
    statement.bindText(29, entity.giftFrom)
    val _tmpDismantledAt: Long? = entity.dismantledAt
    if (_tmpDismantledAt == null) {
      statement.bindNull(30)
    } else {
      statement.bindLong(30, _tmpDismantledAt)
    }
    // Index 31 is the WHERE placeholder, one past the 30 SET columns. Without it the key would
    // stay unbound, and SQLite treats an unbound parameter as NULL, which matches no row.
    statement.bindText(31, entity.id)
  }
}
