package ch.eldalia.data.net

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import ch.eldalia.util.PartPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Identification de photos (sets, minifigurines, pièces) via **Brickognize**. */
class BrickognizeApi(private val http: Http) {
    companion object {
        const val BASE = "https://api.brickognize.com"
    }

    /** Identifie une photo de **SET LEGO** → jusqu'à 5 résultats (numéro de set + nom). */
    suspend fun identifySet(context: Context, photo: Uri): List<BrickognizeItem> {
        val bmp = PartPhoto.load(context, photo)
        return identify(PartPhoto.jpeg(bmp), "sets")
    }

    /** Identifie une photo de **MINIFIGURINE** → jusqu'à 5 résultats (id de fig + nom). */
    suspend fun identifyFig(context: Context, photo: Uri): List<BrickognizeItem> {
        val bmp = PartPhoto.load(context, photo)
        return identify(PartPhoto.jpeg(bmp), "figs")
    }

    /** Identifie une pièce à partir d'un bitmap. */
    suspend fun identifyPart(image: Bitmap): List<BrickognizeItem> = identify(PartPhoto.jpeg(image), "parts")

    /** Envoie le JPEG à `/predict/{kind}/` et renvoie les 5 meilleurs résultats (id non vide, par score décroissant). */
    private suspend fun identify(jpeg: ByteArray, kind: String): List<BrickognizeItem> = withContext(Dispatchers.IO) {
        // The JPEG goes in the multipart field query_image, and kind is one of sets, figs or parts
        // from the callers above.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("query_image", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = Request.Builder().url("$BASE/predict/$kind/").post(body)
            .header("Accept", "application/json").build()
        // use closes the response even if decoding throws. A non-2xx status throws HttpException,
        // with "Brickognize" as the message when the status text is blank.
        http.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw HttpException(r.code, r.message.ifBlank { "Brickognize" })
            // Entries with a blank id are dropped before ranking, so fewer than five results, or
            // none, may be returned.
            json.decodeFromString(BrickognizeResponse.serializer(), r.body?.string().orEmpty())
                .items.filter { it.id.isNotBlank() }.sortedByDescending { it.score }.take(5)
        }
    }
}
