/*
 * Inserts one FieldChoiceEntity into `field_choice`, binding the four columns in list order.
 * `source` is the only nullable field and binds SQL NULL when absent; the other three bind
 * directly.
 */
package ch.eldalia.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class FieldChoiceInsertAdapter : EntityInsertAdapter<FieldChoiceEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `field_choice` (`setNum`,`field`,`source`,`updatedAt`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FieldChoiceEntity) {
    statement.bindText(1, entity.setNum)
    statement.bindText(2, entity.field)
    val _tmpSource: String? = entity.source
    if (_tmpSource == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpSource)
    }
    statement.bindLong(4, entity.updatedAt)
  }
}
