/*
 * Inserts one FieldValueEntity into `field_value` with a plain INSERT. All five fields are
 * non-null and bind directly in column order, with `fetchedAt` bound as an integer.
 */
package ch.eldalia.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class FieldValueInsertAdapter : EntityInsertAdapter<FieldValueEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `field_value` (`setNum`,`field`,`source`,`value`,`fetchedAt`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FieldValueEntity) {
    statement.bindText(1, entity.setNum)
    statement.bindText(2, entity.field)
    statement.bindText(3, entity.source)
    statement.bindText(4, entity.value)
    statement.bindLong(5, entity.fetchedAt)
  }
}
