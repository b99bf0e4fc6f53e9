package ch.eldalia.data.repo

import ch.eldalia.R
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.db.RbPartSnapshotEntity
import ch.eldalia.data.db.RbSetSnapshotEntity
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.brickLinkId
import ch.eldalia.data.status.JobKind
import ch.eldalia.data.status.StatusCenter

/**
 * Synchronisation bidirectionnelle avec Rebrickable.
 *  - Pièces en vrac : synchro bidirectionnelle avec compteurs. Sur conflit simultané,
 *    la quantité LOCALE prime.
 */
class RebrickableSync(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val api: RebrickableApi,
    private val collection: CollectionRepository,
    private val status: StatusCenter,
) {

    suspend fun loginAndStoreToken(username: String, password: String) {
        val token = api.userToken(username, password)
        settings.update { it.copy(rebrickableUserToken = token) }
    }

    // ---- (6) Orchestration : tout synchroniser ----

    suspend fun syncAll(): SyncReport {
        val s = settings.current()
        // Without a Rebrickable user, this returns an error report before any job starts or the
        // timestamp changes.
        if (!s.hasRebrickableUser) return SyncReport(
            0,
            0,
            0,
            listOf(status.str(R.string.err_rb_account_missing))
        )
        status.start(JobKind.REBRICKABLE, status.str(R.string.step_rb_sets))
        // Each phase has its own catch, so a failed set sync still lets the loose-parts sync run;
        // the failure becomes an error line prefixed with the step name.
        val sets = try {
            syncSets(s.rebrickableUserToken)
        } catch (t: Throwable) {
            SyncReport(0, 0, 0, listOf(status.str(R.string.step_rb_sets) + " : " + status.describe(t).second))
        }
        // Passing 0 of 0 marks progress as indeterminate.
        status.progress(JobKind.REBRICKABLE, status.str(R.string.step_rb_loose), 0, 0) // indéterminé
        val loose = try {
            syncLoose(s.rebrickableUserToken)
        } catch (t: Throwable) {
            SyncReport(0, 0, 0, listOf(status.str(R.string.step_rb_loose) + " : " + status.describe(t).second))
        }
        // The timestamp is written even when one or both phases reported errors.
        settings.update { it.copy(lastRebrickableSync = System.currentTimeMillis()) }
        val total = SyncReport(
            sets.pushed + loose.pushed,
            sets.pulled + loose.pulled,
            sets.conflicts + loose.conflicts,
            sets.errors + loose.errors,
            sets.ignored + loose.ignored,
            sets.ignoredParts + loose.ignoredParts
        )
        // Any error from either phase marks the whole job as failed.
        val message = summary(total); if (total.errors.isEmpty()) status.finish(JobKind.REBRICKABLE, message)
        else status.fail(JobKind.REBRICKABLE, message)
        return total
    }

    private var running = false

    /** Résumé lisible d'un rapport. */
    fun summary(r: SyncReport): String {
        val sb = StringBuilder(status.str(R.string.msg_rb_sync, r.pushed, r.pulled, r.conflicts))
        if (r.ignored.isNotEmpty()) {
            sb.append("\n").append(
                status.str(
                    R.string.msg_rb_ignored,
                    r.ignored.size,
                    r.ignored.take(5).joinToString { it.removeSuffix("-1") },
                ),
            )
        }
        if (r.ignoredParts.isNotEmpty()) {
            sb.append("\n").append(
                status.str(
                    R.string.msg_rb_parts_ignored,
                    r.ignoredParts.size,
                    r.ignoredParts.take(5).joinToString(),
                ),
            )
        }
        if (r.errors.isNotEmpty()) {
            // At most three errors are appended, each on its own line.
            sb.append("\n").append(r.errors.take(3).joinToString("\n"))
        }
        return sb.toString()
    }

    /** Identifiant de la liste « Eldalia » : celle déjà connue si elle existe toujours. */
    private suspend fun setListId(token: String): Int {
        val storedId = settings.current().rebrickableSetListId
        val lists = api.setLists(token)
        // Si la liste connue existe encore, on la réutilise telle quelle (nom librement modifiable).
        lists.firstOrNull { it.id == storedId }?.let { return it.id }
        // Sinon, liste « Eldalia » existante (ou nouvelle), que l'on mémorise.
        val list = lists.firstOrNull { it.name == "Eldalia" }
            ?: api.createSetList(token, "Eldalia")
        settings.update { it.copy(rebrickableSetListId = list.id) }
        // Reached only when the stored id matched no current list, so the snapshot no longer
        // describes the list now in use and is cleared.
        dao.clearRbSetSnapshot() // liste (re)trouvée : snapshot à resynchroniser
        return list.id
    }

    /** Identifiant de la liste « Eldalia - vrac » (même logique que [setListId]). */
    private suspend fun partListId(token: String): Int {
        val s = settings.current()
        val stored = s.rebrickableLooseListId
        val lists = api.partLists(token)
        lists.firstOrNull { it.id == stored }?.let { return it.id }
        val list = lists.firstOrNull { it.name == "Eldalia - vrac" }
            ?: api.createPartList(token, "Eldalia - vrac")
        settings.update { it.copy(rebrickableLooseListId = list.id) }
        dao.clearRbPartSnapshot() // liste (re)trouvée : snapshot à resynchroniser
        return list.id
    }

    /**
     * Synchronise les sets possédés avec la liste « Eldalia », même règle que [syncLoose] :
     * snapshot rb_set_snapshot, première synchro → max(r, l), conflit → LOCAL gagne.
     * Un set que Rebrickable ne connaît pas est ignoré.
     */
    private suspend fun syncSets(token: String): SyncReport {
        val listId = setListId(token)
        val remote = api.setListSets(token, listId).associate { it.set.setNum to it.quantity }
        val owned = dao.activeCopies().filter { !it.wishlist && !it.gone && !it.setNum.startsWith("MOC-", true) }
        val local = SyncSetsGrouping(owned).eachCount()
        val snapshot = dao.rbSetSnapshot().associate { it.setNum to it.quantity }
        val errors = mutableListOf<String>()
        val ignored = mutableListOf<String>()
        var pushed = 0
        var pulled = 0
        var conflicts = 0
        val finalState = hashMapOf<String, Int>()
        for (setNum in remote.keys + local.keys) {
            val r = remote[setNum] ?: 0
            val l = local[setNum] ?: 0
            val s = snapshot[setNum]
            val target = when {
                r == l -> l
                s == null -> maxOf(r, l)
                l == s -> r
                r == s -> l
                else -> { conflicts++; l }
            }
            try {
                if (target != r) {
                    when {
                        target == 0 -> api.deleteSetFromList(token, listId, setNum)
                        r == 0 -> api.addSetToList(token, listId, setNum, target)
                        else -> api.updateSetInList(token, listId, setNum, target)
                    }
                    pushed++
                }
                if (target != l) {
                    // En plus : nouveaux exemplaires ; en moins : les plus récents passent en supprimés.
                    repeat(target - l) { collection.addCopy(setNum) }
                    owned.filter { it.setNum == setNum }.sortedByDescending { it.createdAt }
                        .take((l - target).coerceAtLeast(0)).forEach { collection.deleteCopy(it) }
                    pulled++
                }
                finalState[setNum] = target
            } catch (e: Exception) {
                if (e is HttpException && e.code == 404 && r == 0) ignored += setNum
                else {
                    errors += "$setNum : ${e.shortMessage()}"
                    if (s != null) finalState[setNum] = s
                }
            }
        }
        dao.clearRbSetSnapshot()
        dao.insertRbSetSnapshot(finalState.filter { it.value > 0 }.map { RbSetSnapshotEntity(it.key, it.value) })
        return SyncReport(pushed, pulled, conflicts, errors, ignored)
    }

    /**
     * Synchronise les pièces en vrac (mode BI bidirectionnel).
     *
     * Algorithme : on maintient un SNAPSHOT du state de synchro (rb_part_snapshot) =
     * état du dernier sync réussi pour chaque part.
     *
     * Pour chaque part distinct :
     *  - r = quantité remote courante, l = quantité locale courante, s = snapshot
     *  - Si r == l                                → déjà synchronisé, rien à faire
     *  - Si r == s et l != s                       → user a modifié localement → push L
     *  - Si l == s et r != s                       → quelqu'un a modifié remote → pull R
     *  - Si l != s et r != s et r != l             → conflit simultané → LOCAL gagne (push L)
     *  - Si s == null (jamais sync)                → première synchro → max(r, l)
     */
    private suspend fun syncLoose(token: String): SyncReport {
        val listId = partListId(token)
        val remoteList = api.partListParts(token, listId).associateBy { it.part.partNum to it.color.id }
        val local = dao.activeLoose().associateBy { it.partNum to it.colorId }
        val snapshot = dao.rbPartSnapshot().associateBy({ it.partNum to it.colorId }, { it.quantity })

        val errors = mutableListOf<String>()
        val ignored = mutableListOf<String>()
        var pushed = 0
        var pulled = 0
        var conflicts = 0

        // État final attendu après sync RÉUSSI de cette pièce (utilisé pour le snapshot).
        // En cas d'erreur, on conserve la quantité du snapshot (cohérente avec la réalité).
        val finalState = hashMapOf<Pair<String, Int>, Int>()

        // This is the union of both sides. A part missing on one side counts as 0 there, so a part
        // present only locally gets r = 0 and is added remotely.
        for (key in (remoteList.keys + local.keys)) {
            val r = remoteList[key]?.quantity ?: 0
            val l = local[key]?.quantity ?: 0
            val s = snapshot[key]

            // Détermine la quantité cible
            val target: Int
            when {
                // This is tested before the snapshot, so equal counts need no snapshot and are
                // recorded as is.
                r == l -> {
                    // déjà synchronisé
                    target = l
                }
                // With no snapshot, neither side can be judged newer. For example, r = 3 and l = 5
                // gives 5, pushed to the remote.
                s == null -> {
                    // première synchro : on prend le max
                    target = maxOf(r, l)
                }
                l == s && r != s -> {
                    // remote a bougé, local inchangé → on tire vers R
                    target = r
                }
                l != s && r == s -> {
                    // local a bougé, remote inchangé → on pousse vers L
                    target = l
                }
                else -> {
                    // les deux ont bougé depuis le dernier sync (conflit) → LOCAL gagne
                    target = l
                    // Example: s = 4, l = 6, r = 2 gives target 6, which is pushed to the remote.
                    // The remote change is lost.
                    conflicts++
                }
            }

            // The push runs before the local write, so if the remote call throws, the local
            // quantity is left unchanged and the catch decides what the snapshot keeps.
            try {
                // Push remote si nécessaire
                if (target != r) {
                    when {
                        // A target of 0 removes the entry instead of updating it to 0.
                        target == 0 -> api.deletePartFromList(token, listId, key.first, key.second)
                        r == 0 -> api.addPartToList(token, listId, key.first, key.second, target)
                        else -> api.updatePartInList(token, listId, key.first, key.second, target)
                    }
                    pushed++
                }

                // Pull local si nécessaire
                if (target != l) {
                    val rp = remoteList[key]
                    val lp = local[key]
                    collection.setLoose(
                        partNum = key.first, colorId = key.second, quantity = target,
                        blPartId = lp?.blPartId ?: rp?.part?.let { brickLinkId(it) },
                        blColorId = lp?.blColorId ?: rp?.color?.let { brickLinkId(it) },
                        partName = lp?.partName ?: rp?.part?.name ?: "",
                        colorName = lp?.colorName ?: rp?.color?.name ?: "",
                        imgUrl = lp?.imgUrl ?: rp?.part?.imgUrl,
                    )
                    pulled++
                }
                finalState[key] = target
            } catch (e: Exception) {
                val notFound = e is HttpException && e.code == 404
                // A 404 is read by context: a delete of something already gone, an update of a
                // listed part, or an add whose part number the remote does not know.
                when {
                    // 404 sur delete : déjà absent remote → considéré comme réussi
                    notFound && target == 0 -> finalState[key] = 0
                    // 404 sur une pièce présente remote : on la rajoute à la liste
                    notFound && r > 0 -> runCatching {
                        api.addPartToList(token, listId, key.first, key.second, target)
                        finalState[key] = target
                        pushed++
                    }.onFailure { ignored += partLabel(key, local[key]) }
                    // 404 sur ajout : on cherche le numéro de pièce corrigé chez Rebrickable
                    notFound -> {
                        // Only a different part number counts as a correction. The local row is
                        // moved by zeroing the old key and writing the new one.
                        val fixed = runCatching { api.findPart(key.first) }.getOrNull()
                            ?.partNum?.takeIf { it != key.first }
                        val ok = fixed != null && runCatching {
                            api.addPartToList(token, listId, fixed, key.second, target)
                            local[key]?.let { lp ->
                                // la pièce locale passe sous le numéro corrigé
                                collection.setLoose(
                                    partNum = key.first, colorId = key.second, quantity = 0,
                                    blPartId = lp.blPartId, blColorId = lp.blColorId,
                                    partName = lp.partName, colorName = lp.colorName, imgUrl = lp.imgUrl,
                                )
                                collection.setLoose(
                                    partNum = fixed, colorId = key.second, quantity = target,
                                    blPartId = lp.blPartId, blColorId = lp.blColorId,
                                    partName = lp.partName, colorName = lp.colorName, imgUrl = lp.imgUrl,
                                )
                            }
                            // The snapshot entry goes under the corrected key, and the old key
                            // gets none.
                            finalState[fixed to key.second] = target
                            pushed++
                        }.isSuccess
                        if (!ok) ignored += partLabel(key, local[key])
                    }
                    else -> {
                        // Keeping the old snapshot makes the next run compare against the last
                        // successful state. Without one, the key gets no entry and is handled as a
                        // first sync next time.
                        errors += "${key.first}/${key.second} : ${e.shortMessage()}"
                        // En cas d'erreur, on conserve la valeur du snapshot pour la prochaine synchro
                        if (s != null) finalState[key] = s
                    }
                }
            }
        }

        // Met à jour le snapshot avec les quantités finales réussies
        dao.clearRbPartSnapshot()
        // The snapshot is fully replaced. Zero quantities are dropped, so a part deleted on both
        // sides is treated as a first sync if it reappears.
        dao.insertRbPartSnapshot(
            finalState.filter { it.value > 0 }.map {
                RbPartSnapshotEntity(
                    partNum = it.key.first, colorId = it.key.second, quantity = it.value,
                )
            }
        )

        return SyncReport(pushed = pushed, pulled = pulled, conflicts = conflicts, errors = errors, ignoredParts = ignored)
    }

    /** Libellé lisible d'une pièce pour les comptes-rendus de synchro. */
    private fun partLabel(key: Pair<String, Int>, lp: LoosePartEntity?): String =
        "${key.first} (${lp?.colorName?.takeIf { it.isNotBlank() } ?: key.second})"

    companion object {
        /** Liste Rebrickable utilisée pour les contenus de sets. */
        const val SET_LIST_NAME = "Eldalia"

        /** Liste Rebrickable utilisée pour les pièces de vrac. */
        const val PART_LIST_NAME = "Eldalia - vrac"
    }
}
