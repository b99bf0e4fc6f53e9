/*
 * Paints three solid 60×40 blocks on a white 400×300 bitmap and expects PartPhoto.detectParts to
 * return one crop per block. The blocks start at y = 30, 60 and 200, so top-to-bottom order gives
 * red, blue, green, even though blue lies farthest right. The centre pixel of each crop must be
 * its block's colour.
 */
package ch.eldalia.util

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartPhotoTest {
    @Test fun pileOfThreeBlocksOnWhiteGivesThreeCrops() {
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        fun block(x0: Int, y0: Int, color: Int) { for (y in y0 until y0 + 40) for (x in x0 until x0 + 60) photo.setPixel(x, y, color) }
        block(30, 30, Color.RED); block(250, 60, Color.BLUE); block(120, 200, Color.rgb(0, 150, 0))

        val crops = PartPhoto.detectParts(photo)

        assertEquals(3, crops.size)
        // du haut vers le bas : rouge, bleu, vert ; chaque recadrage garde son bloc au centre
        assertEquals(listOf(Color.RED, Color.BLUE, Color.rgb(0, 150, 0)), crops.map { it.getPixel(it.width / 2, it.height / 2) })
    }
}
