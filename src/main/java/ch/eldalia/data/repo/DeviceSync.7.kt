package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.status.StatusCenter

class DeviceSync(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val status: StatusCenter,
    private val journal: JournalRepository,
    private val photos: PhotoRepository,
) {
    /** Applies a remote snapshot, keeping the newer version of each dated row. */
    private suspend fun merge(remote: SyncPayload, s: Settings): Int {
        var changes = 0
        var collectionChanges = 0
        val me = s.effectiveDeviceName
        // A blank remote device name is shown as "?" in journal text.
        val from = remote.device.ifBlank { "?" }
        /** Last device sync time, used to tell concurrent edits on two devices apart. */
        val lastAt = s.lastDeviceSync
        val localSets = dao.allSets().associateBy { it.setNum }
        // The comparison is strict, so on equal timestamps the local row stays. Every "newer wins"
        // filter below follows the same rule.
        val setsIn = remote.sets.filter { r -> localSets[r.setNum].let { it == null || r.updatedAt > it.updatedAt } }
        changes += setsIn.size
        // A newer remote row replaces the local one, but each fetch timestamp keeps the later of
        // the two values, so importing never rolls back a local catalog or price fetch.
        dao.upsertSets(setsIn.map { r -> localSets[r.setNum]?.let { l ->
            r.copy(lastCatalogFetch = maxOf(r.lastCatalogFetch, l.lastCatalogFetch),
                   lastPriceFetch = maxOf(r.lastPriceFetch, l.lastPriceFetch))
        } ?: r })
        val localValues = dao.allFieldValues().associateBy { Triple(it.setNum, it.field, it.source) }
        val valuesIn = remote.values.filter {
            localValues[Triple(it.setNum, it.field, it.source)].let { l -> l == null || it.fetchedAt > l.fetchedAt }
        }
        changes += valuesIn.size; dao.upsertFieldValues(valuesIn)
        val localChoices = dao.allChoices().associateBy { it.setNum to it.field }
        val choicesIn = remote.choices.filter { localChoices[it.setNum to it.field].let { l -> l == null || it.updatedAt > l.updatedAt } }
        changes += choicesIn.size; dao.upsertChoices(choicesIn)
        val localCopies = dao.allCopiesIncludingDeleted().associateBy { it.id }
        // Concurrent edits of the same copy on two devices are a real conflict:
        // the newer one wins, but the loser is journaled so the user can see what
        // was discarded. A plain first import (lastAt == 0) is not a conflict.
        if (lastAt > 0L && remote.device != me) {
            for (r in remote.copies) {
                val l = localCopies[r.id] ?: continue
                // Compared without their timestamps.
                if (r.updatedAt > lastAt && l.updatedAt > lastAt && r.copy(updatedAt = 0L) != l.copy(updatedAt = 0L)) {
                    // On equal timestamps the local copy counts as the winner, which matches the
                    // filter that later keeps the local row.
                    val remoteWon = r.updatedAt > l.updatedAt
                    val lostValues = if (remoteWon) l else r
                    val wonDev = if (remoteWon) from else me
                    val lostDev = if (lostValues == l) me else from
                    val set = r.setNum.removeSuffix("-1")
                    val text = status.str(R.string.j_conflict, set, lostDev, wonDev) +
                        " " + journal.describe(lostValues, if (lostValues == l) r else l).joinToString(" · ")
                    journal.log("CONFLICT", text, setNum = r.setNum, copyId = r.id, listOf(lostValues))
                }
            }
        }
        // The conflict pass above only journals. This filter decides which row is stored, and
        // localCopies still holds the rows from before this upsert.
        val copiesIn = remote.copies.filter { r -> localCopies[r.id].let { it == null || r.updatedAt > it.updatedAt } }
        changes += copiesIn.size; collectionChanges += copiesIn.size; dao.upsertCopies(copiesIn)
        val localMissing = dao.allMissingIncludingDeleted().associateBy { it.id }
        val missingIn = remote.missing.filter { r -> localMissing[r.id].let { it == null || r.updatedAt > it.updatedAt } }
        changes += missingIn.size; collectionChanges += missingIn.size; dao.upsertMissingList(missingIn)
        // Part orders are matched by copy id; newer wins.
        val localOrders = dao.allPartOrdersIncludingDeleted().associateBy { it.copyId }
        val partOrdersIn = remote.partOrders.filter { r ->
            localOrders[r.copyId].let { it == null || r.updatedAt > it.updatedAt }
        }
        if (partOrdersIn.isNotEmpty()) {
            changes += partOrdersIn.size; collectionChanges += partOrdersIn.size
            dao.upsertPartOrders(partOrdersIn)
        }
        // Merged photos count towards both totals.
        val photosIn = photos.merge(remote.photos)
        changes += photosIn; collectionChanges += photosIn
        // Loose minifigures: newer wins.
        val localFigs = dao.allLooseFigsIncludingDeleted().associateBy { it.id }
        val looseFigsIn = remote.looseFigs.filter { r -> localFigs[r.id].let { it == null || r.updatedAt > it.updatedAt } }
        if (looseFigsIn.isNotEmpty()) {
            changes += looseFigsIn.size; collectionChanges += looseFigsIn.size
            dao.upsertLooseFigs(looseFigsIn)
        }
        // Loose parts are standalone rows with no set/position to match on, so the
        // same entry can exist independently on two devices. Pull in the newer row
        // (same as above), but if two different rows now describe the same
        // part+color, keep only the newest and mark the rest deleted.
        val localLoose = dao.allLooseIncludingDeleted().associateBy { it.id }
        val looseIn = remote.loose.filter { r -> localLoose[r.id].let { it == null || r.updatedAt > it.updatedAt } }
        changes += looseIn.size; collectionChanges += looseIn.size; dao.upsertLooseList(looseIn)
        // This runs over all active rows after the upsert, so duplicates that came in from either
        // side are caught. These extra deletions are not added to the change counts.
        for (group in dao.activeLoose().groupBy { it.partNum to it.colorId }.values) {
            if (group.size <= 1) continue
            // If two rows share the top timestamp, maxBy keeps the first one in the group.
            val keep = group.maxBy { it.updatedAt }
            // Each losing row takes the keeper's updatedAt. A later merge then treats it as no
            // older than the keeper.
            dao.upsertLooseList(group.filter { it !== keep }.map { it.copy(deleted = true, updatedAt = keep.updatedAt) })
        }
        val localVar = dao.allVariantsIncludingDeleted().associateBy { it.variantNum }
        val varIn = remote.variants.filter { r -> localVar[r.variantNum].let { it == null || r.updatedAt > it.updatedAt } }
        // Counted as collection changes too.
        changes += varIn.size; collectionChanges += varIn.size
        if (varIn.isNotEmpty()) dao.upsertVariants(varIn)
        val localFig = dao.allFigCodesIncludingDeleted().associateBy { it.code }
        val figIn = remote.figCodes.filter { r -> localFig[r.code].let { it == null || r.updatedAt > it.updatedAt } }
        changes += figIn.size; collectionChanges += figIn.size
        if (figIn.isNotEmpty()) dao.upsertFigCodes(figIn)
        // Price history is a set union: snapshots are deduped by (set, kind, source, date)
        // and inserted with a fresh id.
        val seen = dao.allPriceSnapshots().map { listOf(it.setNum, it.kind, it.source, it.date.toString()) }.toHashSet()
        val snapsIn = remote.prices.filter { listOf(it.setNum, it.kind, it.source, it.date.toString()) !in seen }
            .map { it.copy(id = 0) }
        changes += snapsIn.size
        if (snapsIn.isNotEmpty()) dao.insertSnapshots(snapsIn)
        // Links: newer wins.
        val localLinks = dao.allLinksIncludingDeleted().associateBy { it.id }
        val linksIn = remote.links.filter { r -> localLinks[r.id].let { it == null || r.updatedAt > it.updatedAt } }
        changes += linksIn.size
        if (linksIn.isNotEmpty()) dao.upsertLinks(linksIn)
        journal.merge(remote.journal)
        // A snapshot from a device with this device's own name never adds a receipt entry.
        if (collectionChanges > 0 && remote.device != me) {
            journal.log("SYNC", status.str(R.string.j_sync_received, collectionChanges, from))
        }
        // The total also counts sets, values, choices, prices and links. Journal entries merged
        // from the remote are never counted.
        return changes
    }

}
