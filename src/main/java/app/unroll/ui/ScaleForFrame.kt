package app.unroll.ui

import android.graphics.Bitmap

import kotlin.math.max

/** Caps the long edge at 1400px; images already within that pass through unscaled. */
internal suspend fun scaleForFrame(image: Bitmap): Bitmap {
    // A 2800x2100 image gives k = 0.5 and becomes 1400x1050.
    val k = 1400f / max(image.width, image.height)
    return if (k >= 1f) image else Bitmap.createScaledBitmap(
        image,
        (image.width * k).toInt(),
        (image.height * k).toInt(),
        true,
    )
}
