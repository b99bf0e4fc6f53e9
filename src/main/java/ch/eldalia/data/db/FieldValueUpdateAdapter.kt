/*
 * Updates the `field_value` row matched by `setNum`, `field` and `source` together, writing all
 * five columns from the entity.
 */
package ch.eldalia.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class FieldValueUpdateAdapter : EntityDeleteOrUpdateAdapter<FieldValueEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `field_value` SET `setNum` = ?,`field` = ?,`source` = ?,`value` = ?,`fetchedAt` = ? WHERE `setNum` = ? AND `field` = ? AND `source` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: FieldValueEntity) {
    statement.bindText(1, entity.setNum)
    statement.bindText(2, entity.field)
    statement.bindText(3, entity.source)
    statement.bindText(4, entity.value)
    statement.bindLong(5, entity.fetchedAt)
    // Indices 6 to 8 repeat the three key fields in the same order as the WHERE conditions. If no
    // row matches all three, the update changes nothing.
    statement.bindText(6, entity.setNum)
    statement.bindText(7, entity.field)
    statement.bindText(8, entity.source)
  }
}
