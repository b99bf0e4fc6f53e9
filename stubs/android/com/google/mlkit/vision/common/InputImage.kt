// Stand-in for ML Kit's InputImage, as util/BoxReader.kt makes it (fromFilePath): it keeps the
// picture's file bytes (PNG or JPEG) for the text-recognition stand-in (text/TextRecognition.kt),
// which hands them to tesseract. Robolectric's default graphics decode no real pixels, so the
// bytes, not a bitmap, are kept.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage = InputImage(
            context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
                ?: throw IOException("Image illisible : $imageUri")
        )
    }
}
