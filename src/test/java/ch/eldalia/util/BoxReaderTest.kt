/*
 * Draws a white 600×300 label with three lines of text through java.awt, saves it as a temporary
 * PNG and runs BoxReader.readNumbers on its file URI under Robolectric, blocking on the suspend
 * call. The expected list checks three rules at once. The 28-point year 2019 is left out. The
 * 72-point 60215 comes before the 24-point 1234-2. The full stop after the set number is dropped.
 */
package ch.eldalia.util

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoxReaderTest {
    @Test fun boxLabelGivesItsNumbersLargestFirstWithoutTheYear() {
        val label = BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB)
        with(label.createGraphics()) {
            color = Color.WHITE; fillRect(0, 0, 600, 300); color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.BOLD, 28); drawString("LEGO City 2019", 30, 60)
            font = Font(Font.SANS_SERIF, Font.BOLD, 72); drawString("60215", 30, 180)
            font = Font(Font.SANS_SERIF, Font.PLAIN, 24); drawString("Set 1234-2.", 30, 250)
        }
        val photo = File.createTempFile("box", ".png").also { ImageIO.write(label, "png", it) }

        val numbers = runBlocking { BoxReader.readNumbers(ApplicationProvider.getApplicationContext(), Uri.fromFile(photo)) }

        assertEquals(listOf("60215", "1234-2"), numbers)
    }
}
