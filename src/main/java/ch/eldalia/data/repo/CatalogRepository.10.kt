package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.db.AlertEntity
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.ColorEntity
import ch.eldalia.data.db.PriceSnapshotEntity
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.brickLinkId

data class BePrediction(
    val newPrice: Double?,
    val usedPrice: Double?,
    val sellers: Int,
)

data class LocalStorePrices(
    val newPrice: Double?,
    val usedPrice: Double?,
    val newDate: Long,
    val usedDate: Long,
)

data class MinifigImportResult(val added: Int, val failed: Int, val links: Int)

/**
 * Single entry point for all data: local Room database, remote sources
 * and user settings.
 */
class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val rebrickable: RebrickableApi,
    private val bricklink: BrickLinkApi,
    private val bricklinkWeb: BrickLinkWebClient,
    private val reesladen: ReesladenScraper,
    private val liveFlags: LiveFlags,
    private val pricing: PriceService,
    private val notifier: Notifier,
    private val prefs: AppPrefs? = null,
) {
    private suspend fun saveSnapshots(snaps: List<PriceSnapshotEntity>) {
        // Skip a snapshot that repeats the last stored value of the same source within six days
        val toStore = snaps.filter { s ->
            val last = dao.lastSnapshot(s.setNum, s.kind, s.source)
            // The window is 6 × 86,400,000 ms = 518,400,000 ms. A gap of exactly six days counts
            // as stale, so the snapshot is stored.
            val recentEnough = last != null && (s.date - last.date) < 6 * 86_400_000L
            // Amounts less than a cent apart count as equal, e.g. 12.345 and 12.35. A currency
            // change always forces a new row.
            val sameValue = last != null && Math.abs(last.amount - s.amount) <= 0.009 &&
                last.currency == s.currency
            // Only stored rows are compared, so identical snapshots within one batch all pass.
            !(recentEnough && sameValue)
        }
        if (toStore.isNotEmpty()) dao.insertSnapshots(toStore)
    }

    /** Creates value change alerts per set when a price moves by at least the threshold. */
    private suspend fun checkAlerts(
        setNum: String,
        snaps: List<PriceSnapshotEntity>,
        thresholdPercent: Int,
    ) {
        val name = dao.fieldValues(setNum).firstOrNull { it.field == "NAME" }?.value
            ?: setNum

        // Value change: compare the freshly collected price snapshots against the
        // previous known value (new and used separately)
        for (s in snaps) {
            if (s.kind != "NEW" && s.kind != "USED") continue
            val prev = dao.lastSnapshot(setNum, s.kind, s.source) ?: continue
            // A non-positive previous amount would divide by zero or flip the sign.
            if (prev.currency != s.currency || prev.amount <= 0.0) continue
            // For example, 80.00 to 92.00 gives +15%, and 92.00 to 80.00 gives about −13%.
            val pctChange = (s.amount - prev.amount) / prev.amount * 100.0
            // Rises and drops both count. A threshold of 0 alerts even on unchanged prices.
            if (Math.abs(pctChange) >= thresholdPercent) {
                val cond = notifier.str(if (s.kind == "NEW") R.string.condition_new
                    else R.string.condition_used).lowercase()
                val alert = AlertEntity(
                    setNum = setNum, type = "VALUE",
                    message = notifier.str(R.string.alert_value, name,
                        setNum.removeSuffix("-1"), cond,
                        String.format("%+.0f", pctChange),
                        String.format("%.2f", prev.amount),
                        String.format("%.2f", s.amount), s.currency, s.source),
                )
                dao.insertAlert(alert)
                notifier.notifyAlert(alert)
            }
        }
    }

    /** Imports the Rebrickable color list once, while the local color table is empty. */
    suspend fun ensureColors() {
        // A partly filled table is never topped up.
        if (dao.colors().isNotEmpty()) return
        val s = settings.current()
        if (!s.hasRebrickable) return
        val colors = rebrickable.colors().map {
            ColorEntity(it.id, it.name, it.rgb, it.isTrans, brickLinkId(it))
        }
        dao.insertColors(colors)
    }
}
