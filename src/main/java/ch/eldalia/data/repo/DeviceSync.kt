package ch.eldalia.data.repo

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import ch.eldalia.R
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.WebDav
import ch.eldalia.data.net.json
import ch.eldalia.data.status.Health
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.Service
import ch.eldalia.data.status.StatusCenter
import ch.eldalia.ui.brix.BrixCenter
import ch.eldalia.ui.brix.BrixMoment
import ch.eldalia.util.TechLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DeviceSync(
    private val context: Context,
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val status: StatusCenter,
    val webdav: WebDav,
    private val journal: JournalRepository,
    private val photos: PhotoRepository,
) {
    private val mutex = Mutex()

    private fun rolePrefs(): SharedPreferences =
        context.getSharedPreferences("device_role", Context.MODE_PRIVATE)

    /** This device's stable id (generated once, persisted). */
    val deviceId: String
        get() = rolePrefs().getString("id", null) ?: UUID.randomUUID().toString().also {
            rolePrefs().edit().putString("id", it).apply()
        }

    /** Is this device the master (vs. a secondary mirror)? */
    fun isMaster(s: Settings): Boolean = s.masterId.isBlank() || s.masterId == deviceId

    /** Persisted "make me master" request; cleared once a takeover is applied. */
    var pendingMaster: Boolean
        get() = rolePrefs().getBoolean("pending_master", false)
        set(v) = rolePrefs().edit().putBoolean("pending_master", v).apply()

    /**
     * When takeOverIfNoMasterRecorded is true, this device becomes master even if the remote or
     * local settings already name one.
     */
    private suspend fun applyRole(remote: SharedSettings?, takeOverIfNoMasterRecorded: Boolean) {
        val me = deviceId
        val myName = settings.current().effectiveDeviceName
        // Sharing counts as on if any of the sync preferences has it enabled.
        val shareCollection = context.getSharedPreferences("be_sync", Context.MODE_PRIVATE)
            .let { it.getBoolean("share_collection", false) || it.getBoolean("sync_wanted", false) } ||
            context.getSharedPreferences("bs_sync", Context.MODE_PRIVATE).getBoolean("share", false)
        val local = settings.current()
        // Order matters: a takeover wins over any recorded master, and a master recorded in the
        // remote folder overrides the one held locally.
        val (masterId, masterName) = when {
            takeOverIfNoMasterRecorded -> me to myName                                                       // take over the master role
            remote != null && remote.masterId.isNotBlank() -> remote.masterId to remote.masterName           // folder has a master → secondary
            local.masterId.isNotBlank() -> local.masterId to local.masterName                                // keep the role we already hold
            // Blank ids leave no master, so isMaster() reports true on every device.
            remote != null && !shareCollection -> "" to ""                                                   // no master recorded, sharing off
            else -> me to myName                                                                             // otherwise this device is master
        }
        // Read before the update below, so it holds the previous role; after the update it would
        // always compare against the new master.
        val wasMaster = settings.current().masterId == me
        settings.update { it.copy(masterId = masterId, masterName = masterName) }
        if (takeOverIfNoMasterRecorded) {
            // A completed takeover clears any pending "make me master" request.
            pendingMaster = false
            journal.log("SYNC", status.str(R.string.j_became_master, myName))
        } else if (wasMaster && masterId != me) {
            journal.log("SYNC", status.str(R.string.j_became_secondary, masterName))
        }
    }

    /** Copie les journaux non encore envoyés vers le NAS, puis supprime côté NAS
     *  les journaux de plus de 30 jours. */
    private suspend fun uploadJournals(target: Target.Nas, device: String, force: Boolean) {
        val pending = TechLog.pendingUploads(context, force)
        // Nothing pending also skips the NAS rotation below, so old journals are only pruned on a
        // run that uploads something.
        if (pending.isEmpty()) return
        for (f in pending) {
            val remote = f.name
            val chrono = TechLog.newestFirstOf(f)
            webdav.writeJournal(target.url, target.user, target.password, device, remote, chrono)
            // Marked only after the write returns; if it throws, this file and the rest stay
            // pending and are sent again next run.
            TechLog.markUploaded(context, f)
        }
        // Rotation NAS à -30 j. Nom = aaaa-MM-jj + ".log" : le tri lexicographique suit le tri
        // chronologique, donc removeSuffix(".log") < cutoff ⇔ date < cutoff. Seuls les fichiers
        // ".log" sont pris en compte.
        val cutoff = LocalDate.now().minusDays(30).toString()
        // The strict comparison keeps the journal dated exactly on the cutoff day.
        val remote = webdav.listJournals(target.url, target.user, target.password, device)
            .filter { it.endsWith(".log") && it.removeSuffix(".log") < cutoff }
        for (old in remote) {
            // Échec de suppression non bloquant.
            runCatching { webdav.deleteJournal(target.url, target.user, target.password, device, old) }
        }
        TechLog.detail(context, "journal", "${pending.size} journal(aux) recopié(s) sur le NAS")
    }

    /**
     * One full device sync pass: merge the remote snapshot, then write the merged result back to the
     * target. `takeOver` lets this device sync despite a pending master conflict.
     */
    suspend fun sync(manual: Boolean, takeOver: Boolean = false): DeviceSyncReport? = mutex.withLock {
        val s = settings.current()
        // Returns null with no status update when device sync is off.
        if (!s.hasDeviceSync) return null
        // A device with a pending master conflict doesn't sync unless it takes over;
        // automatic runs report why they stopped.
        if (pendingMaster && !takeOver) {
            if (!manual) status.stopped(JobKind.DEVICES, status.str(R.string.msg_sync_blocked_master))
            return null
        }
        // A shared folder without its password fails up front.
        if (SecretRules.passwordMissing(s.hasWebdav, s.webdavUser, s.webdavPassword)) {
            val msg = status.str(R.string.nas_pass_missing)
            status.problem(Service.SYNC_FILE, Health.ERROR, msg)
            status.stopped(JobKind.DEVICES, msg)
            return null
        }
        webdav.certPin = s.webdavCertPin // pin the server certificate from the settings
        val target = Target.of(s)
        status.start(JobKind.DEVICES, status.str(R.string.step_read_file))
        try {
            withContext(Dispatchers.IO) {
                val remoteBytes = readBytes(target)
                // Null bytes mean there is no remote file yet; the raw bytes are kept for the
                // backup below.
                val remote = remoteBytes?.let { decode(it) }
                // Daily backup (NAS only) of the remote file before it is overwritten; failures are ignored.
                if (target is Target.Nas && remoteBytes != null) {
                    runCatching { dailyBackup(target, remoteBytes, s) }
                }
                // Progress counts three steps: merge is 1 of 3, write is 2 of 3.
                status.progress(JobKind.DEVICES, status.str(R.string.step_merge), 1, 3)
                // With no remote file the merge is skipped and 0 is reported, so the write below
                // carries local data only.
                val merged = remote?.let { merge(it, s) } ?: 0
                mergeSettings(remote?.shared)
                // Resolve this device's role now that any remote settings are merged.
                applyRole(remote?.shared, takeOver)
                status.progress(JobKind.DEVICES, status.str(R.string.step_write_file), 2, 3)
                // The snapshot is taken after merging and role resolution, so the written file
                // holds both remote and local changes.
                val payload = snapshot()
                write(target, payload)
                // Attachment photos: purged locally for a file target, synced over WebDAV for a NAS;
                // best-effort so a failure here doesn't fail the metadata sync.
                if (target !is Target.Nas) runCatching { photos.purgeLocal() }
                else runCatching { photos.syncFiles(webdav, target.url, target.user, target.password) }
                // Shared journals (NAS only), best-effort.
                if (target is Target.Nas) runCatching { uploadJournals(target, s.effectiveDeviceName, manual) }
                // Stamped only after the write succeeded; a thrown error keeps the previous time.
                settings.update { it.copy(lastDeviceSync = System.currentTimeMillis()) }
                status.ok(Service.SYNC_FILE)
                status.finish(JobKind.DEVICES, status.str(R.string.msg_device_sync, merged))
                BrixCenter.signal(BrixMoment.SYNC)
                DeviceSyncReport(merged, true)
            }
        } catch (e: Exception) {
            // The first matching branch wins; anything unmatched falls back to the generic
            // description.
            val msg = when {
                e is SecurityException || e is FileNotFoundException -> status.str(R.string.err_sync_file)
                e is HttpException && (e.code == 401 || e.code == 403) -> status.str(R.string.err_nas_auth)
                e is HttpException && e.code == 409 -> status.str(R.string.err_nas_folder)
                e is HttpException && e.code == 405 -> status.str(R.string.err_nas_method)
                e is SSLException -> status.str(R.string.err_nas_ssl)
                else -> status.describe(e).second
            }
            // When unreachable(e) holds, msg is not used and the unreachable text is shown
            // instead.
            if (e.unreachable()) { // unreachable NAS — a warning, not an error
                val nm = status.str(R.string.err_nas_unreachable)
                status.problem(Service.SYNC_FILE, Health.WARNING, nm)
                status.stopped(JobKind.DEVICES, nm)
            } else {
                status.problem(Service.SYNC_FILE, Health.ERROR, msg)
                status.fail(JobKind.DEVICES, msg)
            }
            // The failure is reported to the status center and then rethrown, so callers still see
            // it; withLock releases the mutex either way.
            throw e
        }
    }

    /**
     * Valide la cible sans toucher au vault : accessibilité de l'URL NAS ou
     * droits sur le fichier de synchronisation sélectionné comme cible.
     */
    suspend fun test(): Unit = withContext(Dispatchers.IO) {
        val s = settings.current()
        // With device sync disabled this returns without touching the SYNC_FILE status.
        if (!s.hasDeviceSync) return@withContext
        // Set the pin before any network call so the test runs under the same certificate rule as
        // real sync.
        webdav.certPin = s.webdavCertPin
        try {
            val target = Target.of(s)
            when (target) {
                is Target.Nas -> webdav.test(target.url, target.user, target.password)
                is Target.File -> {
                    // Test prudent: permissions + capacité de lecture, sans jamais
                    // réécrire le fichier choisi par DocumentsProvider.
                    context.contentResolver.openInputStream(target.uri)
                        ?.use { it.read() }
                        ?: throw FileNotFoundException()
                }
            }
            status.ok(Service.SYNC_FILE)
        } catch (e: Exception) {
            // Order matters: 401/403/404/405 must be checked before the generic HttpException
            // branch, and SSLException before the generic IOException branch it also belongs to.
            val message = when {
                (e is HttpException && (e.code == 401 || e.code == 403)) -> status.str(R.string.err_nas_auth)
                (e is HttpException && e.code == 404) -> status.str(R.string.err_nas_folder)
                (e is HttpException && e.code == 405) -> status.str(R.string.err_nas_method)
                e is SSLException -> status.str(R.string.err_nas_ssl)
                e is HttpException || e is IOException -> status.describe(e).second
                else -> status.str(R.string.err_sync_file)
            }
            // An unreachable host is reported as a WARNING rather than an ERROR, whatever message
            // was chosen above.
            if (e.unreachable()) status.problem(Service.SYNC_FILE, Health.WARNING, status.str(R.string.err_nas_unreachable))
            else status.problem(Service.SYNC_FILE, Health.ERROR, message)
        }
    }

    /**
     * Walks the whole cause chain, so a ConnectException wrapped in another exception still
     * counts; 502, 503 and 504 are treated as the server being unreachable too.
     */
    private fun Throwable.unreachable(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            when (current) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SocketTimeoutException,
                is PortUnreachableException -> return true
                is HttpException -> if (current.code in setOf(502, 503, 504)) return true
            }
            current = current.cause
        }
        return false
    }

    private suspend fun readBytes(target: Target): ByteArray? {
        val raw = when (target) {
            is Target.File -> context.contentResolver.openInputStream(target.uri)?.use { it.readBytes() }
            is Target.Nas -> webdav.read(target.url, target.user, target.password)
        }
        // An empty file or body is treated like a missing one and yields null.
        return raw?.takeIf { it.isNotEmpty() }
    }

    private fun decode(bytes: ByteArray): SyncPayload {
        // Gzip magic header: compressed payload
        val text = if (bytes.size > 2 && bytes[0] == 0x1F.toByte() && bytes[1] == 0x8B.toByte()) {
            GZIPInputStream(ByteArrayInputStream(bytes)).use { String(it.readBytes(), Charsets.UTF_8) }
        } else {
            String(bytes, Charsets.UTF_8)
        }
        return json.decodeFromString(SyncPayload.serializer(), text)
    }

    private fun encode(payload: SyncPayload): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the gzip stream via use writes its trailer before toByteArray reads the buffer.
        GZIPOutputStream(out).use { it.write(json.encodeToString(SyncPayload.serializer(), payload).toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }

    private suspend fun write(target: Target, payload: SyncPayload) {
        val bytes = ByteArrayOutputStream().apply { write(encode(payload)) }.toByteArray()
        when (target) {
            is Target.File -> {
                // "wt" truncates, so a shorter payload leaves no old tail; "w" is only tried when
                // "wt" gives no stream.
                val out = context.contentResolver.openOutputStream(target.uri, "wt")
                    ?: context.contentResolver.openOutputStream(target.uri, "w")
                    ?: error("Fichier de synchronisation inaccessible")
                out.use { stream: OutputStream -> stream.write(bytes) }
            }

            is Target.Nas -> {
                webdav.ensureFolder(target.url, target.user, target.password)
                webdav.write(target.url, target.user, target.password, bytes)
            }
        }
    }

    /** Reads every table and the device settings, then bundles them into one sync payload. */
    private suspend fun snapshot(): SyncPayload {
        // writtenAt is taken before any table is read, so rows written during the reads can be
        // newer than it. If "shared_at" was never stored, the shared settings carry a time of 0.
        return SyncPayload(
            writtenAt = System.currentTimeMillis(),
            sets = dao.allSets(),
            values = dao.allFieldValues(),
            choices = dao.allChoices(),
            copies = dao.allCopiesIncludingDeleted(),
            missing = dao.allMissingIncludingDeleted(),
            loose = dao.allLooseIncludingDeleted(),
            prices = dao.allPriceSnapshots(),
            variants = dao.allVariantsIncludingDeleted(),
            figCodes = dao.allFigCodesIncludingDeleted(),
            journal = dao.allJournal(),
            links = dao.allLinksIncludingDeleted(),
            partOrders = dao.allPartOrdersIncludingDeleted(),
            photos = dao.allPhotosIncludingDeleted(),
            looseFigs = dao.allLooseFigsIncludingDeleted(),
            device = settings.current().effectiveDeviceName,
            shared = SharedSettings.of(settings.current(), sharedPrefs().getLong("shared_at", 0L)),
        )
    }

    private fun sharedPrefs(): SharedPreferences = context.getSharedPreferences("shared_settings", Context.MODE_PRIVATE)

    // Reads the local settings and their stored signature; when the remote
    // settings are newer it applies them and logs the update.
    private suspend fun mergeSettings(remote: SharedSettings?) {
        val sharedPrefs = sharedPrefs()
        val localSnapshot = SharedSettings.of(settings.current(), 0L)
        var localTime = sharedPrefs.getLong("shared_at", 0L)
        val applied = sharedPrefs.getString("shared_sig", null)
        // With no stored signature and a remote present, local time becomes 0, so any remote with
        // a positive updatedAt wins.
        if (applied == null || applied != localSnapshot.signature()) {
            // settings not seen before on this device: take the remote as the
            // shared baseline, otherwise we changed something locally.
            localTime = if (applied == null && remote != null) 0L else System.currentTimeMillis()
            sharedPrefs.edit().putString("shared_sig", localSnapshot.signature()).putLong("shared_at", localTime).apply()
        }
        // Remote must be strictly newer; equal times keep local settings.
        if (remote == null || remote.updatedAt <= localTime) return
        // Equal content skips update and journal but still refreshes the baseline.
        if (remote.signature() != localSnapshot.signature()) {
            settings.update { current -> remote.applyTo(current) }
            journal.log("SYNC", status.str(R.string.j_settings_received))
        }
        // a remote apply refreshes the baseline.
        val now = SharedSettings.of(settings.current(), 0L)
        // Storing remote.updatedAt as local time stops the same remote being applied again.
        sharedPrefs.edit().putString("shared_sig", now.signature()).putLong("shared_at", remote.updatedAt).apply()
    }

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

    /**
     * Sauvegarde quotidienne sur le NAS : au plus un backup par jour.
     * Rotation : 14 derniers jours, puis une par semaine ~2 mois,
     * une par mois ~1 an ; le reste est purgé.
     */
    private suspend fun dailyBackup(t: Target.Nas, bytes: ByteArray, s: Settings) {
        val today = LocalDate.now().toString()
        val prefs = backupPrefs()
        if (prefs.getString("last_day", null) == today) return
        webdav.ensureBackupFolder(t.url, t.user, t.password)
        val name = "${today}_${slug(s.effectiveDeviceName)}.bin"
        webdav.writeBackup(t.url, t.user, t.password, name, bytes)
        // Marker is saved only after the write succeeds, so a failed upload is retried the same
        // day.
        prefs.edit().putString("last_day", today).apply()
        rotate(t)
    }

    /** Purge les backups selon la politique de rétention. */
    private suspend fun rotate(t: Target.Nas) {
        val today = LocalDate.now()
        // Files parseBackup rejects are dropped here, so they are never deleted.
        val all = webdav.listBackups(t.url, t.user, t.password).mapNotNull { parseBackup(it) }
        val keep = HashSet<String>()
        // 14 derniers jours : tous.
        all.filter { !it.date.isBefore(today.minusDays(14)) }.forEach { keep += it.name }
        // Semaines ~2 mois : le plus récent de chaque semaine ISO.
        val wf = WeekFields.ISO
        all.filter { !it.date.isBefore(today.minusWeeks(8)) }
            .groupBy { it.date.get(wf.weekBasedYear()) * 100 + it.date.get(wf.weekOfWeekBasedYear()) }
            .values.forEach { keep += it.maxBy { b -> b.name }.name }
        // Mois ~1 an : le plus récent de chaque mois.
        all.filter { !it.date.isBefore(today.minusYears(1)) }
            .groupBy { it.date.year * 100 + it.date.monthValue }
            .values.forEach { keep += it.maxBy { b -> b.name }.name }
        // A failed delete is ignored, and the file is picked up again by the next rotation.
        all.filter { it.name !in keep }.forEach {
            runCatching { webdav.deleteBackup(t.url, t.user, t.password, it.name) }
        }
    }

    private fun backupPrefs() = context.getSharedPreferences("backups", Context.MODE_PRIVATE)

    /**
     * For example, "My Tab #2" becomes "My-Tab-2", and a name with no letters or digits becomes
     * "appareil".
     */
    private fun slug(device: String) =
        device.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').ifBlank { "appareil" }

    private fun parseBackup(name: String): BackupInfo? {
        // AAAA-MM-JJ[-HHMM]_APPAREIL[_avant-restauration].bin
        val re = Regex("""^(\d{4}-\d{2}-\d{2})(?:-(\d{4}))?_(.+?)(_avant-restauration)?\.bin$""")
        val m = re.find(name) ?: return null
        // `LocalDate.parse` lève une exception sur une date conforme à la regex mais
        // invalide (30-02, 31-04…) : ce nom est alors ignoré au lieu de faire échouer
        // toute la liste des sauvegardes.
        val date = runCatching { LocalDate.parse(m.groupValues[1]) }.getOrNull() ?: return null
        return BackupInfo(name, date, m.groupValues[3], m.groupValues[4].isNotEmpty())
    }

    suspend fun listBackups(): List<BackupInfo> = withContext(Dispatchers.IO) {
        val t = nasTarget()
        // Names that don't match the pattern are dropped. Newest date comes first, and backups
        // from the same day keep the server's order.
        webdav.listBackups(t.url, t.user, t.password).mapNotNull(::parseBackup).sortedByDescending { it.date }
    }

    suspend fun previewBackup(name: String): BackupPreview = withContext(Dispatchers.IO) {
        val t = nasTarget()
        val payload = decode(webdav.readBackup(t.url, t.user, t.password, name) ?: throw FileNotFoundException(name))
        // Deleted copies are left out of both counts. The set count counts distinct set numbers,
        // so copies of sets 1, 1 and 2 give 2 sets and 3 copies.
        val c = payload.copies.filterNot { it.deleted }
        BackupPreview(name, c.map { it.setNum }.distinct().size, c.size, payload.writtenAt, payload.device)
    }

    /**
     * Restaure la sauvegarde [name] : l'état actuel part d'abord en sauvegarde
     * « _avant-restauration », puis les exemplaires et les pièces manquantes de la sauvegarde
     * remplacent ceux de l'appareil, datés de maintenant pour l'emporter à la synchro suivante.
     * Rend les exemplaires actifs d'avant la restauration.
     */
    suspend fun restoreBackup(name: String): List<CopyEntity> = mutex.withLock {
        withContext(Dispatchers.IO) {
            val t = nasTarget()
            val payload = decode(webdav.readBackup(t.url, t.user, t.password, name) ?: throw FileNotFoundException(name))
            val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm"))
            webdav.ensureBackupFolder(t.url, t.user, t.password)
            webdav.writeBackup(t.url, t.user, t.password,
                "${stamp}_${slug(settings.current().effectiveDeviceName)}_avant-restauration.bin", encode(snapshot()))
            val now = System.currentTimeMillis()
            val known = dao.allSets().map { it.setNum }.toSet()
            dao.upsertSets(payload.sets.filter { it.setNum !in known })
            dao.upsertFieldValues(payload.values.filter { it.setNum !in known })
            val before = dao.allCopiesIncludingDeleted().filter { !it.deleted }
            val ids = payload.copies.map { it.id }.toSet()
            dao.upsertCopies(payload.copies.map { it.copy(updatedAt = now) } +
                before.filter { it.id !in ids }.map { it.copy(deleted = true, updatedAt = now) })
            val missingIds = payload.missing.map { it.id }.toSet()
            dao.upsertMissingList(payload.missing.map { it.copy(updatedAt = now) } + dao.allMissingIncludingDeleted()
                .filter { it.id !in missingIds && !it.deleted }.map { it.copy(deleted = true, updatedAt = now) })
            before
        }
    }

    private suspend fun nasTarget(): Target.Nas {
        val s = settings.current()
        // The pin is set again on every call, so a changed setting applies to the next request.
        webdav.certPin = s.webdavCertPin
        return Target.of(s) as? Target.Nas ?: throw IllegalStateException(status.str(R.string.backups_need_nas))
    }

    /**
     * Where the library is synced: a folder given by a URI, or a NAS reached over WebDAV.
     */
    private sealed class Target {
        /** A folder given by its URI. */
        data class File(val uri: Uri) : Target()

        /** A NAS reached over WebDAV. */
        data class Nas(val url: String, val user: String, val password: String) : Target()

        companion object {
            /**
             * Resolves the configured target: WebDAV when it is enabled, otherwise the sync URI.
             */
            fun of(s: Settings): Target = when {
                // Checked first, so an enabled WebDAV target always wins and the sync URI is
                // ignored even when one is also set.
                s.hasWebdav -> Nas(s.webdavUrl, s.webdavUser, s.webdavPassword)
                else -> File(Uri.parse(s.syncUri))
            }
        }
    }
}
