package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.FieldValueEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.model.Field
import ch.eldalia.data.model.PriceKind
import ch.eldalia.data.model.Source
import ch.eldalia.data.net.BeSet
import ch.eldalia.data.net.BrickEconomyApi
import ch.eldalia.data.net.BrickLinkApi
import ch.eldalia.data.net.isBeQuota
import ch.eldalia.data.net.isBeUnknown
import java.util.Locale

class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val brickEconomy: BrickEconomyApi,
    private val brickLink: BrickLinkApi,
    private val beQuota: BeQuota,
) {
    /** Refreshes prices for one set from BrickEconomy, BrickLink and the stored Brickset retail price. */
    suspend fun refreshPrices(setNum: String, useBrickEconomy: Boolean): RefreshReport {
        val cfg = settings.current()
        val errors = mutableListOf<String>()
        val values = mutableListOf<FieldValueEntity>()
        val snaps = mutableListOf<PriceSnapshotEntity>()
        val now = System.currentTimeMillis()
        // Read before any upsert, so that it holds the stored state from before this refresh.
        val before = commercialOf(setNum)

        // 1) BrickEconomy, only while the quota has calls left.
        if (useBrickEconomy && cfg.hasBrickEconomy && !beQuota.serverLeft().let { it == 0 }) {
            try {
                val be: BeSet? = brickEconomy.set(setNum, cfg.currency)
                // Every answer counts against the quota, even an empty one.
                beQuota.spent(); beQuota.markFetched(setNum, now)
                if (be != null) {
                    val cur = be.currency ?: cfg.currency
                    values += listOfNotNull(
                        fv(setNum, Field.NAME, Source.BRICKECONOMY, be.name),
                        fv(setNum, Field.THEME, Source.BRICKECONOMY, be.theme),
                        fv(setNum, Field.YEAR, Source.BRICKECONOMY, be.year),
                        fv(setNum, Field.PIECES, Source.BRICKECONOMY, be.pieces_count),
                        fv(setNum, Field.MINIFIGS, Source.BRICKECONOMY, be.minifigs_count),
                        fv(setNum, Field.RETIRED, Source.BRICKECONOMY, be.retired),
                        fv(setNum, Field.EXIT_DATE, Source.BRICKECONOMY, be.retired_date?.take(10)),
                        fv(setNum, Field.AVAILABILITY, Source.BRICKECONOMY, be.availability?.lowercase()),
                        fv(setNum, Field.EAN, Source.BRICKECONOMY, be.ean),
                        // Values are stored as "<amount> <CUR>".
                        fv(setNum, Field.VALUE_NEW, Source.BRICKECONOMY, be.current_value_new?.let { "$it $cur" }),
                        fv(setNum, Field.VALUE_USED, Source.BRICKECONOMY, be.current_value_used?.let { "$it $cur" }),
                        // Official retail price and the 2/5-year value forecasts.
                        fv(setNum, Field.RETAIL_PRICE, Source.BRICKECONOMY, be.retail_price_eu?.takeIf { it > 0 }?.let { "$it EUR" }),
                        fv(setNum, Field.FORECAST_2Y, Source.BRICKECONOMY, be.forecast_value_new_2_years?.takeIf { it > 0 }?.let { "$it $cur" }),
                        fv(setNum, Field.FORECAST_5Y, Source.BRICKECONOMY, be.forecast_value_new_5_years?.takeIf { it > 0 }?.let { "$it $cur" }),
                    )
                    // New and used snapshots in the answer's currency, retail in EUR.
                    be.current_value_new?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "NEW", source = "BRICKECONOMY", price = it, currency = cur, ts = now) }
                    be.current_value_used?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "USED", source = "BRICKECONOMY", price = it, currency = cur, ts = now) }
                    be.retail_price_eu?.takeIf { it > 0 }?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "RETAIL", source = "BRICKECONOMY", price = it, currency = "EUR", ts = now) }
                }
            } catch (e: Exception) {
                when {
                    // Rethrowing ends the whole refresh. Nothing gathered so far is saved, and the
                    // set is not marked as price-fetched.
                    e.isBeQuota() -> { beQuota.exhausted(); throw QuotaExceeded() }
                    // An unknown set still spends a call and is marked fetched, like an empty
                    // answer.
                    e.isBeUnknown() -> { beQuota.spent(); beQuota.markFetched(setNum, now) }
                    else -> errors += "BrickEconomy $setNum : ${shortMessage(e)}"
                }
            }
        }

        // 2) BrickLink sold price, new and used.
        if (cfg.hasBrickLink) for ((cond, field, kind) in listOf(
            Triple("N", Field.VALUE_NEW, PriceKind.NEW),
            Triple("U", Field.VALUE_USED, PriceKind.USED))) {
            // Each condition has its own try, so a failure on "N" still lets "U" be fetched.
            try {
                brickLink.soldPrice(setNum, cond, cfg.currency)?.let { pg ->
                    val avg = (pg.qty_avg_price ?: pg.avg_price)?.toDoubleOrNull()?.takeIf { it > 0 }
                    if (avg != null) {
                        val cur = pg.currency_code ?: cfg.currency
                        // Locale.ROOT keeps a dot as the decimal mark, so 12.5 in EUR is stored as
                        // "12.50 EUR".
                        fv(setNum, field, Source.BRICKLINK, "%.2f %s".format(Locale.ROOT, avg, cur))?.let { values += it }
                        snaps += PriceSnapshotEntity(setNum = setNum, kind = kind.name, source = "BRICKLINK", price = avg, currency = cur, ts = now)
                    }
                }
            } catch (e: Exception) { errors += "BrickLink $setNum : ${shortMessage(e)}" }
        }

        // 3) Official retail price already stored from Brickset, as a RETAIL snapshot.
        val setRow = dao.fieldValues(setNum).firstOrNull { it.field == "RETAIL_PRICE" && it.source == "BRICKSET" }
        // A stored price that Money.parse cannot read adds no RETAIL snapshot.
        setRow?.let { Money.parse(it.value) }?.let { snaps += PriceSnapshotEntity(setNum = setNum, kind = "RETAIL", source = "BRICKSET", price = it.amount, currency = it.currency, ts = now) }

        dao.upsertFieldValues(values)
        // Runs before saveSnapshots, so stored history does not yet include this run's snapshots.
        checkAlerts(setNum, snaps, cfg.valueAlertPercent)
        // Read after the upsert, so comparing it with before shows what this refresh changed.
        val after = commercialOf(setNum)
        alertCommercialChange(setNum, before, after)
        saveSnapshots(snaps)
        // Reached even when errors were collected. Only a quota failure skips it.
        dao.markPriceFetched(setNum, now)
        // Reports on this one set: 1 only when no source produced an error.
        return RefreshReport(succeeded = if (errors.isEmpty()) 1 else 0, errors = errors)
    }

}
