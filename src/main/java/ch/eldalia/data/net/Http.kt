package ch.eldalia.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** JSON des API : les réponses portent bien plus de clés que nos classes n'en lisent. */
val json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

/** Réponse HTTP hors 2xx ; [message] porte le corps de la réponse (ou le libellé du statut). */
class HttpException(val code: Int, message: String) : IOException(message)

/**
 * Client HTTP commun des API : renvoie le corps en texte, lève [HttpException] hors 2xx.
 * Chaque résultat est remis à [onResult] (StatusCenter.onHttpResult : trace + statut du service),
 * sauf `report = false` pour les recherches « au mieux » dont l'échec est attendu.
 */
class Http(private val onResult: (url: HttpUrl, code: Int?, error: Throwable?) -> Unit = { _, _, _ -> }) {

    val client: OkHttpClient = OkHttpClient()

    suspend fun get(url: String, headers: Map<String, String> = emptyMap(), report: Boolean = true): String =
        call(Request.Builder().url(url).get(), headers, report)

    /** POST d'un formulaire (application/x-www-form-urlencoded). */
    suspend fun post(url: String, form: Map<String, String>, headers: Map<String, String> = emptyMap()): String =
        call(Request.Builder().url(url).post(form(form)), headers)

    suspend fun put(url: String, form: Map<String, String>, headers: Map<String, String> = emptyMap()): String =
        call(Request.Builder().url(url).put(form(form)), headers)

    suspend fun delete(url: String, headers: Map<String, String> = emptyMap()): String =
        call(Request.Builder().url(url).delete(), headers)

    suspend fun postJson(url: String, body: String, headers: Map<String, String> = emptyMap()): String =
        call(Request.Builder().url(url).post(body.toRequestBody("application/json; charset=utf-8".toMediaType())), headers)

    private fun form(fields: Map<String, String>): RequestBody =
        FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()

    private suspend fun call(builder: Request.Builder, headers: Map<String, String>, report: Boolean = true): String =
        withContext(Dispatchers.IO) {
            headers.forEach { (k, v) -> builder.header(k, v) }
            val req = builder.build()
            try {
                client.newCall(req).execute().use { r ->
                    if (report) onResult(req.url, r.code, null)
                    val text = r.body?.string().orEmpty()
                    if (!r.isSuccessful) throw HttpException(r.code, "HTTP ${r.code} ${text.ifBlank { r.message }}")
                    text
                }
            } catch (e: IOException) {
                if (report && e !is HttpException) onResult(req.url, null, e)
                throw e
            }
        }
}
