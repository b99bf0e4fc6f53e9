// Stand-in for a step of the Android host that Robolectric skips: before Application.onCreate,
// Android creates the content providers that the manifest declares (androidx.startup's
// InitializationProvider, which starts WorkManager, and the FileProvider). This shadow of
// Application, named in src/test/resources/robolectric.properties, creates them when the
// application's onCreate begins; it keeps the rest of Robolectric's own ShadowApplication.
package ch.eldalia.standins

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@Implements(Application::class)
class HostStartup : ShadowApplication() {
    @RealObject private lateinit var app: Application

    @Implementation
    protected fun onCreate() {
        // Robolectric starts a new application for each test in one JVM, where Android starts a new
        // process: the singletons left by the previous start (androidx.startup, WorkManager, the
        // view-model factory that holds the application) go first.
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", AndroidViewModelFactory::class.java to "_instance",
        ).forEach { (k, f) ->
            k.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        // The same for the DataStores that the app's preferencesDataStore delegates keep (settings).
        Class.forName("ch.eldalia.data.repo.SettingsStoreKt", true, app.javaClass.classLoader).declaredFields
            .filter { it.name.endsWith("\$delegate") }.forEach { d ->
                val delegate = d.apply { isAccessible = true }.get(null)
                delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
        // FileProvider's cache of roots, which points at the previous test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // And Brix's open line: a new process opens with none.
        ch.eldalia.ui.brix.BrixCenter.current.value = null
        // The prices hidden with the eye: a new process starts them shown until the app reads its preference.
        (ch.eldalia.data.repo.PriceMask.javaClass.getDeclaredField("hidden\$delegate").apply { isAccessible = true }
            .get(ch.eldalia.data.repo.PriceMask) as androidx.compose.runtime.MutableState<Boolean>).value = false
        // The secret themes, read once per process from their preferences, and their pending celebration.
        ch.eldalia.ui.season.SeasonSecret.let { secret ->
            secret.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(secret, false)
            listOf(secret.unlocked, secret.celebrating, secret.scrollToCard).forEach { it.value = false }
        }
        // Compose's main-thread dispatcher too: a run that it had posted when the previous test
        // ended went with that test's looper messages, and it would wait for it for ever (the
        // snapshot changes are then never applied): it posts anew.
        val ui = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        if (ui.isInitialized()) {
            val d = (ui.value as CoroutineContext)[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(d, false)
            }
            d.dispatch(EmptyCoroutineContext, Runnable {})
        }
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers.orEmpty().forEach { p ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }
}
