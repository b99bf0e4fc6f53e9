package ch.eldalia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): runs the real BrikoApp and MainActivity under Robolectric, lets the first screen
 * settle, saves a screenshot of it and prints the texts on screen. Not a test: surefire runs it only
 * when asked by name (`-Dtest=StartApp`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        println("== texts on screen:")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        val png = File(System.getProperty("start.png", "target/start/screen.png")).absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $png")
    }
}
