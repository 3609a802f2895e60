/*
 * Turns encoded image bytes into a Bitmap whose long edge is at most maxPixel, then rotates or
 * mirrors it by an orientation number. BitmapFactory first reads only the bounds. If that fails,
 * ImageDecoder decodes and scales in one pass and returns without applying any orientation.
 * Otherwise power-of-two subsampling, an exact rescale and orient run in that order.
 */
package app.unroll.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import app.unroll.core.HeaderParser
import java.nio.ByteBuffer

object ImageDecode {
    /** Decodes [data] downscaled so its long edge ≤ [maxPixel], oriented correctly. */
    fun decode(data: ByteArray, maxPixel: Int, orientation: Int? = null): Bitmap? {
        if (data.isEmpty()) return null
        // Probe bounds.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        if (opts.outWidth <= 0) {
            // BitmapFactory couldn't read the bounds: fall back to ImageDecoder.
            return runCatching {
                val src = ImageDecoder.createSource(ByteBuffer.wrap(data))
                ImageDecoder.decodeBitmap(src) { d, info, _ ->
                    val s = info.size
                    // Example: a 4000x3000 source with maxPixel 1000 gives scale 0.25 and a
                    // 1000x750 target; a scale of 1 or more keeps the native size.
                    val scale = maxPixel.toFloat() / maxOf(s.width, s.height)
                    if (scale < 1f) d.setTargetSize(
                        (s.width * scale).toInt().coerceAtLeast(1),
                        (s.height * scale).toInt().coerceAtLeast(1),
                    )
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            }.getOrNull()
        }

        var sample = 1
        // Doubles sample while the halved long edge still reaches maxPixel, so the decode never
        // drops below maxPixel: for 4000 and 1000, the checks 2000 and 1000 pass and 500 fails,
        // giving sample 4.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= maxPixel) sample *= 2
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        val sampled = BitmapFactory.decodeByteArray(data, 0, data.size, decode) ?: return null
        // Subsampling can leave up to twice maxPixel: 3000 with maxPixel 1000 samples by 2 to
        // 1500, which is then filtered down by 1000/1500.
        val resized = if (maxOf(sampled.width, sampled.height) > maxPixel) {
            val k = maxPixel.toFloat() / maxOf(sampled.width, sampled.height)
            Bitmap.createScaledBitmap(sampled, (sampled.width * k).toInt().coerceAtLeast(1),
                (sampled.height * k).toInt().coerceAtLeast(1), true)
        } else sampled
        // An explicit orientation takes precedence over one read from the header.
        return orient(resized, orientation ?: exifOrientation(data))
    }

    /**
     * Any parser exception becomes null, which orient treats as no change.
     */
    private fun exifOrientation(data: ByteArray): Int? = runCatching {
        // Only the first 128 KiB are handed to the header parser.
        val head = data.copyOf(minOf(data.size, 128 * 1024))
        HeaderParser.parse(head).meta.orientation
    }.getOrNull()

    fun orient(b: Bitmap, o: Int?): Bitmap {
        // Only 2 through 8 transform; anything else returns the same bitmap instance.
        if (o == null || o <= 1 || o > 8) return b
        val m = Matrix()
        when (o) {
            2 -> m.setScale(-1f, 1f); 3 -> m.setRotate(180f); 4 -> m.setScale(1f, -1f)
            5 -> { m.setRotate(90f); m.postScale(-1f, 1f) }; 6 -> m.setRotate(90f)
            7 -> { m.setRotate(-90f); m.postScale(-1f, 1f) }; 8 -> m.setRotate(-90f)
        }
        // Builds a new bitmap; for the 90-degree cases width and height swap.
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }
}
