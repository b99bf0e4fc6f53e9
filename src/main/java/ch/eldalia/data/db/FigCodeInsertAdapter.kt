/*
 * Inserts one FigCodeEntity into `fig_code`, binding six columns in list order. Text fields and
 * `updatedAt` bind directly, and the `deleted` flag is stored as 1 or 0, so a code marked deleted
 * is still written as a row.
 */
package ch.eldalia.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class FigCodeInsertAdapter : EntityInsertAdapter<FigCodeEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `fig_code` (`code`,`seriesNum`,`variantNum`,`variantName`,`updatedAt`,`deleted`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FigCodeEntity) {
    statement.bindText(1, entity.code)
    statement.bindText(2, entity.seriesNum)
    statement.bindText(3, entity.variantNum)
    statement.bindText(4, entity.variantName)
    statement.bindLong(5, entity.updatedAt)
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(6, _tmp.toLong())
  }
}
