package app.unroll.importer

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import app.unroll.core.Fix
import kotlin.math.abs

/**
 * Phone-side geotagging: for a photo with no embedded GPS,
 * take the still image nearest in time that *does* have GPS — a phone
 * camera shot earlier or later in the same event — and borrow its position.
 *
 * Reads the shared photo provider and EXIF GPS of a few
 * nearby candidates. No network, no external service.
 */
object PhoneLocationLookup {

    /**
     * Default window is 20 minutes either side of the target time, so 40 minutes in total.
     */
    fun location(context: Context, at: Long, windowMillis: Long = 20 * 60_000L): Fix? {
        val resolver = context.contentResolver
        val selection = "${MediaStore.Images.Media.DATE_TAKEN} >= ? AND " +
            "${MediaStore.Images.Media.DATE_TAKEN} <= ? AND " +
            "${MediaStore.Images.Media.RELATIVE_PATH} NOT LIKE ?"
        // Images whose relative path contains "Unroll" never count as candidates.
        val args = arrayOf(
            (at - windowMillis).toString(),
            (at + windowMillis).toString(),
            "%Unroll%",
        )
        // If the query throws or returns no cursor, the result is null, not an error.
        val cursor = runCatching {
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN),
                selection, args,
                "${MediaStore.Images.Media.DATE_TAKEN} DESC",
            )
        }.getOrNull() ?: return null

        var best: Pair<Fix, Long>? = null
        cursor.use {
            var examined = 0
            // Rows come newest first, and at most 60 are examined, whatever their distance from
            // the target.
            while (it.moveToNext() && examined < 60) {
                examined++
                val id = it.getLong(0)
                val takenAt = it.getLong(1)
                val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
                    .let { u -> MediaStore.setRequireOriginal(u) }
                val delta = abs(takenAt - at)
                // Only a strictly closer candidate gets its EXIF read, so on a tie the earlier
                // row, taken later, wins.
                if (delta >= (best?.second ?: Long.MAX_VALUE)) continue
                val gps = runCatching {
                    resolver.openInputStream(uri)?.use { s -> ExifInterface(s).latLong }
                }.getOrNull()
                // Borrowed positions always carry a fixed 50 m accuracy.
                if (gps != null) best = Fix(gps[0], gps[1], acc = 50.0) to delta
            }
        }
        return best?.first
    }
}
