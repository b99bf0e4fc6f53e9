/*
 * Exercises Http against a local MockWebServer. A success returns the body and sends the given
 * headers. A 429 throws an HttpException recognised as a quota error. The callback given to Http
 * sees each status code in turn.
 */
package ch.eldalia.data.net

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric like the other tests: a plain JVM test loading android.os.Build would spoil the shared JVM.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // le client seul, sans le démarrage de l'app
class HttpTest {
    @get:Rule val server = MockWebServer()

    @Test fun bodyIsReturnedAndQuotaErrorCarriesTheBody() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"remaining":3}"""))
        server.enqueue(MockResponse().setResponseCode(429).setBody("""{"error":"QuotaExceeded"}"""))
        val codes = mutableListOf<Int?>()
        // The lambda's middle argument is the status code. Collecting it shows the callback also
        // runs for the failing 429 call.
        val http = Http { _, code, _ -> codes += code }
        assertEquals("""{"remaining":3}""", http.get(server.url("/usage").toString(), mapOf("x-apikey" to "k")))
        assertEquals("k", server.takeRequest().getHeader("x-apikey"))
        // The second enqueued response answers this request, so the caught exception must carry
        // code 429.
        val e = runCatching { http.get(server.url("/set/1").toString()) }.exceptionOrNull()
        assertTrue(e is HttpException && e.code == 429 && e.isBeQuota() && !e.isBeUnknown())
        assertEquals(listOf(200, 429), codes)
    }
}
