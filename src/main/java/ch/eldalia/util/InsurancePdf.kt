/*
 * Builds an insurance inventory PDF with PdfPages: a summary page holding a table of every item
 * and its totals, then one page per item with its facts, how it was acquired, its value and
 * optional photos. PdfPages only records drawing steps while y moves down. room and newPage open
 * new pages, and images load only when write draws the pages. So the whole layout is queued first,
 * then written by the single write call at the end.
 */
package ch.eldalia.util

import android.content.Context
import android.graphics.RectF
import android.net.Uri
import ch.eldalia.R
import ch.eldalia.util.PdfPages.Companion.BOTTOM
import ch.eldalia.util.PdfPages.Companion.M
import ch.eldalia.util.PdfPages.Companion.W
import java.io.File
import java.util.Locale
import kotlin.math.min

/**
 * Inventaire pour l'assurance : une page de synthèse (tableau de tous les lots, totaux payé /
 * valeur, cadeaux), puis une page par lot avec ses détails et, si demandé, ses photos.
 */
object InsurancePdf {

    /** Écrit le PDF dans cacheDir/exports (partagé par le FileProvider) et le renvoie. */
    suspend fun create(
        ctx: Context, items: List<InsuranceItem>, currency: String, withPhotos: Boolean, generatedOn: String,
    ): File {
        fun money(v: Double) = String.format(Locale.FRANCE, "%.2f %s", v, currency)
        // The label lambda gets the 1-based page number and the total page count, which is known
        // only when write runs.
        val pdf = PdfPages(ctx.getString(R.string.pdf_ins_footer, generatedOn)) { i, n ->
            ctx.getString(R.string.pdf_ins_page, i, n)
        }
        val title = pdf.paint(18f, bold = true)
        val head = pdf.paint(13f, bold = true)
        val body = pdf.paint(10f)
        val cell = pdf.paint(8.5f)
        val cellBold = pdf.paint(8.5f, bold = true)

        // Synthèse
        pdf.newPage()
        pdf.text(ctx.getString(R.string.pdf_ins_title), M, W - 2 * M, title); pdf.next(24f)
        pdf.para(ctx.getString(R.string.pdf_ins_date, generatedOn), body)
        pdf.para(ctx.getString(R.string.pdf_ins_summary, items.size, items.sumOf { it.pieces ?: 0 }), body)
        pdf.next(8f)
        // Column i runs from x[i] to x[i+1], less a 6-point gap, so six columns need seven edges,
        // the last one being the right margin.
        val x = floatArrayOf(M, 95f, 265f, 355f, 420f, 490f, W - M)
        fun row(cells: List<String>, p: android.graphics.Paint) {
            // A row that would pass BOTTOM starts a new page, and the header is not repeated
            // there.
            pdf.room(14f)
            // Columns 4 and 5, paid and value, are right-aligned so the amounts line up.
            cells.forEachIndexed { i, s -> pdf.text(s, x[i], x[i + 1] - x[i] - 6f, p, right = i >= 4) }
            pdf.next(14f)
        }
        val header = listOf(R.string.pdf_ins_col_num, R.string.pdf_ins_col_name, R.string.pdf_ins_col_state,
            R.string.pdf_ins_col_acquired, R.string.pdf_ins_col_paid, R.string.pdf_ins_col_value).map { ctx.getString(it) }
        row(header, cellBold)
        items.forEach { item ->
            row(listOf(
                item.number, item.name, item.status, item.purchaseDate.orEmpty(),
                if (item.gift) ctx.getString(R.string.pdf_ins_gift_short) else item.purchasePrice?.let(::money).orEmpty(),
                item.value?.let { money(it) + if (item.valueEstimated) " *" else "" }.orEmpty(),
            ), cell)
        }
        // At least 70 points must be left before the totals, so they start on the same page as the
        // gift line and the note that follow.
        pdf.room(70f)
        // A missing price or value counts as 0.0 in these sums.
        row(listOf("", ctx.getString(R.string.pdf_ins_total), "", "",
            money(items.sumOf { it.purchasePrice ?: 0.0 }), money(items.sumOf { it.value ?: 0.0 })), cellBold)
        val gifts = items.filter { it.gift }
        if (gifts.isNotEmpty()) pdf.para(ctx.getString(R.string.pdf_ins_gifts, gifts.size, money(gifts.sumOf { it.value ?: 0.0 })), cell)
        pdf.next(6f)
        pdf.para(ctx.getString(R.string.pdf_ins_note), cell)

        // Une page par lot
        for (item in items) {
            pdf.newPage()
            pdf.text("${item.number} · ${item.name}", M, W - 2 * M, head); pdf.next(20f)
            val facts = listOfNotNull(item.theme, item.year?.toString(),
                item.pieces?.let { ctx.getString(R.string.pdf_wish_pieces, it) }, item.status)
            pdf.para(facts.joinToString(" · "), body)
            item.purchaseDate?.let { pdf.para(ctx.getString(R.string.pdf_ins_acquired, it), body) }
            // The gift case comes before the purchase price, and a blank giftFrom gives the plain
            // gift wording.
            pdf.para(when {
                item.gift && item.giftFrom.isNotBlank() -> ctx.getString(R.string.pdf_ins_gift_from, item.giftFrom)
                item.gift -> ctx.getString(R.string.pdf_ins_gift)
                item.purchasePrice != null -> ctx.getString(R.string.pdf_ins_paid, money(item.purchasePrice))
                else -> ctx.getString(R.string.pdf_ins_paid_unknown)
            }, body)
            pdf.para(when {
                item.value == null -> ctx.getString(R.string.pdf_ins_value_unknown)
                item.valueEstimated -> ctx.getString(R.string.pdf_ins_value_retail, money(item.value))
                else -> ctx.getString(R.string.pdf_ins_value, money(item.value))
            }, body)
            // Without photos the item's page ends here, and the next item opens its own page.
            if (!withPhotos) continue
            // Photos du lot (4 au plus, deux par rangée), à défaut l'image du set.
            pdf.next(10f)
            // Only existing files count, four at most. With none, n becomes 1, so one cell shows
            // the set image from webImage.
            val files = item.photos.filter { it.isFile }.take(4)
            val n = files.size.coerceAtLeast(1)
            // For example, 3 photos give cols 2 and rows 2, so cw = (595 − 80 − 10) / 2 = 252.5.
            val cols = min(n, 2); val rows = (n + 1) / 2
            val cw = (W - 2 * M - 10f * (cols - 1)) / cols
            // Cells are 3:4 of their width, shrunk if needed so every row fits above BOTTOM with
            // 10-point gaps. y is not advanced afterwards, because the next item starts a new
            // page.
            val ch = min(cw * 0.75f, (BOTTOM - pdf.y - 10f * (rows - 1)) / rows)
            for (i in 0 until n) {
                val left = M + (i % 2) * (cw + 10f)
                val top = pdf.y + (i / 2) * (ch + 10f)
                pdf.image(RectF(left, top, left + cw, top + ch)) {
                    files.getOrNull(i)?.let { PartPhoto.load(ctx, Uri.fromFile(it)) } ?: PdfPages.webImage(ctx, item.imageUrl)
                }
            }
        }
        return pdf.write(File(File(ctx.cacheDir, "exports"), ctx.getString(R.string.pdf_ins_file)))
    }
}
