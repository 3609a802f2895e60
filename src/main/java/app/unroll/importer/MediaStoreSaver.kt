package app.unroll.importer

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException
import java.io.OutputStream

/** Writes files into the phone's shared photo and video collections. */
object MediaStoreSaver {
    /** A saved file, under the name the media store gave it (it may differ when the name was taken). */
    data class Saved(val uri: Uri, val displayName: String)

    /**
     * Inserts a pending entry in [folder] (a relative path such as "DCIM/Unroll"), lets [write]
     * fill it, then publishes it. A failed write removes the entry.
     */
    suspend fun save(
        context: Context, name: String, isVideo: Boolean, folder: String, taken: Long,
        write: suspend (OutputStream) -> Unit,
    ): Saved {
        val resolver = context.contentResolver
        val collection = if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name, isVideo))
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            put(MediaStore.MediaColumns.DATE_TAKEN, taken)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("The media store refused $name")
        try {
            (resolver.openOutputStream(uri) ?: throw IOException("Can't write $name")).use { write(it) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Throwable) {
            resolver.delete(uri, null, null)
            throw e
        }
        val given = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        return Saved(uri, given ?: name)
    }

    /** Saves a rendered JPEG (a framed print, a recap) into Pictures/Unroll. */
    suspend fun saveJpeg(context: Context, bytes: ByteArray, name: String): Saved =
        save(context, name, false, "Pictures/Unroll", System.currentTimeMillis()) { it.write(bytes) }

    private fun mimeType(name: String, isVideo: Boolean): String =
        when (val ext = name.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "heic", "heif", "hif" -> "image/heif"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            else -> (if (isVideo) "video/x-" else "image/x-") + ext
        }
}
