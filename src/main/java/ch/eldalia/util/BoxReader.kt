package ch.eldalia.util

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await

/**
 * Lest die Kartonnummer von einem Etikett auf dem Karton (offline, Google ML Kit).
 *
 * Liefert nur typische Kartonnummern (4–7 Ziffern + optionale Endung,
 * z. B. "10497-1"). Vierstellige Zahlen von 1950 bis 2035 werden als
 * Jahreszahl ignoriert. Treffer werden nach Schriftgrösse sortiert: die grösste
 * Schrift kommt zuerst.
 */
object BoxReader {

    // 10497-3 → Nummer "10497", optionale Endung "-3".
    private val number = Regex("""^(\d{4,7})(-\d{1,2})?$""")

    /** Alle lesbaren Nummer-Kandidaten auf dem Bild, grösste Schrift zuerst. */
    suspend fun readNumbers(context: Context, uri: Uri): List<String> {
        val image = InputImage.fromFilePath(context, uri)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            val text = recognizer.process(image).await()
            val scored = ArrayList<Pair<String, Int>>() // nummer, Schriftgrösse
            for (block in text.textBlocks) {
                for (line in block.lines) {
                    for (el in line.elements) {
                        // Strips trailing punctuation so that "10497-1." still matches.
                        val raw = el.text.trim().trimEnd('.', ',', ':')
                        val m = number.matchEntire(raw) ?: continue
                        // Elements without a bounding box get height 0 and so sort last.
                        val height = el.boundingBox?.height() ?: 0
                        scored += m.groupValues[1] + (m.groupValues[2]) to height
                    }
                }
            }
            // distinct() runs after the stable sort, so each number keeps the place of its largest
            // occurrence. The year filter only hits bare 4-digit numbers; "1999-1" stays.
            scored
                .filter { !(it.first.length == 4 && it.first.toInt() in 1950..2035) } // Jahreszahlen raus
                .sortedByDescending { it.second }                                     // grösste Schrift zuerst
                .map { it.first }
                .distinct()
        } finally {
            // Closing in finally releases the recognizer even when process() throws or the
            // coroutine is cancelled.
            recognizer.close()
        }
    }
}
