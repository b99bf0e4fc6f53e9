package ch.eldalia.ui.screens

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import androidx.compose.runtime.MutableState
import ch.eldalia.R
import ch.eldalia.util.PdfPages
import ch.eldalia.util.PdfPages.Companion.M
import ch.eldalia.util.PdfPages.Companion.W
import ch.eldalia.util.WishShareItem
import java.io.File
import java.util.Locale

/**
 * La wishlist partagée en PDF : titre, introduction, puis un bloc par set (miniature, numéro,
 * thème, pièces, prix LEGO.com et boutique avec leurs liens), le pied daté [footer] sur chaque page.
 * Écrit dans cacheDir/exports (partagé par le FileProvider).
 */
internal suspend fun buildWishlistPdf(
    ctx: Context, cur: String, footer: String, title: String, intro: String?, items: List<WishShareItem>,
): File {
    fun money(v: Double) = String.format(Locale.FRANCE, "%.2f %s", v, cur)
    val pdf = PdfPages(footer)
    val big = pdf.paint(18f, bold = true)
    val name = pdf.paint(11f, bold = true)
    val body = pdf.paint(9.5f)
    val link = pdf.paint(8f, color = Color.rgb(0x1A, 0x5F, 0xB4))
    pdf.newPage()
    pdf.text(title, M, W - 2 * M, big); pdf.next(24f)
    intro?.let { pdf.para(it, body); pdf.next(6f) }
    val x = M + 92f
    val w = W - M - x
    for (item in items) {
        pdf.room(84f)
        val top = pdf.y
        pdf.image(RectF(M, top - 10f, M + 80f, top + 60f)) { PdfPages.webImage(ctx, item.imageUrl) }
        pdf.text(item.name, x, w, name); pdf.next(14f)
        pdf.text(listOfNotNull(ctx.getString(R.string.pdf_wish_number, item.number), item.theme,
            item.pieces?.let { ctx.getString(R.string.pdf_wish_pieces, it) }).joinToString(" · "), x, w, body)
        pdf.next(13f)
        item.legoPrice?.let { p ->
            pdf.text(if (item.legoBest) ctx.getString(R.string.pdf_wish_lego_best, money(p)) else "LEGO.com " + money(p), x, w, body)
            pdf.next(13f)
        }
        pdf.text(ctx.getString(R.string.pdf_wish_see_lego, item.legoUrl), x, w, link); pdf.next(13f)
        if (item.shopUrl != null) {
            val shop = item.shopName ?: item.shopUrl
            val line = item.shopPrice?.let { ctx.getString(R.string.pdf_wish_at, money(it), shop) } ?: shop
            // « meilleur prix » quand la boutique bat le prix LEGO.com affiché
            val best = item.shopPrice != null && item.legoPrice != null && item.shopPrice < item.legoPrice
            pdf.text(if (best) ctx.getString(R.string.pdf_wish_best, line) else line, x, w, body); pdf.next(13f)
            pdf.text(item.shopUrl, x, w, link); pdf.next(13f)
        }
        pdf.next((top + 74f - pdf.y).coerceAtLeast(6f))
    }
    return pdf.write(File(File(ctx.cacheDir, "exports"), "wishlist.pdf"))
}

/**
 * La forme qu'appelle [shareWishlistPdf] : les sets cochés, avec les sources LEGO.com / boutique
 * affichées selon les interrupteurs et les masquages par set de l'écran (même règle que son partage).
 */
internal suspend fun buildWishlistPdf(
    ctx: Context, cur: String, footer: String, title: MutableState<String>, intro: MutableState<String>,
    selected: List<WishRow>, showLego: MutableState<Boolean>, hideLego: MutableState<Set<String>>,
    showShop: MutableState<Boolean>, hideShop: MutableState<Set<String>>,
): File = buildWishlistPdf(ctx, cur, footer, title.value, intro.value.takeIf { it.isNotBlank() }, selected.map { row ->
    val showL = showLego.value && row.setNum !in hideLego.value
    val showS = showShop.value && row.setNum !in hideShop.value
    // LEGO.com au meilleur prix et prix LEGO masqué : LEGO.com prend l'emplacement boutique
    val legoAsShop = row.legoBest && showS && !showL
    val withShop = showS && row.shopUrl != null && !(row.legoBest && showL)
    WishShareItem(row.number, row.name, row.theme, row.pieces, row.image,
        legoPrice = if (showL) row.legoPrice else null, legoUrl = row.legoUrl,
        shopName = if (legoAsShop) "LEGO.com" else if (withShop) row.shopName else null,
        shopPrice = if (legoAsShop) row.legoPrice else if (withShop) row.shopPrice else null,
        shopUrl = if (legoAsShop) row.legoUrl else if (withShop) row.shopUrl else null,
        legoBest = row.legoBest && showS && showL)
})
