// Stand-in for the person holding the phone: what a run hands to the host services that Robolectric
// lacks. nextCode is the code that the next scan reads (codescanner/GmsBarcodeScanning.kt);
// nextPicture is the picture that the camera or the photo picker returns, handed over with
// answerPicker once the app has launched its request (ActivityResultContracts.TakePicture,
// PickVisualMedia, GetContent: Robolectric records the started activity, and its result goes back
// through the activity's own result registry). Each value serves once.
package ch.eldalia.standins

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import java.io.File

object HostInput {
    /** Code read by the next scan; null: the scan is cancelled, as when the user backs out. */
    @Volatile var nextCode: String? = null

    /** Picture (PNG or JPEG file) for the next camera or picker request; null: cancelled. */
    @Volatile var nextPicture: File? = null

    internal fun takeCode(): String? = nextCode.also { nextCode = null }

    /**
     * Answers the last activity that [activity] started for a result: the camera (ACTION_IMAGE_CAPTURE)
     * gets the picture written to its EXTRA_OUTPUT URI, a picker returns the picture's URI. Call on
     * the main thread after the app launched the request.
     */
    fun answerPicker(activity: Activity) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult?.intent ?: error("Aucune demande de photo en attente")
        val picture = nextPicture.also { nextPicture = null }
        if (picture == null) return shadow.receiveResult(request, Activity.RESULT_CANCELED, null)
        @Suppress("DEPRECATION") val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val data = if (request.action == MediaStore.ACTION_IMAGE_CAPTURE && output != null) {
            activity.contentResolver.openOutputStream(output)!!.use { out -> picture.inputStream().use { it.copyTo(out) } }
            Intent()
        } else Intent().setData(Uri.fromFile(picture))
        shadow.receiveResult(request, Activity.RESULT_OK, data)
    }
}
