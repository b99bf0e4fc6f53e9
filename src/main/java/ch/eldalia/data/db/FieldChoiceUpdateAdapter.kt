/*
 * Updates the `field_choice` row whose `setNum` and `field` match the entity, rewriting all four
 * columns from it.
 */
package ch.eldalia.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class FieldChoiceUpdateAdapter : EntityDeleteOrUpdateAdapter<FieldChoiceEntity>() {
  /**
   * The pair (`setNum`, `field`) identifies the row, and indices 5 and 6 bind it again for the
   * WHERE clause. A row with a different pair is never touched, and a null `source` clears the
   * stored one.
   */
  protected override fun createQuery(): String =
      "UPDATE `field_choice` SET `setNum` = ?,`field` = ?,`source` = ?,`updatedAt` = ? WHERE `setNum` = ? AND `field` = ?"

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
    statement.bindText(5, entity.setNum)
    statement.bindText(6, entity.field)
  }
}
