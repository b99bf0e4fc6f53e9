package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.db.RbPartSnapshotEntity
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.brickLinkId

/**
 * Synchronisation bidirectionnelle avec Rebrickable.
 *  - Pièces en vrac : synchro bidirectionnelle avec compteurs. Sur conflit simultané,
 *    la quantité LOCALE prime.
 */
class RebrickableSync(
    private val dao: BrikoDao,
    private val api: RebrickableApi,
    private val collection: CollectionRepository,
) {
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
                        blPartId = lp?.blPartId ?: rp?.part?.let { it.brickLinkId() },
                        blColorId = lp?.blColorId ?: rp?.color?.let { it.brickLinkId() },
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

    companion object
}
