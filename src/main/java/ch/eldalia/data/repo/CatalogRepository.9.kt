package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BeCollectionItem

class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val beQuota: BeQuota
) {
    /**
     * Applique la collection importée depuis BrickEconomy : valeurs [Field.VALUE_NEW]/[Field.VALUE_USED]
     * (moyenne des articles neufs / d'occasion), retraite/date de sortie, snapshots et alertes,
     * puis marque la collection dans le quota. Les sets inconnus sont ignorés ; on ne touche pas aux champs hors-BE.
     */
    suspend fun applyBeCollection(items: List<BeCollectionItem>, currency: String) {
        val cfg = settings.current()
        val now = System.currentTimeMillis()
        val changed = mutableListOf<FieldValueEntity>()
        val known = dao.allSets().map { it.setNum }.toSet()
        items.groupBy { it.set_number }.forEach { (setNum, group) ->
            if (setNum !in known) return@forEach
            // Read before the upsert so alertCommercialChange compares old against new.
            val before = commercialOf(setNum)
            val snaps = mutableListOf<PriceSnapshotEntity>()
            // Nulls and non-positive prices are dropped, so 40.0, 0.0 and 60.0 average to 50.0. An
            // empty list averages to NaN, which skips the field and its snapshot.
            group.filter { it.condition == "new" }.mapNotNull { it.current_value }.filter { it > 0.0 }.average()
                .takeIf { !it.isNaN() }?.let {
                    fv(setNum, Field.VALUE_NEW, Source.BRICKECONOMY, "${roundPrice(it)} $currency")?.let { f -> changed += f }
                    snaps += PriceSnapshotEntity(0L, setNum, "NEW", "BRICKECONOMY", roundPrice(it), currency, now)
                }
            // Any non-null condition other than "new" counts as used; items with a null condition
            // count in neither average.
            group.filter { it.condition != null && it.condition != "new" }.mapNotNull { it.current_value }.filter { it > 0.0 }.average()
                .takeIf { !it.isNaN() }?.let {
                    fv(setNum, Field.VALUE_USED, Source.BRICKECONOMY, "${roundPrice(it)} $currency")?.let { f -> changed += f }
                    snaps += PriceSnapshotEntity(0L, setNum, "USED", "BRICKECONOMY", roundPrice(it), currency, now)
                }
            group.firstNotNullOfOrNull { it.retired }?.let { fv(setNum, Field.RETIRED, Source.BRICKECONOMY, it)?.let { f -> changed += f } }
            group.firstNotNullOfOrNull { it.retired_date }?.let {
                // Keeps at most the first 10 characters.
                fv(setNum, Field.EXIT_DATE, Source.BRICKECONOMY, it.take(10))?.let { f -> changed += f }
            }
            // changed accumulates across every set in the loop, so filter to this set; otherwise
            // earlier sets' values would be upserted again.
            val setChanged = changed.filter { it.setNum == setNum }
            dao.upsertFieldValues(setChanged)
            checkAlerts(setNum, snaps, cfg.valueAlertPercent)
            val after = commercialOf(setNum)
            alertCommercialChange(setNum, before, after)
            saveSnapshots(snaps)
            beQuota.markCollection(setNum, now)
        }
    }
}
