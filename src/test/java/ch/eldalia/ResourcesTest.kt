/*
 * Checks that the compiled resources resolve under Robolectric. It uses a bare Application, so the
 * app's own startup does not run. It covers format strings filling their placeholders, the theme
 * font loading, and the widget layout inflating through RemoteViews with the expected view types.
 */
package ch.eldalia

import android.app.Application
import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Les ressources compilées par aapt : textes formatés et mise en page du widget. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun stringWithPlaceholdersIsFormatted() {
        // Each expected text is the resource after formatting, so a change of wording or
        // placeholder fails here. The first fills an integer, the second a string, and the third
        // takes no argument.
        assertEquals("3 à monter", ctx.getString(R.string.wd_count_many, 3))
        assertEquals("Ravi de te rencontrer, Léa !", ctx.getString(R.string.wiz_nice, "Léa"))
        assertEquals("Salut, moi c'est Brix !", ctx.getString(R.string.wiz_hello_title))
    }

    @Test fun themeFontLoads() {
        assertNotNull(ctx.resources.getFont(R.font.nunito))
    }

    @Test fun widgetLayoutHasItsNineViews() {
        // RemoteViews.apply inflates the layout as a home-screen host would, into a throwaway
        // FrameLayout parent. The returned view is the inflated root itself, so its id must be
        // wd_root.
        val root = RemoteViews(ctx.packageName, R.layout.widget_brix).apply(ctx, FrameLayout(ctx))
        assertEquals(R.id.wd_root, root.id)
        for (id in listOf(R.id.wd_bg, R.id.wd_line, R.id.wd_stripe, R.id.wd_brix))
            assertTrue(root.findViewById<android.view.View>(id) is ImageView)
        for (id in listOf(R.id.wd_count_build, R.id.wd_count_days, R.id.wd_text))
            assertTrue(root.findViewById<android.view.View>(id) is TextView)
        assertTrue(root.findViewById<android.view.View>(R.id.wd_content) is android.view.ViewGroup)
    }
}
