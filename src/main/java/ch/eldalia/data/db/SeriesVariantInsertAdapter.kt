/*
 * Inserts one SeriesVariantEntity into `series_variant` with a plain INSERT, binding eight columns
 * in list order. Only `imgUrl` is nullable, and it binds SQL NULL when missing.
 */
package ch.eldalia.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SeriesVariantInsertAdapter : EntityInsertAdapter<SeriesVariantEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `series_variant` (`variantNum`,`seriesNum`,`name`,`imgUrl`,`position`,`manual`,`updatedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SeriesVariantEntity) {
    statement.bindText(1, entity.variantNum)
    statement.bindText(2, entity.seriesNum)
    statement.bindText(3, entity.name)
    val _tmpImgUrl: String? = entity.imgUrl
    if (_tmpImgUrl == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpImgUrl)
    }
    // `position` is an Int widened to Long. The `manual` and `deleted` flags are stored as 1 or 0,
    // so manual = true and deleted = false bind 1 at index 6 and 0 at index 8.
    statement.bindLong(5, entity.position.toLong())
    val _tmp: Int = if (entity.manual) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    statement.bindLong(7, entity.updatedAt)
    val _tmp_1: Int = if (entity.deleted) 1 else 0
    statement.bindLong(8, _tmp_1.toLong())
  }
}
