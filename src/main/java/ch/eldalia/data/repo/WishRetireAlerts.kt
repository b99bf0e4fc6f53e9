package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.R
import ch.eldalia.data.db.AlertEntity
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.TrackedLinkEntity
import ch.eldalia.data.model.CommercialStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Pre-retirement reminders for sets on the wishlist. Checks the user's wished sets against the
 * local catalogue and fires at several horizons before the commercial exit date:
 *  - [TYPE_ANNOUNCE] ("retiring") the first time the commercial exit becomes known,
 *  - [TYPE_SOON] when ~3 months remain (and a secondary nudge at ~1 month).
 * Each carries the best available shop price — or notes there is none — and a dedup ledger
 * ([KEY_SENT]) ensures one alert per event+tier.
 */
class WishRetireAlerts(
    context: Context,
    private val dao: BrikoDao,
    private val notifier: Notifier,
) {
    private val prefs = context.getSharedPreferences("wish_retire_alerts", Context.MODE_PRIVATE)

    suspend fun check() {
        // toSet collapses several wished copies of one set into a single check.
        val wished = dao.activeCopies().filter { it.wishlist && !it.deleted }
            .map { it.setNum }.filter { !it.startsWith("MOC-", ignoreCase = true) }.toSet()
        if (wished.isEmpty()) return

        val links = dao.activeLinks()
        val today = LocalDate.now()
        // The set returned by getStringSet must not be modified, so edits go to a copy that is
        // written back whole.
        val sent = prefs.getStringSet(KEY_SENT, emptySet())!!.toMutableSet()
        val before = sent.size
        val resolver = Resolver(FxConverter(emptyMap()))

        for (setNum in wished) {
            val view = resolver.resolve(
                catalog = dao.getSet(setNum), setNum = setNum,
                values = dao.fieldValues(setNum), choices = dao.choices(setNum),
            )
            if (view.commercial != CommercialStatus.RETIRING) continue
            val exit = view.exitDate ?: continue
            // Whole days until exit. An exit tomorrow gives 1, and an exit today gives 0 and is
            // skipped below.
            val days = ChronoUnit.DAYS.between(today, exit)
            if (days <= 0) continue // already retired

            val announceKey = "$setNum|A"
            val soonKey = "$setNum|3M|$exit"   // per-exit-date, so a re-announced date re-arms it
            val monthKey = "$setNum|1M|$exit"

            // At most one alert per set per run. The month branch is tested before the 3-month
            // one, so a set first seen inside 31 days gets the month reminder alone.
            val (type, msg) = when {
                announceKey !in sent -> {
                    sent += announceKey
                    // An exit that is announced already close also counts as the nearer
                    // reminders, so they don't fire right after the announcement.
                    if (days <= 92) sent += soonKey
                    if (days <= 31) sent += monthKey
                    TYPE_ANNOUNCE to notifier.str(
                        R.string.alert_wish_retiring, view.name, view.shortNum, date(exit), price(setNum, links),
                    )
                }
                days <= 31 && monthKey !in sent -> {
                    // About a month out. The 3-month key is marked too, so the 3-month
                    // reminder doesn't follow.
                    sent += monthKey
                    sent += soonKey
                    TYPE_SOON to notifier.str(
                        R.string.alert_wish_retire_soon, view.name, view.shortNum, days.toInt(), date(exit), price(setNum, links),
                    )
                }
                days <= 92 && soonKey !in sent -> {
                    sent += soonKey
                    TYPE_SOON to notifier.str(
                        R.string.alert_wish_retire_soon, view.name, view.shortNum, days.toInt(), date(exit), price(setNum, links),
                    )
                }
                else -> continue
            }

            val alert = AlertEntity(setNum = setNum, type = type, message = msg)
            dao.insertAlert(alert)
            notifier.notifyAlert(alert)
        }

        // The ledger is saved only after the loop. If an insert or notify throws, no key from this
        // run is kept, and alerts already sent may repeat next time.
        if (sent.size != before) prefs.edit().putStringSet(KEY_SENT, sent).apply()
    }

    private fun date(d: LocalDate): String =
        d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.getDefault()))

    private fun price(setNum: String, links: List<TrackedLinkEntity>): String {
        val best = links.filter {
            // A null inStock (unknown stock) still counts. Only an explicit false excludes a link.
            it.setNum == setNum && it.hasPrice && it.lastError.isEmpty() && it.inStock != false
        }.minByOrNull { it.price!! }
        return if (best != null) {
            val ccy = best.currency.ifBlank { "CHF" }
            // Locale.US keeps a dot decimal whatever the device locale, for example 12.5 gives
            // "12.50 CHF".
            notifier.str(R.string.alert_best_price, String.format(Locale.US, "%.2f %s", best.price, ccy), best.shop)
        } else {
            notifier.str(R.string.alert_no_shop_price)
        }
    }

    companion object {
        private const val KEY_SENT = "sent"
        const val TYPE_ANNOUNCE = "RETIRING"
        const val TYPE_SOON = "RETIRE_SOON"
    }
}
