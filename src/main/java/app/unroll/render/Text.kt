/*
 * Draws and measures share-card text with paints built on each call. Both draw and width get their
 * typeface from face, which maps a weight to a font resource on first use and reuses it from a
 * lock-guarded cache afterwards.
 */
package app.unroll.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import app.unroll.R
import app.unroll.UnrollApplication

import java.util.HashMap

/** Typography for share cards: Nunito from res/font. */
internal object Text {
    private val cache = HashMap<Int, Typeface>()

    private fun face(weight: Int): Typeface = synchronized(cache) {
        // Weights round down to a bucket, so 550 loads the same font as 500 but still gets its own
        // cache entry; a failed load falls back to a system face of that weight.
        cache.getOrPut(weight) {
            val res = when {
                weight >= 800 -> R.font.nunito_extrabold
                weight >= 700 -> R.font.nunito_bold
                weight >= 600 -> R.font.nunito_semibold
                weight >= 500 -> R.font.nunito_medium
                else -> R.font.nunito_regular
            }
            runCatching { ResourcesCompat.getFont(UnrollApplication.context, res) }
                .getOrNull() ?: Typeface.create(Typeface.DEFAULT, weight, false)
        }
    }

    /** y is the vertical centre of the text block. */
    fun draw(c: Canvas, s: String, x: Float, y: Float, size: Float, weight: Int,
             color: Int, align: Align, tracking: Float = 0f, mono: Boolean = false) {
        if (s.isEmpty()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            textSize = size
            typeface = face(weight)
            this.color = color
            if (mono) fontFeatureSettings = "tnum"
            // Tracking is given in pixels but letterSpacing takes ems, so 5 px at size 26 becomes
            // about 0.19.
            letterSpacing = if (size > 0f) tracking / size else 0f
        }
        val w = p.measureText(s)
        val m = p.fontMetrics
        // ascent is negative, so with an ascent of −40 and a descent of 10 the baseline lands 15
        // px below y, which centres the glyphs on y.
        val top = y - (m.ascent + m.descent) / 2f
        val left = when (align) {
            Align.LEFT -> x
            Align.CENTER -> x - w / 2
            Align.RIGHT -> x - w
        }
        c.drawText(s, left, top, p)
    }

    /**
     * Ignores tracking, so it matches draw only for text drawn without any.
     */
    fun width(s: String, size: Float, weight: Int, mono: Boolean = false): Float {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; typeface = face(weight)
            if (mono) fontFeatureSettings = "tnum"
        }
        return p.measureText(s)
    }
}
