/*
 * Keeps set photos as downscaled JPEG files in the app's private photos folder, named by photo id,
 * with their rows written through the DAO. add shrinks a picked image, writes the file and then
 * records the row. remove, restore and setCover change only rows and stamp a fresh updatedAt,
 * which merge uses to prefer newer versions. syncFiles moves file bytes over WebDav and keeps the
 * uploaded and purged ids in shared preferences between runs. purgeLocal deletes local files of
 * photos soft-deleted more than a day ago.
 */
package ch.eldalia.data.repo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.CopyPhotoEntity
import ch.eldalia.data.net.WebDav
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoRepository(private val context: Context, private val dao: BrikoDao) {

    companion object {
        const val MAX_SIDE = 1600
        private const val KEY_UPLOADED = "uploaded"
        private const val KEY_PURGED = "purged"
    }

    /**
     * The getter runs mkdirs on every access, so the folder exists before any file is built in it.
     */
    private val dir: File
        get() = File(context.filesDir, "photos").apply { mkdirs() }

    private val prefs
        get() = context.getSharedPreferences("photos", Context.MODE_PRIVATE)

    fun file(id: String): File {
        val base = dir
        val f = File(base, "$id.jpg")
        // The canonical parent must be the photos folder itself, so an id with separators or ".."
        // that resolves elsewhere throws IllegalArgumentException. merge, syncFiles and purgeLocal
        // catch this and skip that photo.
        require(f.canonicalFile.parentFile == base.canonicalFile) { "Invalid photo id" }
        return f
    }
    fun file(photo: CopyPhotoEntity): File = file(photo.id)

    suspend fun add(copy: CopyEntity, uri: Uri): CopyPhotoEntity? = withContext(Dispatchers.IO) {
        // A null result means the image could not be read, and then neither a file nor a row is
        // written.
        val bytes = shrink(uri) ?: return@withContext null
        val photo = CopyPhotoEntity(id = UUID.randomUUID().toString(), copyId = copy.id, setNum = copy.setNum)
        // The file is written before the row, so a row created here always has its file.
        file(photo).writeBytes(bytes)
        dao.upsertPhotos(listOf(photo))
        photo
    }

    suspend fun remove(photo: CopyPhotoEntity) {
        // This is a soft delete: the file stays, and the newer updatedAt lets this row win over
        // older copies in merge.
        dao.upsertPhotos(listOf(photo.copy(updatedAt = System.currentTimeMillis(), deleted = true)))
    }

    suspend fun restore(photo: CopyPhotoEntity) {
        dao.upsertPhotos(listOf(photo.copy(updatedAt = System.currentTimeMillis(), deleted = false)))
    }

    // Only one cover per set: any other cover photo of the same set loses the flag.
    suspend fun setCover(photo: CopyPhotoEntity, on: Boolean) {
        val now = System.currentTimeMillis()
        val others = dao.activePhotos()
            .filter { it.setNum == photo.setNum && it.cover && it.id != photo.id }
            .map { it.copy(cover = false, updatedAt = now) }
        // Cleared covers and this photo go in one upsert, so on=false also clears the flag on the
        // other covers of the set.
        dao.upsertPhotos(others + photo.copy(cover = on, updatedAt = now))
    }

    // Decodes the image downsampled, applies EXIF rotation and scales it to at most MAX_SIDE pixels.
    private fun shrink(uri: Uri): ByteArray? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Picks the largest power of two that still leaves the longest side at or above MAX_SIDE.
        // For 5000 px, 5000/2=2500 gives sample 2, then 5000/4=1250 stops the loop.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Any EXIF read failure falls back to 0 degrees instead of failing the import.
        val degrees = runCatching {
            resolver.openInputStream(uri)?.use {
                when (ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrNull() ?: 0f
        // A 2500x1875 decode gives scale 0.64, which yields 1600x1200. Images already within
        // MAX_SIDE keep scale 1.
        val scale = min(1f, MAX_SIDE.toFloat() / max(decoded.width, decoded.height))
        val matrix = Matrix()
        // The scale is applied before the rotation, and a 90 or 270 rotation swaps width and
        // height without changing the longest side.
        if (scale < 1f) matrix.postScale(scale, scale)
        if (degrees != 0f) matrix.postRotate(degrees)
        val dst = if (scale < 1f || degrees != 0f)
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true) else decoded
        // Retry with lower quality when the result is too large.
        var out = compressJpeg(dst, 85)
        // The quality 75 result is kept even when it still exceeds 450000 bytes.
        if (out.size > 450_000) out = compressJpeg(dst, 75)
        // Recycles dst only when it is a separate bitmap, so decoded is never recycled twice.
        if (dst !== decoded) dst.recycle()
        decoded.recycle()
        return out
    }

    private fun compressJpeg(bmp: Bitmap, q: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, q, buffer)
        return buffer.toByteArray()
    }

    // Takes remote photos that are unknown locally or newer than the local copy.
    suspend fun merge(remote: List<CopyPhotoEntity>): Int {
        val local = dao.allPhotosIncludingDeleted().associateBy { it.id }
        val toWrite = remote
            .filter { r -> runCatching { file(r) }.isSuccess }
            .filter { r -> local[r.id]?.let { r.updatedAt > it.updatedAt } ?: true }
        if (toWrite.isNotEmpty()) dao.upsertPhotos(toWrite)
        return toWrite.size
    }

    // Deletes remote files of photos deleted more than a day ago, uploads new local files
    // and downloads missing ones; stops early when the remote folder cannot be prepared.
    suspend fun syncFiles(webdav: WebDav, url: String, user: String, password: String) = withContext(Dispatchers.IO) {
        val all = dao.allPhotosIncludingDeleted()
        if (all.isEmpty()) return@withContext
        // Copies the stored sets into mutable sets so the edits below do not touch the instances
        // returned by preferences.
        val uploaded = prefs.getStringSet(KEY_UPLOADED, emptySet())!!.toMutableSet()
        val purged = prefs.getStringSet(KEY_PURGED, emptySet())!!.toMutableSet()
        // 24 * 3600 * 1000 is 86,400,000 ms.
        val cutoff = System.currentTimeMillis() - 24 * 3600 * 1000
        var folderReady = false
        suspend fun ready(): Boolean {
            // The folder is checked only when an upload is needed, and a success is cached. A
            // failure makes the loop break, which also skips later deletions and downloads.
            if (!folderReady) folderReady = runCatching { webdav.ensurePhotoFolder(url, user, password) }.isSuccess
            return folderReady
        }
        for (p in all) {
            val f = runCatching { file(p) }.getOrNull() ?: continue
            val name = "${p.id}.jpg"
            if (p.deleted) {
                // Each remote file is deleted at most once. On success the local file goes too and
                // the id leaves uploaded, so it is not re-sent.
                if (p.updatedAt <= cutoff && p.id !in purged) {
                    runCatching { webdav.deletePhoto(url, user, password, name) }
                        .onSuccess { f.delete(); purged += p.id; uploaded -= p.id }
                }
            } else when {
                f.exists() && p.id !in uploaded -> {
                    if (!ready()) break
                    runCatching { webdav.writePhoto(url, user, password, name, f.readBytes()) }
                        .onSuccess { uploaded += p.id }
                }
                !f.exists() -> {
                    // A failed or null download leaves the file missing for the next run. A
                    // downloaded file is marked uploaded so it is not sent back.
                    runCatching { webdav.readPhoto(url, user, password, name) }.getOrNull()?.let {
                        f.writeBytes(it)
                        uploaded += p.id
                    }
                }
            }
        }
        // The sets are saved after the loop ends, including after an early break.
        prefs.edit().putStringSet(KEY_UPLOADED, uploaded).putStringSet(KEY_PURGED, purged).apply()
    }

    suspend fun purgeLocal() = withContext(Dispatchers.IO) {
        val cutoff = System.currentTimeMillis() - 24 * 3600 * 1000
        for (p in dao.allPhotosIncludingDeleted()) {
            if (p.deleted && p.updatedAt < cutoff) runCatching { file(p) }.getOrNull()?.delete()
        }
    }
}
