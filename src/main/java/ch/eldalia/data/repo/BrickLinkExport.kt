package ch.eldalia.data.repo

import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.data.db.MissingPartEntity
import ch.eldalia.data.model.WantedCondition
import java.util.Locale

/**
 * WantedLine → lignes "Wanted List" BrickLink (XML BrickLink et BSX BrickStore).
 */
object BrickLinkExport {

    /** Page BrickLink d'une commande, d'après son numéro. */
    fun orderUrl(ref: String) = "https://www.bricklink.com/orderDetail.asp?ID=$ref"

    /**
     * Calcule les lignes BrickLink depuis les pièces manquantes.
     * Groupage (partNum, colorId), tri par couleur puis nom de pièce ; si [useLoose], le stock
     * de pièces lâches déclaré est pris en compte.
     */
    fun compute(
        missing: List<MissingPartEntity>,
        loose: List<LoosePartEntity>,
        useLoose: Boolean,
    ): List<WantedLine> {
        val looseStock = HashMap<Pair<String, Int>, Int>()
        if (useLoose) {
            // Duplicate loose entries for the same part and colour are summed, not overwritten.
            loose.forEach { looseStock.merge(it.partNum to it.colorId, it.quantity) { a, b -> a + b } }
        }
        return missing
            .groupBy { it.partNum to it.colorId }
            .map { (key, lines) ->
                val first = lines.first()
                // Several missing rows for the same part and colour collapse into one line with
                // their quantities added.
                val needed = lines.sumOf { it.quantity }
                // A pair absent from the loose stock counts as zero, so the last field is never
                // negative.
                val inStock = looseStock[key] ?: 0
                WantedLine(
                    partNum = key.first, colorId = key.second,
                    blPartId = lines.firstNotNullOfOrNull { it.blPartId },
                    blColorId = lines.firstNotNullOfOrNull { it.blColorId },
                    partName = first.partName, colorName = first.colorName,
                    needed = needed, minOf(needed, inStock),
                )
            }
            .sortedWith(compareBy({ it.colorName }, { it.partName }))
    }

    /**
     * Même logique, exemplaire par exemplaire : le stock de pièces lâches est partagé ; les
     * exemplaires sont traités dans l'ordre de [missingByCopy] et chacun consomme ce qui reste
     * du stock après les précédents.
     */
    fun computePerCopy(
        missingByCopy: List<Pair<String, List<MissingPartEntity>>>,
        loose: List<LoosePartEntity>,
        useLoose: Boolean,
    ): Map<String, List<WantedLine>> {
        val stock = HashMap<Pair<String, Int>, Int>()
        if (useLoose) loose.forEach { stock.merge(it.partNum to it.colorId, it.quantity) { a, b -> a + b } }
        // Keeps copies in the order of missingByCopy.
        val out = LinkedHashMap<String, List<WantedLine>>()
        for ((copyId, missing) in missingByCopy) {
            // Le stock partagé est appliqué ici, pas dans compute().
            val lines = compute(missing, emptyList(), useLoose = false).map { wl ->
                val k = wl.partNum to wl.colorId
                // Copies share one stock, consumed in input order. With 5 loose pieces, a first
                // copy needing 3 gets 3, and a second needing 4 gets the remaining 2.
                val buy = minOf(wl.needed, stock[k] ?: 0)
                if (buy > 0) stock[k] = (stock[k] ?: 0) - buy
                wl.copy(wl.partNum, wl.colorId, wl.blPartId, wl.blColorId, wl.partName, wl.colorName, wl.needed, buy)
            }
            out[copyId] = lines
        }
        return out
    }

    /**
     * "&" is replaced first so the "&lt;" and "&gt;" produced afterwards are not escaped again.
     * Quotes are left as is, which holds only for element text.
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Génère le document XML de Wanted List BrickLink pour ces lignes. Seules les lignes
     * [WantedLine.exportable] avec une quantité à acheter positive sont émises.
     */
    fun toXml(
        lines: List<WantedLine>,
        options: WantedOptions,
        remarks: String? = null,
    ): String = buildString {
        append("<INVENTORY>\n")
        for (l in lines) {
            // Lines with nothing to buy produce no ITEM, so an empty input still yields a bare
            // INVENTORY element.
            if (!l.exportable || l.toBuy <= 0) continue
            append("  <ITEM>\n")
            append("    <ITEMTYPE>P</ITEMTYPE>\n")
            append("    <ITEMID>").append(esc(l.blPartId!!)).append("</ITEMID>\n")
            append("    <COLOR>").append(l.blColorId).append("</COLOR>\n")
            append("    <MINQTY>").append(l.toBuy).append("</MINQTY>\n")
            append("    <CONDITION>").append(options.condition.code).append("</CONDITION>\n")
            // Locale.ROOT forces a dot separator whatever the device locale, so 0.5 is written as
            // "0.5000".
            options.maxPrice?.let { append("    <MAXPRICE>").append(String.format(Locale.ROOT, "%.4f", it)).append("</MAXPRICE>\n") }
            // A blank list id omits the tag; otherwise surrounding spaces are trimmed.
            if (options.wantedListId.isNotBlank()) append("    <WANTEDLISTID>").append(esc(options.wantedListId.trim())).append("</WANTEDLISTID>\n")
            // Remarques vides : pas de balise.
            remarks?.takeIf { it.isNotBlank() }?.let { append("    <REMARKS>").append(esc(it)).append("</REMARKS>\n") }
            append("    <NOTIFY>").append(if (options.notify) "Y" else "N").append("</NOTIFY>\n")
            append("  </ITEM>\n")
        }
        append("</INVENTORY>\n")
    }

    /**
     * Génère le document BSX de BrickStore pour ces lignes, avec `ItemName`/`ColorName`.
     * Seules les lignes [WantedLine.exportable] avec une quantité à acheter positive sont émises ;
     * avec [WantedCondition.ANY], aucune balise `<Condition>` n'est écrite.
     */
    fun toBsx(
        lines: List<WantedLine>,
        options: WantedOptions,
        remarks: String? = null,
    ): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<!DOCTYPE BrickStoreXML>\n")
        append("<BrickStoreXML>\n")
        append(" <Inventory>\n")
        for (l in lines) {
            if (!l.exportable || l.toBuy <= 0) continue
            append("  <Item>\n")
            append("   <ItemID>").append(esc(l.blPartId!!)).append("</ItemID>\n")
            append("   <ItemTypeID>P</ItemTypeID>\n")
            append("   <ColorID>").append(l.blColorId).append("</ColorID>\n")
            append("   <ItemName>").append(esc(l.partName)).append("</ItemName>\n")
            append("   <ColorName>").append(esc(l.colorName)).append("</ColorName>\n")
            append("   <Qty>").append(l.toBuy).append("</Qty>\n")
            // Prix à 3 décimales.
            options.maxPrice?.let { append("   <Price>").append(String.format(Locale.ROOT, "%.3f", it)).append("</Price>\n") }
            // ANY : pas de balise Condition.
            if (options.condition != WantedCondition.ANY) {
                append("   <Condition>").append(options.condition.code).append("</Condition>\n")
            }
            remarks?.takeIf { it.isNotBlank() }?.let { append("   <Remarks>").append(esc(it)).append("</Remarks>\n") }
            append("  </Item>\n")
        }
        append(" </Inventory>\n")
        append("</BrickStoreXML>\n")
    }
}
