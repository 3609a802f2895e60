/*
 * Provides colour helpers shared by the card renderers, plus a grayscale copy of a bitmap drawn
 * through a zero-saturation colour matrix.
 */
package app.unroll.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/**
 * a sets the grey level of all three channels and alpha sets the opacity, both from 0 to 1:
 * white(1f, 0.5f) gives alpha 127 over grey 255.
 */
internal fun white(a: Float, alpha: Float = 1f): Int = Color.argb((alpha * 255).toInt(), (a * 255).toInt(), (a * 255).toInt(), (255 * a).toInt())
internal fun withAlpha(c: Int, alpha: Float): Int = Color.argb((255 * alpha).toInt(), Color.red(c), Color.green(c), Color.blue(c))

/** Convert a bitmap to grayscale. */
fun grayscale(src: Bitmap): Bitmap {
    val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    val p = Paint()
    val cm = ColorMatrix().apply { setSaturation(0f) }
    p.colorFilter = ColorMatrixColorFilter(cm)
    c.drawBitmap(src, 0f, 0f, p)
    return out
}
