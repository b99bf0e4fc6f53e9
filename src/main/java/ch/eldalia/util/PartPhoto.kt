package ch.eldalia.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Photos de pièces / sets : chargement réduit et redressé, JPEG pour l'envoi,
 * découpe des objets posés sur un fond uni (mode « tas »).
 */
object PartPhoto {
    /** Plus grand côté d'une photo chargée. */
    private const val MAX_SIDE = 1600
    /** Plus grand côté de la grille d'analyse de [detectParts]. */
    private const val GRID = 200
    /** Écart de couleur au fond (somme R+G+B) à partir duquel un point est un objet. */
    private const val THRESHOLD = 80
    private const val MAX_PARTS = 30

    /** Décode la photo à ~[MAX_SIDE] px au plus et applique l'orientation EXIF. */
    fun load(context: Context, uri: Uri): Bitmap {
        val cr = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = cr.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("Image illisible : $uri")
        val exif = runCatching { cr.openInputStream(uri)?.use { ExifInterface(it) } }.getOrNull()
        val m = Matrix()
        // L'EXIF se lit « miroir horizontal d'abord, puis rotation ».
        if (exif?.isFlipped == true) m.postScale(-1f, 1f)
        exif?.rotationDegrees?.takeIf { it != 0 }?.let { m.postRotate(it.toFloat()) }
        val scale = MAX_SIDE.toFloat() / max(decoded.width, decoded.height)
        if (scale < 1f) m.postScale(scale, scale)
        return if (m.isIdentity) decoded
        else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
    }

    /** Bitmap → octets JPEG (qualité 90) pour l'envoi. */
    fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /**
     * Découpe les objets séparés posés sur un fond uni : le fond est la couleur médiane du bord,
     * chaque groupe de points qui s'en écartent (trous de 2 cases comblés) donne un recadrage avec
     * une marge, du haut vers le bas puis de gauche à droite. Les poussières et un « objet » qui
     * touche les quatre bords (fond non uni) sont ignorés.
     */
    fun detectParts(photo: Bitmap): List<Bitmap> {
        val step = max(1, (max(photo.width, photo.height) + GRID - 1) / GRID)
        val w = photo.width / step
        val h = photo.height / step
        if (w < 3 || h < 3) return emptyList()
        val px = IntArray(w * h)
        val line = IntArray(photo.width)
        for (y in 0 until h) {
            photo.getPixels(line, 0, photo.width, 0, y * step, photo.width, 1)
            for (x in 0 until w) px[y * w + x] = line[x * step]
        }
        val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } +
            (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
        fun median(shift: Int) = border.map { (it shr shift) and 0xFF }.sorted()[border.size / 2]
        val bgR = median(16); val bgG = median(8); val bgB = median(0)
        val fg = BooleanArray(w * h) { i ->
            val c = px[i]
            abs((c shr 16 and 0xFF) - bgR) + abs((c shr 8 and 0xFF) - bgG) + abs((c and 0xFF) - bgB) > THRESHOLD
        }

        class Blob(var x0: Int, var y0: Int, var x1: Int, var y1: Int, var area: Int = 0)
        val seen = BooleanArray(w * h)
        val blobs = ArrayList<Blob>()
        val stack = ArrayDeque<Int>()
        for (start in fg.indices) {
            if (!fg[start] || seen[start]) continue
            val b = Blob(start % w, start / w, start % w, start / w)
            seen[start] = true; stack.addLast(start)
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                val x = i % w; val y = i / w
                b.area++
                b.x0 = min(b.x0, x); b.x1 = max(b.x1, x); b.y0 = min(b.y0, y); b.y1 = max(b.y1, y)
                for (ny in max(0, y - 2)..min(h - 1, y + 2)) for (nx in max(0, x - 2)..min(w - 1, x + 2)) {
                    val n = ny * w + nx
                    if (fg[n] && !seen[n]) { seen[n] = true; stack.addLast(n) }
                }
            }
            blobs += b
        }
        val minArea = max(8, w * h / 2000)
        return blobs
            .filter { it.area >= minArea && !(it.x0 == 0 && it.y0 == 0 && it.x1 == w - 1 && it.y1 == h - 1) }
            .sortedByDescending { it.area }.take(MAX_PARTS)
            .sortedWith(compareBy({ it.y0 }, { it.x0 }))
            .map { b ->
                val margin = step + max(b.x1 - b.x0 + 1, b.y1 - b.y0 + 1) * step / 10
                val left = max(0, b.x0 * step - margin)
                val top = max(0, b.y0 * step - margin)
                val right = min(photo.width, (b.x1 + 1) * step + margin)
                val bottom = min(photo.height, (b.y1 + 1) * step + margin)
                Bitmap.createBitmap(photo, left, top, right - left, bottom - top)
            }
    }
}
