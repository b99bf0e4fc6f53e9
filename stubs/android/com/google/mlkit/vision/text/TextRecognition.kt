// Stand-in for ML Kit text recognition (TextRecognition, TextRecognizer), whose on-device model
// Robolectric can't run. The reading is done for real by Debian's tesseract (package tesseract-ocr):
// the picture goes to a temporary file, tesseract returns its words with their boxes (TSV), and
// they come back as ML Kit's own Text result (blocks, lines, elements with text and bounding box).
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
    fun close()
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = runCatching { read(image.bytes) }
            .fold({ Tasks.forResult(it) }, { Tasks.forException(it as? Exception ?: IOException(it)) })

        override fun close() {}
    }

    private fun read(picture: ByteArray): Text {
        val file = File.createTempFile("ocr", ".img")
        try {
            file.writeBytes(picture)
            // One thread: with its default threads, tesseract takes minutes per read on a busy machine.
            val proc = ProcessBuilder("tesseract", file.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            val tsv = proc.inputStream.bufferedReader().readLines()
            if (proc.waitFor() != 0) throw IOException("tesseract a échoué (code ${proc.exitValue()})")
            // level, page, block, paragraph, line, word, left, top, width, height, conf, text; level 5 = word
            val words = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it[2] }.values.map { block ->
                val lines = block.groupBy { it[3] to it[4] }.values.map { line ->
                    val elements = line.map { w ->
                        val (x, y, width, height) = w.subList(6, 10).map(String::toInt)
                        Text.Element(w[11], Rect(x, y, x + width, y + height), noCorners, "und", null, w[10].toFloat() / 100, 0f, emptyList<Text.Symbol>())
                    }
                    Text.Line(elements.joinToString(" ") { it.text }, around(elements.mapNotNull { it.boundingBox }), noCorners, "und", null, elements, 0f, 0f)
                }
                Text.TextBlock(lines.joinToString("\n") { it.text }, around(lines.mapNotNull { it.boundingBox }), noCorners, "und", null, lines)
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            file.delete()
        }
    }

    private val noCorners = emptyList<Point>()

    private fun around(boxes: List<Rect>) = Rect().apply { boxes.forEach { union(it) } }
}
