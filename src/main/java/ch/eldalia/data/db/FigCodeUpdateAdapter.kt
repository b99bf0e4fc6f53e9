/*
 * Updates the `fig_code` row whose `code` equals the entity's, rewriting all six columns.
 */
package ch.eldalia.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class FigCodeUpdateAdapter : EntityDeleteOrUpdateAdapter<FigCodeEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `fig_code` SET `code` = ?,`seriesNum` = ?,`variantNum` = ?,`variantName` = ?,`updatedAt` = ?,`deleted` = ? WHERE `code` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: FigCodeEntity) {
    statement.bindText(1, entity.code)
    statement.bindText(2, entity.seriesNum)
    statement.bindText(3, entity.variantNum)
    statement.bindText(4, entity.variantName)
    statement.bindLong(5, entity.updatedAt)
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    // The seventh placeholder is the WHERE key. Because index 1 sets `code` from the same value,
    // the row never changes its key; `deleted` at index 6 binds 1 or 0.
    statement.bindText(7, entity.code)
  }
}
