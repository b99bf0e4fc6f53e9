package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.db.PartOrderEntity
import ch.eldalia.data.model.PartOrderStatus
import kotlinx.coroutines.flow.Flow

/**
 * Commandes de pièces pour les manques d'un set (WANTED → ORDERED → RECEIVED → DONE).
 */
class PartOrderRepository(private val dao: BrikoDao) {

    fun observe(): Flow<List<PartOrderEntity>> = dao.observePartOrders()

    private suspend fun current(copyId: String) = dao.partOrder(copyId) ?: PartOrderEntity(copyId)

    private suspend fun save(o: PartOrderEntity) {
        dao.upsertPartOrders(listOf(o.copy(updatedAt = System.currentTimeMillis())))
    }

    // ── Transitions (doivent préserver les autres champs — jamais de « tout effacer ») ──────────

    /** Début : les pièces passent en WANTED (liste figée) avec le nom et l'id de la liste. */
    suspend fun markWanted(copyId: String, listName: String, wantedListId: String, items: List<OrderItem>) {
        val o = current(copyId)
        save(o.copy(
            status = "WANTED",
            listName = listName,
            wantedListId = wantedListId,
            orderRef = "",
            items = encode(items),
            received = "",
            statusAt = System.currentTimeMillis(),
            deleted = false,
        ))
    }

    /** WANTED → ORDERED pour tous les sets d'un groupé (même référence de commande). */
    suspend fun markOrdered(copyIds: Collection<String>, orderRef: String) {
        val now = System.currentTimeMillis()
        for (id in copyIds) {
            val o = current(id)
            save(o.copy(
                status = "ORDERED",
                orderRef = orderRef.trim(),
                statusAt = now,
                deleted = false,
            ))
        }
    }

    /** ORDERED → RECEIVED ; la progression est suivie dans le champ received. */
    suspend fun markReceived(copyId: String) {
        val o = current(copyId)
        save(o.copy(status = "RECEIVED", statusAt = System.currentTimeMillis()))
    }

    /**
     * Changement de statut manuel. Le retour à NONE vide la référence, les pièces et la
     * progression ; les manques ne sont pas touchés.
     */
    suspend fun setStatus(copyId: String, status: PartOrderStatus) {
        val o = current(copyId)
        save(if (status == PartOrderStatus.NONE) {
            o.copy(status = status.name, orderRef = "", items = "", received = "",
                statusAt = System.currentTimeMillis())
        } else {
            o.copy(status = status.name, statusAt = System.currentTimeMillis())
        })
    }

    /** Progression du checklist de réception. */
    suspend fun saveProgress(copyId: String, received: List<OrderItem>) {
        val o = current(copyId)
        save(o.copy(received = encode(received)))
    }

    /**
     * Réception : déduit les quantités reçues des manques de même clé part|couleur. Si plus rien
     * ne manque, la commande passe en DONE et le set est marqué vérifié ; sinon elle repasse en
     * NONE. Dans les deux cas les pièces et la progression de la commande sont vidées.
     */
    suspend fun receive(copyId: String, received: List<OrderItem>): ReceiveResult {
        val now = System.currentTimeMillis()
        val order = current(copyId)
        val missing = dao.missingForCopy(copyId)
        val copy = dao.copiesByIds(listOf(copyId)).firstOrNull()
        val pool = received.filter { it.quantity > 0 }
            .groupBy { it.key }.mapValues { (_, v) -> v.sumOf { it.quantity } }.toMutableMap()
        var deducted = 0
        val changed = mutableListOf<MissingPartEntity>()
        for (m in missing) {
            val k = "${m.partNum}|${m.colorId}"
            val take = minOf(pool[k] ?: 0, m.quantity)
            if (take > 0) {
                pool[k] = (pool[k] ?: 0) - take
                deducted += take
                val newQty = m.quantity - take
                changed += if (newQty <= 0) m.copy(quantity = 0, updatedAt = now, deleted = true)
                           else m.copy(quantity = newQty, updatedAt = now)
            }
        }
        if (changed.isNotEmpty()) dao.upsertMissingList(changed)
        val remaining = dao.missingForCopy(copyId).sumOf { it.quantity }
        val complete = remaining == 0
        // Tout reçu → le set peut déjà se marquer vérifié.
        if (complete && copy != null && !copy.partsChecked) {
            dao.upsertCopy(copy.copy(partsChecked = true, updatedAt = now))
        }
        save(order.copy(
            status = if (complete) "DONE" else "NONE",
            items = "", received = "", statusAt = now,
        ))
        return ReceiveResult(
            deducted = deducted,
            stillMissing = remaining,
            complete = complete,
            undo = ReceiveUndo(order, missing, copy),
        )
    }

    /** Annulation juste après une réception : rétablit les manques, le set et la commande. */
    suspend fun undoReceive(u: ReceiveUndo) {
        val now = System.currentTimeMillis()
        dao.upsertMissingList(u.missing.map { it.copy(updatedAt = now, deleted = false) })
        u.copy?.let { dao.upsertCopy(it.copy(updatedAt = now)) }
        save(u.order)
    }

    /** Encodage des pièces : "partNum|colorId|qty;…" (quantités nulles ignorées). */
    companion object {
        fun encode(items: List<OrderItem>): String =
            items.filter { it.quantity > 0 }.joinToString(";") { "${it.partNum}|${it.colorId}|${it.quantity}" }

        fun decode(s: String): List<OrderItem> = s.split(';').mapNotNull { tok ->
            val p = tok.split('|')
            if (p.size != 3) null else OrderItem(p[0], p[1].toIntOrNull() ?: return@mapNotNull null, p[2].toIntOrNull() ?: 0)
        }

        fun statusOf(o: PartOrderEntity?): PartOrderStatus =
            if (o == null || o.deleted) PartOrderStatus.NONE
            else runCatching { PartOrderStatus.valueOf(o.status) }.getOrElse { PartOrderStatus.NONE }
    }
}
