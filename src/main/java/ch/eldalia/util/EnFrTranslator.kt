/*
 * Translates English text to French with an on-device ML Kit client, one call at a time behind a
 * mutex. The first call downloads the model, on Wi-Fi only, and sets ready once the download
 * succeeds. A download that does not finish within 120 s, an error, or the 150 s limit firing
 * inside the lock sets unavailableUntil an hour ahead. Until then every call returns null at once.
 */
package ch.eldalia.util

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Traduction EN->FR (ML Kit, hors-ligne).
 * Modèle téléchargé (Wi-Fi requis) à la première traduction.
 * Sérialisée (mutex) + plafonds par ligne.
 * Backoff 1 h si le modèle n'est pas téléchargeable ou en cas d'erreur.
 */
class EnFrTranslator {
    private val translator by lazy {
        Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage("en")
                .setTargetLanguage("fr")
                .build()
        )
    }
    private val mutex = Mutex()
    private var ready = false
    private var unavailableUntil = 0L

    /**
     * Blank text or an active backoff returns null before the lock is taken.
     */
    suspend fun translate(text: String): String? =
        if (text.isBlank() || System.currentTimeMillis() < unavailableUntil) null
        else withTimeoutOrNull(150_000) {
          // Time spent waiting for the lock counts against the 150 s limit.
          mutex.withLock {
            runCatching {
                if (!ready) {
                    val downloaded = withTimeoutOrNull(120_000) {
                        translator.downloadModelIfNeeded(
                            DownloadConditions.Builder().requireWifi().build()
                        ).await(); true
                    } ?: false
                    if (!downloaded) {
                        unavailableUntil = System.currentTimeMillis() + 3_600_000
                        return@withLock null
                    }
                    ready = true
                }
                val out = ArrayList<String>()
                // For example, "Hi\n\nBye" splits into three parts, and the empty middle one is
                // kept as it is.
                for (line in text.split("\n")) {
                    if (line.isBlank()) { out += line; continue }
                    // If one line takes longer than 20 s, the whole text gives null, but the
                    // backoff is not set.
                    out += withTimeoutOrNull(20_000) { translator.translate(line).await() }
                        ?: return@withLock null
                }
                out.joinToString("\n")
            }.getOrElse {
                // The caller's cancellation is passed on, not counted as a failure; the 150 s
                // timeout still is.
                if (it is CancellationException && it !is TimeoutCancellationException) throw it
                unavailableUntil = System.currentTimeMillis() + 3_600_000
                null
            }
          }
        }
}
