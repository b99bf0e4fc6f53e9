package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.R
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.JournalEntity
import ch.eldalia.data.net.json
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer

/**
 * History of user actions, and the retention policy.
 *
 * Writes go through [log] / [logCopyChange]; reads through [observe] / [observeForSet].
 * [restoreEntry] rolls rows back from a stored [CopyEntity] snapshot.
 */
class JournalRepository(
    private val context: Context,
    private val dao: BrikoDao,
    private val settings: SettingsStore
) {
    // Resources live outside the DB layer, so describe() pulls labels from R.string.
    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)
    private val copiesSerializer = ListSerializer(CopyEntity.serializer())

    suspend fun device() = settings.current().effectiveDeviceName

    fun observe(limit: Int = 3000): Flow<List<JournalEntity>> = dao.observeJournal(limit)
    fun observeForSet(setNum: String): Flow<List<JournalEntity>> = dao.observeJournalForSet(setNum)

    // ---- Undo / audit ----
    /** Localised medium date, or "—" when there is none. */
    private fun date(ms: Long?): String =
        ms?.let { java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(java.util.Date(it)) } ?: "—"
    private fun yesNo(v: Boolean?) = str(if (v == null) R.string.unknown else if (v) R.string.yes else R.string.no)
    /**
     * valueOf throws on an unknown name; the raw stored string is shown instead.
     */
    private fun status(s: String) = runCatching {
        when (ch.eldalia.data.model.BuildStatus.valueOf(s)) {
            ch.eldalia.data.model.BuildStatus.SEALED -> str(R.string.status_sealed)
            ch.eldalia.data.model.BuildStatus.BUILT -> str(R.string.status_built)
            ch.eldalia.data.model.BuildStatus.BOXED -> str(R.string.status_boxed)
        }
    }.getOrDefault(s)
    /**
     * An empty list is stored as "", which decode turns back into an empty list that restoreEntry
     * treats as nothing to restore.
     */
    fun encode(copies: List<CopyEntity>) = if (copies.isEmpty()) "" else json.encodeToString(copiesSerializer, copies)
    fun decode(snapshot: String): List<CopyEntity> =
        if (snapshot.isBlank()) emptyList() else runCatching { json.decodeFromString(copiesSerializer, snapshot) }.getOrDefault(emptyList())

    /** Append one audit row. `device` defaults to the current device (the common case). */
    suspend fun log(type: String, text: String, setNum: String = "", copyId: String = "",
                    before: List<CopyEntity> = emptyList(), device: String? = null) {
        dao.upsertJournal(listOf(JournalEntity(
            id = java.util.UUID.randomUUID().toString(), at = System.currentTimeMillis(),
            device = device ?: device(), type = type, setNum = setNum, copyId = copyId,
            text = text, snapshot = encode(before))))
        prune()
    }

    /**
     * Log a copy edit, GROUPING bursts: while the user clicks several widgets on the same
     * figurine (each a separate UPDATE), all changes made less than 2 minutes after the
     * previous one COLLAPSE into a single line — the computed summary stays readable
     * instead of piling up one entry per click.
     *
     * A burst is only extended if it HAS NOT BEEN RESTORED (restoredAt == null) and is of
     * the same type, the same device and a matching copyId; after a restore, or a type
     * change, a NEW line is started. The snapshot of a grouped line stays the ORIGINAL
     * one (the very first change of the burst) so that "restore" always rolls back to the
     * state before the first change. The wording then covers the whole (unrestored) burst.
     */
    suspend fun logCopyChange(old: CopyEntity, new: CopyEntity, setName: String) {
        val me = device()
        val now = System.currentTimeMillis()
        val last = dao.lastJournalForCopy(old.id)
        val burstWindow = 2 * 60_000L   // 2 minutes
        // Any one of these starts a new line: no earlier entry, another type or device, a gap of
        // 120,000 ms or more, or an entry already restored.
        if (last == null || last.type != "UPDATE" || last.device != me
            || now - last.at >= burstWindow || last.restoredAt != null) {
            val changes = describe(old, new)
            // An edit that changes nothing shown here writes no line at all.
            if (changes.isEmpty()) return
            log("UPDATE", header(new.setNum, setName) + changes.joinToString(" · "),
                new.setNum, new.id, listOf(old), me)
        } else {
            // Decode yields an empty list for a blank or malformed snapshot, so the fallback to
            // old makes the grouped line cover only this click.
            val baseline = decode(last.snapshot).firstOrNull() ?: old   // état AVANT le 1er changement du lot
            val fused = describe(baseline, new)
            val head = header(new.setNum, setName)
            // When the burst returns the copy to its baseline, the line is kept with a "no change"
            // text rather than removed, and its snapshot is left untouched so a restore still
            // works.
            dao.upsertJournal(listOf(last.copy(     // id inchangé : la ligne existante est mise à jour
                at = now, text = head + fused.ifEmpty { listOf(str(R.string.j_no_change)) }.joinToString(" · "))))
        }
    }

    /** "Set-number name : " prefix used by every journal line about a copy. Set numbers are
        shown as the bare model number (suffix "-1" dropped).
        The name is omitted when it is blank or merely repeats the number. */
    fun header(setNum: String, name: String): String =
        setNum.removeSuffix("-1") +
            (if (name.isNotBlank() && name != setNum) " $name" else "") + " : "

    /** Human summary of how a copy changed between two snapshots (for the audit log). */
    fun describe(a: CopyEntity, b: CopyEntity): List<String> {
        val out = mutableListOf<String>()
        fun onoff(label: Int, x: Boolean, y: Boolean) {
            if (x != y) out += str(if (y) R.string.j_on else R.string.j_off, str(label))
        }
        if (a.buildStatus != b.buildStatus)
            out += str(R.string.j_change, str(R.string.section_status), status(a.buildStatus), status(b.buildStatus))
        onoff(R.string.situation_displayed, a.displayed, b.displayed)
        // A change of borrower is logged only while the copy stays lent; clearing lent logs a
        // return.
        if (a.lent != b.lent || (b.lent && a.lentTo != b.lentTo))
            out += if (b.lent) str(R.string.j_lent, b.lentTo?.ifBlank { null } ?: "?") else str(R.string.j_returned)
        if (a.sold != b.sold) out += if (b.sold) str(R.string.j_sold, b.soldPrice?.let { "%.2f".format(it) } ?: "—") else str(R.string.j_unsold)
        else if (b.sold && (a.soldPrice != b.soldPrice || a.soldDate != b.soldDate)) out += str(R.string.j_sale_changed)
        onoff(R.string.situation_wishlist, a.wishlist, b.wishlist)
        onoff(R.string.gift, a.gift, b.gift)
        if (b.gift && a.giftFrom != b.giftFrom) out += str(R.string.j_change, str(R.string.gift_from), a.giftFrom.ifBlank { null } ?: "—", b.giftFrom.ifBlank { null } ?: "—")
        // Only the switch between dismantled and not is logged; a new date while still dismantled
        // is not.
        onoff(R.string.situation_dismantled, a.dismantledAt != null, b.dismantledAt != null)
        if (a.partsChecked != b.partsChecked) out += str(R.string.j_change, str(R.string.parts_checked), yesNo(a.partsChecked), yesNo(b.partsChecked))
        if (a.minifigsComplete != b.minifigsComplete) out += str(R.string.j_change, str(R.string.crit_minifigs), yesNo(a.minifigsComplete), yesNo(b.minifigsComplete))
        if (a.boxPresent != b.boxPresent) out += str(R.string.j_change, str(R.string.crit_box), yesNo(a.boxPresent), yesNo(b.boxPresent))
        if (a.instructionsPresent != b.instructionsPresent) out += str(R.string.j_change, str(R.string.crit_instructions), yesNo(a.instructionsPresent), yesNo(b.instructionsPresent))
        if (a.stickersPresent != b.stickersPresent) out += str(R.string.j_change, str(R.string.crit_stickers), yesNo(a.stickersPresent), yesNo(b.stickersPresent))
        if (a.purchaseDate != b.purchaseDate) out += str(R.string.j_change, str(R.string.purchase_date), date(a.purchaseDate), date(b.purchaseDate))
        if (a.buildDate != b.buildDate) out += str(R.string.j_change, str(R.string.build_date), date(a.buildDate), date(b.buildDate))
        if (a.purchasePrice != b.purchasePrice || a.purchaseCurrency != b.purchaseCurrency)
            out += str(R.string.j_change, str(R.string.purchase_price),
                a.purchasePrice?.let { "%.2f %s".format(it, a.purchaseCurrency) } ?: "—",
                b.purchasePrice?.let { "%.2f %s".format(it, b.purchaseCurrency) } ?: "—")
        if (a.variant != b.variant) out += str(R.string.j_change, str(R.string.variant), a.variant.ifBlank { null } ?: "—", b.variant.ifBlank { null } ?: "—")
        if (a.figCode != b.figCode) out += str(R.string.j_code_changed)
        if (a.tags != b.tags) out += str(R.string.j_change, str(R.string.tags), a.tags.ifBlank { null } ?: "—", b.tags.ifBlank { null } ?: "—")
        if (a.notes != b.notes) out += str(R.string.j_notes_changed)
        // For example, "1234-1" shows as "1234", but "1234-2" is shown unchanged.
        if (a.setNum != b.setNum) out += str(R.string.j_change, str(R.string.col_number), a.setNum.removeSuffix("-1"), b.setNum.removeSuffix("-1"))
        if (a.deleted != b.deleted) out += str(if (b.deleted) R.string.j_deleted else R.string.j_undeleted)
        return out
    }

    /** Restores everything inside an entry from its snapshot and marks it "cancelled". */
    suspend fun restoreEntry(id: String): Int {
        val e = dao.journalEntry(id) ?: return 0
        val prev = decode(e.snapshot)
        if (prev.isEmpty()) return 0
        val now = System.currentTimeMillis()
        // Restored rows get the restore time rather than the snapshot's older updatedAt.
        dao.upsertCopies(prev.map { it.copy(updatedAt = now) })
        dao.upsertJournal(listOf(e.copy(restoredAt = now)))       // same id : flag this entry, don't duplicate
        // The UNDO line carries no snapshot, so restoreEntry returns 0 for it. Its text keeps only
        // the first 120 characters of the restored line.
        log("UNDO", str(R.string.j_restored, date(e.at), e.text.take(120)), e.setNum, e.copyId)
        return prev.size
    }

    /**
     * Rétention : purge > 2 ans + plafond 10 000 entrées, au plus une fois par heure
     * (`lastPrune`).
     */
    private var lastPrune = 0L
    private suspend fun prune() {
        val now = System.currentTimeMillis()
        // lastPrune lives only in memory, so each new instance prunes on its first log and then at
        // most once an hour.
        if (now - lastPrune < 3_600_000L) return
        lastPrune = now
        // 2 × 365 × 24 × 3600 × 1000 = 63,072,000,000 ms; the 2L keeps this in Long, since one
        // year alone (31,536,000,000) overflows Int.
        dao.pruneJournalBefore(now - 2L * 365 * 24 * 3600 * 1000)
        // The count cap applies after the age cut.
        dao.pruneJournalKeep(10_000)
    }

    // ---- sync ----
    /** Merge journal entries from a peer (sync). Per id, only a fresher or newly restored
     *  remote version replaces the local one. */
    suspend fun merge(remote: List<JournalEntity>): Int {
        if (remote.isEmpty()) return 0
        // Loads every journal row, which prune keeps to at most 10,000, to compare by id.
        val existing = dao.allJournal().associateBy { it.id }
        val toInsert = remote.filter {
            val old = existing[it.id]
            // Equal timestamps keep the local row. A remote restore wins even when its at is
            // older, so a cancel is not lost.
            old == null || (it.at > old.at
                || (it.restoredAt != null && old.restoredAt == null))   // keep the most-cancelled state
        }
        if (toInsert.isNotEmpty()) dao.upsertJournal(toInsert)
        return toInsert.size
    }
}
