package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.BlOrder
import ch.eldalia.data.net.BrickLinkApi
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.json
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Workflow « Commandes BrickLink » : ouvre une commande passée, suit le comptage
 * et range les pièces comptées dans la collection.
 *
 * Mémoire de la partie (un fichier par commande, dans filesDir/orders) → on reprend un décompte
 * en cours sans rien perdre.
 */
class OrderCheckRepository(
    context: Context,
    private val dao: BrikoDao,
    private val bricklink: BrickLinkApi,
    private val rebrickable: RebrickableApi,
    private val catalog: CatalogRepository,
    private val collection: CollectionRepository,
) {
    private val dir = File(context.filesDir, "orders").apply { mkdirs() }
    private fun file(orderId: Long) = File(dir, "$orderId.json")

    /** Tes commandes déjà passées. */
    suspend fun placedOrders(): List<BlOrder> = bricklink.ordersPlaced()

    /**
     * Any failure, such as a missing file or JSON that no longer decodes, gives null and is
     * treated as having no saved progress.
     */
    fun saved(orderId: Long): OrderCheck? = runCatching {
        json.decodeFromString(OrderCheck.serializer(), file(orderId).readText())
    }.getOrNull()

    /**
     * Each save rewrites the whole file and stamps updatedAt.
     */
    fun save(c: OrderCheck) = file(c.orderId).writeText(
        json.encodeToString(OrderCheck.serializer(), c.copy(updatedAt = System.currentTimeMillis()))
    )

    fun forget(orderId: Long) { file(orderId).delete() }

    /**
     * Lit (ou reprend) la commande : le contenu est **agrégé** — un lot par
     * (pièce, couleur, état). Les éventuels lots de mêmes clés sont fusionnés.
     */
    suspend fun open(order: BlOrder): OrderCheck = withContext(Dispatchers.IO) {
        // A saved check always wins, so resuming never re-reads BrickLink and later changes to the
        // order are not picked up until forget() deletes the file.
        saved(order.order_id)?.let { return@withContext it }

        val items = bricklink.orderItems(order.order_id)
        // An empty order throws instead of saving an empty check, which would otherwise be
        // reopened from disk every time.
        if (items.isEmpty()) {
            throw IOException("BrickLink : aucun lot lu pour la commande ${order.order_id}")
        }
        // Lines with the same part, colour and condition merge, with a missing condition taken as
        // "N"; quantities 3 and 2 become one lot expecting 5.
        val lots = items
            .groupBy { Triple(it.item.no, it.color_id, it.new_or_used ?: "N") }
            .map { (k, v) ->
                val first = v.first()
                OrderLot(
                    key = "${k.first}|${k.second}|${k.third}",
                    itemNo = k.first,
                    itemType = first.item.type,
                    name = first.item.name ?: "",
                    colorId = k.second,
                    colorName = first.color_name ?: "",
                    condition = k.third,
                    // Quantité commandée = somme des lots fusionnés.
                    expected = v.sumOf { it.quantity },
                )
            }
            .sortedWith(compareBy<OrderLot> { it.colorName }.thenBy { it.name })

        val check = OrderCheck(
            orderId = order.order_id,
            seller = order.store_name ?: order.seller_name ?: "",
            date = (order.date_ordered ?: "").take(10),
            lots = lots,
        )
        save(check)
        check
    }

    /**
     * Range tout ce qui a été compté dans le **tas** (sans contenant). On n'ajoute que le
     * **compté** (≤ commandé). Retourne (nb ajoutés, lots non ajoutés).
     */
    suspend fun addToLoose(check: OrderCheck, tag: String): Pair<Int, List<OrderLot>> =
        withContext(Dispatchers.IO) {
            catalog.ensureColors()
            val colors = dao.colors()
            var added = 0
            val errors = mutableListOf<OrderLot>()
            for (l in check.lots) {
                // Over-counting is capped: counted 7 against expected 5 adds 5. Lots counted zero
                // or less are skipped and not reported as errors.
                val q = minOf(l.counted, l.expected)
                if (q <= 0) continue
                // Seules les lignes de type PART deviennent des pièces ; le reste est rendu en échec.
                if (l.itemType.uppercase(Locale.ROOT) != "PART") {
                    errors.add(l); continue
                }
                // Couleur : correspondance par id BrickLink dans la table des couleurs.
                val color = colors.firstOrNull { it.blId == l.colorId }
                // Identité via Rebrickable (nom + image + num pièce d'autorité).
                val part = runCatching { rebrickable.findPart(l.itemNo) }.getOrNull()
                if (color != null && part != null) {
                    collection.addLoose(
                        partNum = part.partNum,
                        colorId = color.id,
                        quantity = q,
                        blPartId = l.itemNo,
                        blColorId = l.colorId,
                        partName = part.name.ifBlank { l.name },
                        colorName = color.name,
                        imgUrl = part.imgUrl ?: l.imgUrl,
                        tag = tag,
                    )
                    // This counts pieces, not lots.
                    added += q
                } else {
                    errors.add(l)   // couleur ou pièce introuvable : à rattacher manuellement
                }
            }
            // The check is marked done even when some lots failed; those are only returned to the
            // caller.
            save(check.copy(addedToLoose = true))
            added to errors
        }

}
