package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.model.BuildStatus
import ch.eldalia.data.net.BeCollectionItem
import ch.eldalia.data.net.BeWriteDisabled
import ch.eldalia.data.net.BrickEconomyApi
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.isBeQuota
import ch.eldalia.data.net.isBeUnknown
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException

/**
 * Sync Brickeconomy <-> app, opt-in :
 *  - wantlist : la wishlist locale est poussée vers BE (ajouts/retraits), la vue BE est
 *    relue au plus une fois par jour (UTC) ;
 *  - collection : la collection BE est relue au plus une fois par jour ; les copies
 *    possédées en trop sont ajoutées chez BE, les copies poussées en trop sont retirées
 *    (au plus [MAX_REMOVALS_PER_DAY] par run).
 */
class BeSync(
    context: Context,
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    internal val api: BrickEconomyApi,
    private val quota: BeQuota,
    private val catalog: CatalogRepository,
    private val collection: CollectionRepository,
) {
    private val prefs = context.getSharedPreferences("be_sync", Context.MODE_PRIVATE)

    private fun utcDay(): String = LocalDate.now(ZoneOffset.UTC).toString()

    /** Dernier message d'état du run ([PENDING], [WRITE_DISABLED] ou vide). */
    val lastMessage: String get() = prefs.getString(K_MSG, "") ?: ""

    /** Opérations restées en attente au dernier run. */
    val pending: Int get() = prefs.getInt(K_PENDING, 0)

    /** Opérations collection restant à envoyer ; -1 = jamais calculé. */
    val toSend: Int get() = prefs.getInt(K_TO_SEND, -1)

    /** Dernière erreur du run (vide = rien à signaler). */
    val lastError: String get() = prefs.getString(K_LAST_ERR, "") ?: ""

    /** Date du dernier telechargement reussi de la collection (0 = jamais). */
    val collectionReadAt: Long get() = prefs.getLong(K_COLL_READ_AT, 0L)

    /** Taille (copies) de la collection BE au dernier telechargement (-1 = jamais). */
    val collectionSize: Int get() = prefs.getInt(K_COLL_SIZE, -1)

    /** Copies actuellement considerees poussees vers Brickeconomy. */
    val sentCount: Int get() = loadSent().values.sumOf { it.size }

    private fun message(msg: String) {
        prefs.edit().putString(K_MSG, msg).apply()
    }

    private fun spend() {
        quota.countAuto()
        quota.spent()
    }

    /**
     * Lance les syncs activées. Une erreur dans une partie est comptée en attente et
     * n'empêche pas l'autre partie ; seule l'annulation est propagée.
     */
    suspend fun run(stop: () -> Boolean): Report {
        val s = settings.current()
        if (!s.hasBrickEconomy) return Report(0, 0)
        if (!shareCollection && !syncWanted) return Report(0, 0)
        var calls = 0
        var queued = 0
        var writeDisabled = false
        var lastError = ""

        suspend fun part(block: suspend () -> Report) {
            try {
                val r = block()
                calls += r.calls
                queued += r.pending
            } catch (e: CancellationException) {
                throw e
            } catch (_: BeWriteDisabled) {
                writeDisabled = true
            } catch (e: Exception) {
                queued++
                lastError = if (e is QuotaExceeded) "quota" else (e.message ?: e.javaClass.simpleName).take(200)
            }
        }

        if (syncWanted) part { syncWantedList(stop) }
        if (shareCollection) part { syncCollection(s.currency, stop) }
        val msg =
            when {
                writeDisabled -> WRITE_DISABLED
                queued > 0 -> PENDING
                else -> ""
            }
        message(msg)
        prefs.edit()
            .putInt(K_PENDING, queued)
            .putString(K_LAST_ERR, lastError)
            .apply()
        return Report(calls, queued)
    }

    /**
     * Wishlist locale <-> wantlist Brickeconomy. `synced` = séries que nous avons suivies
     * des deux côtés ; seules celles-ci peuvent être retirées d'un côté quand elles
     * disparaissent de l'autre.
     */
    private suspend fun syncWantedList(stop: () -> Boolean): Report {
        val today = utcDay()

        // remote = vue BE, rafraichie 1×/jour.
        val remote = prefs.getStringSet(K_WANT_REMOTE, null)?.toMutableSet() ?: mutableSetOf()
        var calls = 0
        if (prefs.getString(K_WANT_DAY, "") != today) {
            if (quota.autoLeft() <= 0) throw QuotaExceeded()
            val set = call { api.wantedSets() }
            remote.clear()
            remote.addAll(set.map { CatalogRepository.normalizeSetNum(it) })
            spend(); calls++
            prefs.edit().putString(K_WANT_DAY, today).putStringSet(K_WANT_REMOTE, remote).apply()
        }

        val copies = dao.activeCopies()
        val wished = copies.filter { it.wishlist }.map { it.setNum }.toMutableSet()
        val owned = copies.filter { !it.wishlist && !it.gone }.map { it.setNum }.toSet()
        val synced = prefs.getStringSet(K_WANT_SYNCED, emptySet())!!.toMutableSet()
        // Séries que BE ne connaît pas : jamais retentées.
        val rejected = prefs.getStringSet(K_WANT_REJECTED, emptySet())!!.toMutableSet()
        val ops = ArrayList<Pair<Boolean, String>>() // true = add, false = delete
        for (setNum in remote - wished) {
            if (setNum in synced) {
                ops.add(false to setNum) // retirée de la wishlist locale -> retrait chez BE
            } else if (setNum !in owned) {
                // nouvelle chez BE et pas possédée : ajoutée à la wishlist locale
                collection.addCopy(setNum, BuildStatus.SEALED, true)
                wished.add(setNum)
            }
        }
        for (setNum in wished - remote - rejected) {
            if (setNum !in synced) {
                ops.add(true to setNum)
                continue
            }
            // suivie mais retirée chez BE : on la retire aussi de la wishlist locale
            for (c in copies.filter { it.setNum == setNum && it.wishlist }) collection.deleteCopy(c)
            wished.remove(setNum)
        }

        var done = 0
        for ((isAdd, setNum) in ops) {
            if (stop() || quota.autoLeft() <= 0) break
            try {
                call { wantedUpdate(isAdd, this@BeSync, setNum) }
                if (isAdd) remote.add(setNum) else remote.remove(setNum)
            } catch (e: HttpException) {
                if (isAdd && e.isBeUnknown()) {
                    rejected.add(setNum)
                } else if (isAdd || e.code !in 400..404) {
                    spend()
                    throw e
                } else {
                    // retrait refusé en 4xx : considérée comme déjà absente chez BE
                    remote.remove(setNum)
                }
            }
            spend()
            calls++
            done++
        }

        synced.clear()
        synced.addAll(wished.intersect(remote) - rejected)
        synced.addAll(ops.drop(done).filter { !it.first }.map { it.second }) // pas encore retirées
        prefs.edit()
            .putStringSet(K_WANT_REMOTE, remote)
            .putStringSet(K_WANT_SYNCED, synced)
            .putStringSet(K_WANT_REJECTED, rejected)
            .apply()
        return Report(calls, ops.size - done)
    }

    /**
     * Collection locale -> BE. `counts` = nombre de copies par série chez BE, `sent` = ids BE
     * des copies poussées par série. Les copies possédées en plus de `counts` sont ajoutées ;
     * les copies poussées en trop sont retirées (dernier id d'abord).
     */
    private suspend fun syncCollection(currency: String, stop: () -> Boolean): Report {
        val today = utcDay()
        var calls = 0
        val counts = HashMap<String, Int>()
        var freshItems: List<BeCollectionItem>? = null
        if (prefs.getString(K_COLL_DAY, "") != today) {
            if (quota.autoLeft() <= 0) throw QuotaExceeded()
            val coll = call { api.collectionSets(currency) }
            spend()
            calls++
            val items = coll.items.map { it.copy(set_number = CatalogRepository.normalizeSetNum(it.set_number)) }
            catalog.applyBeCollection(items, coll.currency)
            prefs.edit()
                .putLong(K_COLL_READ_AT, System.currentTimeMillis())
                .putInt(K_COLL_SIZE, items.sumOf { maxOf(it.quantity ?: 1, 1) })
                .apply()
            for ((setNum, list) in items.groupBy { it.set_number }) {
                counts[setNum] = list.sumOf { maxOf(it.quantity ?: 1, 1) }
            }
            saveCounts(counts)
            freshItems = items
            prefs.edit().putString(K_COLL_DAY, today).apply()
        } else {
            counts.putAll(loadCounts())
        }

        val skip = prefs.getStringSet(K_SKIP, emptySet())!!.toMutableSet()
        val skipCopies = prefs.getStringSet(K_SKIP_COPIES, emptySet())!!.toMutableSet()
        val sent = loadSent()
        if (freshItems != null && BeSentMerge.merge(sent, freshItems) > 0) {
            saveAll(counts, sent, skip)
        }

        val copies =
            dao.activeCopies().filter { !it.wishlist && !it.gone && !it.setNum.startsWith("", ignoreCase = true) }
        val missingByCopy = dao.activeMissing().groupBy { it.copyId }
        val ops = ArrayList<Pair<String, CopyEntity?>>() // copie = ajout, null = retrait
        for ((setNum, list) in copies.groupBy { it.setNum }) {
            if (setNum in skip) continue
            val extras = list.size - (counts[setNum] ?: 0)
            if (extras > 0) {
                for (c in list.sortedBy { it.purchaseDate }.takeLast(extras).filter { it.id !in skipCopies }) {
                    ops.add(setNum to c)
                }
            }
        }
        val local = copies.groupingBy { it.setNum }.eachCount()
        if (copies.isNotEmpty()) {
            var removals = 0
            for ((setNum, ids) in sent) {
                val extra =
                    minOf((counts[setNum] ?: 0) - (local[setNum] ?: 0), minOf(ids.size, MAX_REMOVALS_PER_DAY - removals))
                if (extra > 0) {
                    repeat(extra) { ops.add(setNum to null) }
                    removals += extra
                }
            }
        }

        var i = 0
        for ((setNum, copy) in ops) {
            if (stop() || quota.autoLeft() <= 0) break
            if (setNum in skip) {
                i++
                continue
            }
            try {
                if (copy != null) {
                    val ids = add(setNum, copy, (missingByCopy[copy.id] ?: emptyList()).isNotEmpty())
                    sent.getOrPut(setNum) { ArrayList() }.addAll(ids)
                    counts[setNum] = (counts[setNum] ?: 0) + 1
                } else {
                    val list = sent[setNum]
                    val remId = list?.lastOrNull()
                    if (list != null && remId != null) {
                        call { api.removeFromCollection(setNum, remId) }
                        list.removeAt(list.lastIndex)
                        counts[setNum] = ((counts[setNum] ?: 1) - 1).coerceAtLeast(0)
                    }
                }
            } catch (e: HttpException) {
                if (copy != null && e.isBeUnknown()) {
                    skip.add(setNum) // série inconnue de BE : plus jamais tentée
                } else if (copy != null && e.code in 400..499 && !e.isBeQuota()) {
                    skipCopies.add(copy.id) // copie refusée : plus jamais tentée
                } else if (copy != null || e.code !in 400..404) {
                    spend()
                    saveAll(counts, sent, skip)
                    prefs.edit().putStringSet(K_SKIP_COPIES, skipCopies).apply()
                    throw e
                } else {
                    // retrait refusé en 4xx : l'id n'existe plus chez BE
                    val list = sent[setNum]
                    if (list != null && list.isNotEmpty()) list.removeAt(list.lastIndex)
                }
            }
            spend()
            calls++
            i++
            // persistance après chaque op : un arrêt en cours de run ne refait pas le travail fait
            saveAll(counts, sent, skip)
        }
        saveAll(counts, sent, skip)
        prefs.edit().putStringSet(K_SKIP_COPIES, skipCopies).putInt(K_TO_SEND, ops.size - i).apply()
        return Report(calls, ops.size - i)
    }

    /** Pousse 1 copie vers BE. Le prix d'achat part avec sa devise, sauf pour un cadeau ;
     *  si BE le refuse (400), nouvel essai sans prix. */
    @Throws(HttpException::class, QuotaExceeded::class)
    private suspend fun add(
        setNum: String,
        copy: CopyEntity,
        missingParts: Boolean,
    ): List<Long> {
        val date = copy.purchaseDate?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().toString() }
        val notes = if (copy.gift) "Cadeau (Brikothèque)" else "Brikothèque"
        val paid = copy.purchasePrice?.takeUnless { copy.gift }
        val cond = condition(copy, missingParts)
        try {
            return call {
                api.addToCollection(setNum, cond, paid, if (paid != null) copy.purchaseCurrency else null, date, notes)
            }
        } catch (e: HttpException) {
            if (paid == null || e.code != 400 || e.isBeUnknown()) throw e
            spend()
        }
        return call { api.addToCollection(setNum, cond, null, null, date, notes) }
    }

    private fun condition(c: CopyEntity, missingParts: Boolean): String =
        when {
            c.buildStatus == "SEALED" -> "new"
            !missingParts && c.minifigsComplete != false -> "used_complete"
            else -> "used_incomplete"
        }

    private fun saveAll(
        counts: Map<String, Int>,
        sent: Map<String, MutableList<Long>>,
        skip: Set<String>,
    ) {
        saveCounts(counts)
        prefs.edit()
            .putString(K_SENT, sent.filterValues { it.isNotEmpty() }.entries.joinToString(";") { "${it.key}=${it.value.joinToString(",")}" })
            .putStringSet(K_SKIP, HashSet(skip))
            .apply()
    }

      private fun loadSent(): MutableMap<String, MutableList<Long>> =
        (prefs.getString(K_SENT, "") ?: "").split(";").mapNotNull { e ->
            val k = e.substringBefore('=', "")
            val v = e.substringAfter('=', "").split(',').mapNotNull { it.toLongOrNull() }.toMutableList()
            if (k.isEmpty() || v.isEmpty()) null else k to v
        }.toMap(HashMap())

      private fun saveCounts(m: Map<String, Int>) =
        prefs.edit().putString(K_COUNTS, m.entries.joinToString(";") { "${it.key}=${it.value}" }).apply()

      private fun loadCounts(): Map<String, Int> =
        (prefs.getString(K_COUNTS, "") ?: "").split(";").mapNotNull { e ->
            val k = e.substringBefore('=', ""); val v = e.substringAfter('=', "").toIntOrNull()
            if (k.isEmpty() || v == null) null else k to v
        }.toMap()

    /** Un quota HTTP devient [QuotaExceeded] et marque le quota comme épuisé. */
    @Throws(HttpException::class, QuotaExceeded::class)
    private suspend fun <T> call(block: suspend () -> T): T =
        try {
            block()
        } catch (e: HttpException) {
            if (e.isBeQuota()) {
                quota.exhausted()
                throw QuotaExceeded()
            }
            throw e
        }

    var shareCollection: Boolean
        get() = prefs.getBoolean(K_SHARE, false)
        set(v) {
            prefs.edit().putBoolean(K_SHARE, v).apply()
        }

    var syncWanted: Boolean
        get() = prefs.getBoolean(K_WANT, false)
        set(v) {
            prefs.edit().putBoolean(K_WANT, v).apply()
        }

    data class Report(val calls: Int, val pending: Int)

    companion object {
        const val MAX_REMOVALS_PER_DAY = 5
        const val PENDING = "pending"
        const val WRITE_DISABLED = "write_disabled"

        private const val K_SHARE = "share_collection"
        private const val K_WANT = "sync_wanted"
        private const val K_MSG = "msg"
        private const val K_PENDING = "pending"
        private const val K_LAST_ERR = "last_error"
        private const val K_TO_SEND = "to_send"
        private const val K_SKIP = "skip"
        private const val K_SKIP_COPIES = "skip_copies"
        private const val K_COUNTS = "counts"
        private const val K_SENT = "sent"
        private const val K_COLL_DAY = "coll_day"
        private const val K_COLL_READ_AT = "coll_read_at"
        private const val K_COLL_SIZE = "coll_size"
        private const val K_WANT_DAY = "wanted_day"
        private const val K_WANT_REMOTE = "wanted_remote"
        private const val K_WANT_SYNCED = "wanted_synced"
        private const val K_WANT_REJECTED = "wanted_rejected"
    }
}
