package ch.eldalia.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import java.io.File
import kotlin.math.min

/**
 * Mise en page A4 des PDF partagés (assurance, wishlist) : les pages sont composées d'abord,
 * puis dessinées avec [PdfDocument], chacune avec le pied [footer] et, si donné, son numéro.
 */
internal class PdfPages(private val footer: String, private val pageLabel: ((Int, Int) -> String)? = null) {
    companion object {
        const val W = 595
        const val H = 842
        const val M = 40f
        const val BOTTOM = H - 55f

        /** Image d'un site (set, miniature) via le chargeur de Coil et son cache ; null si indisponible. */
        suspend fun webImage(ctx: Context, url: String?): Bitmap? = url?.let {
            runCatching {
                ctx.imageLoader.execute(ImageRequest.Builder(ctx).data(it).allowHardware(false).size(400).build())
                    .drawable?.toBitmap()
            }.getOrNull()
        }
    }

    private val pages = ArrayList<ArrayList<suspend (Canvas) -> Unit>>()
    var y = 0f
        private set

    fun newPage() { pages += ArrayList<suspend (Canvas) -> Unit>(); y = M + 14f }

    /** Nouvelle page si [h] points ne tiennent plus sur celle-ci. */
    fun room(h: Float) { if (pages.isEmpty() || y + h > BOTTOM) newPage() }

    fun next(h: Float) { y += h }

    fun paint(size: Float, bold: Boolean = false, color: Int = Color.BLACK) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /** Texte sur la ligne courante, raccourci par « … » au-delà de [width], aligné à droite si [right]. */
    fun text(s: String, x: Float, width: Float, p: Paint, right: Boolean = false) {
        var t = s
        if (p.measureText(t) > width) {
            while (t.isNotEmpty() && p.measureText("$t…") > width) t = t.dropLast(1)
            t = t.trimEnd() + "…"
        }
        val at = y
        val dx = if (right) width - p.measureText(t) else 0f
        pages.last() += { it.drawText(t, x + dx, at, p) }
    }

    /** Paragraphe coupé aux mots sur la largeur utile, une ligne de [size] × 1,4 chacune. */
    fun para(s: String, p: Paint, x: Float = M, width: Float = W - M - x) {
        val lh = p.textSize * 1.4f
        for (raw in s.split('\n')) {
            var line = ""
            for (word in raw.split(' ')) {
                val cand = if (line.isEmpty()) word else "$line $word"
                if (line.isNotEmpty() && p.measureText(cand) > width) { room(lh); text(line, x, width, p); next(lh); line = word }
                else line = cand
            }
            room(lh); text(line, x, width, p); next(lh)
        }
    }

    /** Image chargée au moment du dessin, centrée dans [box] sans déformation. */
    fun image(box: RectF, load: suspend () -> Bitmap?) {
        pages.last() += { c ->
            runCatching { load() }.getOrNull()?.let { src ->
                val s = min(box.width() / src.width, box.height() / src.height)
                val w = src.width * s; val h = src.height * s
                // Réduite à 2 px par point au plus, pour garder le PDF léger.
                val b = if (s < 0.5f) Bitmap.createScaledBitmap(src, (w * 2).toInt().coerceAtLeast(1), (h * 2).toInt().coerceAtLeast(1), true) else src
                c.drawBitmap(b, null, RectF(box.centerX() - w / 2, box.centerY() - h / 2, box.centerX() + w / 2, box.centerY() + h / 2), null)
                if (b !== src) b.recycle()
            }
        }
    }

    /** Dessine toutes les pages dans [file] (dossier partagé par le FileProvider). */
    suspend fun write(file: File): File {
        val small = paint(8f, color = Color.GRAY)
        val doc = PdfDocument()
        try {
            pages.forEachIndexed { i, ops ->
                val page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, i + 1).create())
                ops.forEach { it(page.canvas) }
                page.canvas.drawText(footer, M, H - 30f, small)
                pageLabel?.invoke(i + 1, pages.size)?.let {
                    page.canvas.drawText(it, W - M - small.measureText(it), H - 30f, small)
                }
                doc.finishPage(page)
            }
            file.parentFile?.mkdirs()
            file.outputStream().use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return file
    }
}
