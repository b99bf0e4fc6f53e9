/*
 * Writes one InventoryPartEntity into `inventory_part` with INSERT OR REPLACE. When a row already
 * holds the same primary or unique key, SQLite deletes that row and inserts this one instead of
 * failing. bind fills eleven placeholders in column order.
 */
package ch.eldalia.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class InventoryPartInsertAdapter() : EntityInsertAdapter<InventoryPartEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `inventory_part` (`setNum`,`partNum`,`colorId`,`isSpare`,`quantity`,`partName`,`colorName`,`rgb`,`imgUrl`,`blPartId`,`blColorId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: InventoryPartEntity) {
    statement.bindText(1, entity.setNum)
    statement.bindText(2, entity.partNum)
    // colorId and quantity are Ints widened to Long for binding, and isSpare becomes 1 or 0.
    statement.bindLong(3, entity.colorId.toLong())
    val _tmp: Int = if (entity.isSpare) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    statement.bindLong(5, entity.quantity.toLong())
    statement.bindText(6, entity.partName)
    statement.bindText(7, entity.colorName)
    statement.bindText(8, entity.rgb)
    // The last three fields may be absent and then bind SQL NULL. Since a conflicting row is
    // replaced whole, it loses any of these values that the entity lacks.
    val _tmpImgUrl: String? = entity.imgUrl
    if (_tmpImgUrl == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpImgUrl)
    }
    val _tmpBlPartId: String? = entity.blPartId
    if (_tmpBlPartId == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpBlPartId)
    }
    val _tmpBlColorId: Int? = entity.blColorId
    if (_tmpBlColorId == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpBlColorId.toLong())
    }
  }
}
