/*
 * Updates the `series_variant` row whose `variantNum` equals the entity's, rewriting all eight
 * columns. Each column binds the same way as in the insert adapter for this table, so the two must
 * change together.
 */
package ch.eldalia.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class SeriesVariantUpdateAdapter : EntityDeleteOrUpdateAdapter<SeriesVariantEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `series_variant` SET `variantNum` = ?,`seriesNum` = ?,`name` = ?,`imgUrl` = ?,`position` = ?,`manual` = ?,`updatedAt` = ?,`deleted` = ? WHERE `variantNum` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SeriesVariantEntity) {
    statement.bindText(1, entity.variantNum)
    statement.bindText(2, entity.seriesNum)
    statement.bindText(3, entity.name)
    // A null `imgUrl` writes NULL, which clears any stored image link instead of keeping it.
    val _tmpImgUrl: String? = entity.imgUrl
    if (_tmpImgUrl == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpImgUrl)
    }
    statement.bindLong(5, entity.position.toLong())
    val _tmp: Int = if (entity.manual) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    statement.bindLong(7, entity.updatedAt)
    val _tmp_1: Int = if (entity.deleted) 1 else 0
    statement.bindLong(8, _tmp_1.toLong())
    // Index 9 binds `variantNum` again for the WHERE clause. If no row has that key, nothing is
    // written.
    statement.bindText(9, entity.variantNum)
  }
}
