// Stand-in for a step of the Android host that Robolectric skips: before Application.onCreate,
// Android creates the content providers that the manifest declares (androidx.startup's
// InitializationProvider, which starts WorkManager, and the FileProvider). This shadow of
// Application, named in src/test/resources/robolectric.properties, creates them when the
// application's onCreate begins; it keeps the rest of Robolectric's own ShadowApplication.
package ch.eldalia.standins

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

@Implements(Application::class)
class HostStartup : ShadowApplication() {
    @RealObject private lateinit var app: Application

    @Implementation
    protected fun onCreate() {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers.orEmpty().forEach { p ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }
}
