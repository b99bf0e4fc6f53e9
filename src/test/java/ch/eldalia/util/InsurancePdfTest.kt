/*
 * Builds an insurance PDF for two copies and checks what each page says, with no real PDF engine.
 * The shadows below make PdfDocument's native calls return a handle of 1 and write only the bytes
 * %PDF. Each page that finishes adds the texts drawn on its canvas, joined by line breaks, to the
 * shared pages list, and the test then reads those strings in page order.
 */
package ch.eldalia.util

import android.content.Context
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InsurancePdfTest.Doc::class, InsurancePdfTest.Page::class])
class InsurancePdfTest {
    // Robolectric has no PDF engine (PdfDocument's native side does nothing, legacy or native graphics):
    // these shadows hand each page a canvas and keep the texts drawn on it.
    @Implements(PdfDocument::class)
    class Doc {
        @Implementation fun nativeCreateDocument(): Long = 1
        @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF".toByteArray())
        companion object {
            @JvmStatic @Implementation
            fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1
        }
    }

    @Implements(PdfDocument.Page::class)
    class Page {
        @RealObject lateinit var page: PdfDocument.Page
        @Implementation fun finish() {
            val c = shadowOf(page.canvas)
            // Pages are added in the order they finish, so index 0 is the first page written; a
            // page with no text adds an empty string.
            pages += (0 until c.textHistoryCount).joinToString("\n") { c.getDrawnTextEvent(it).text }
        }
    }

    companion object { val pages = mutableListOf<String>() }

    /**
     * A gift gets Léa as its giver, and any other item gets an empty giver; the remaining
     * arguments are fixed.
     */
    private fun item(number: String, name: String, paid: Double?, gift: Boolean, value: Double, retail: Boolean) =
        InsuranceItem(number, name, "Icons", 2021, 2000, "Scellé", "01.02.2023", paid, gift,
            if (gift) "Léa" else "", value, retail, null, emptyList())

    @Test fun onePagePerCopyAfterTheTotalsPage() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        pages.clear()
        val file = InsurancePdf.create(ctx, listOf(
            item("10305", "Le château du Lion", 299.9, false, 350.0, false),
            item("21318", "La cabane dans l'arbre", null, true, 249.99, true),
        ), "CHF", withPhotos = false, generatedOn = "3 mars 2025")

        assertEquals(3, pages.size)
        // The totals page shows 299,90 CHF paid and 350.0 + 249.99 = 599,99 CHF of value, with the
        // retail value marked by an asterisk.
        assertTrue(pages[0], pages[0].contains("299,90 CHF") && pages[0].contains("599,99 CHF") && pages[0].contains("249,99 CHF *"))
        assertTrue(pages[1].contains("10305 · Le château du Lion") && pages[1].contains("Prix payé : 299,90 CHF"))
        assertTrue(pages[2].contains("Reçu en cadeau de Léa") && pages[2].contains("Valeur : 249,99 CHF (prix de vente public)"))
        // partagé comme le fait l'écran
        FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        assertTrue(file.readText().startsWith("%PDF"))
    }
}
