/*
 * Draws a recipe card on a new bitmap 1080 px wide whose height grows 76 px per recipe row, so
 * every row fits. The card holds a header, a thin rule, one label-and-value line per row and an
 * optional bottom-right watermark.
 */
package app.unroll.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import app.unroll.core.FilmRecipe

/** Renders the recipe card: 1080 wide and tall enough for every recipe row. */
object RecipeCard {

    fun render(title: String, camera: String?, recipe: FilmRecipe, watermark: Boolean): Bitmap {
        val rows = recipe.rows
        val w = 1080
        // Eight rows give 8 × 76 + 360 = 968 px; rows start at y = 320, which leaves room below
        // the last one for the watermark at h − 50.
        val h = rows.size * 76 + 360
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.BLACK)
        val pad = 80f
        val mute = white(1f, 0.5f)

        var y = 100f
        Text.draw(c, "FILM RECIPE", pad, y, 26f, 500, mute, Align.LEFT, tracking = 5f, mono = true)
        y += 70f
        Text.draw(c, title, pad, y, 64f, 700, Color.WHITE, Align.LEFT)
        y += 65f
        // A null camera becomes an empty string, which Text.draw skips, leaving a blank line.
        Text.draw(c, camera ?: "", pad, y, 30f, 400, mute, Align.LEFT)
        y += 45f

        val rule = Paint().apply { color = white(1f, 0.2f) }
        c.drawRect(pad, y, w - pad, y + 2f, rule)
        y += 40f

        for ((k, v) in rows) {
            Text.draw(c, k.uppercase(), pad, y, 26f, 600, mute, Align.LEFT, tracking = 2f)
            Text.draw(c, v, w - pad, y, 32f, 600, Color.WHITE, Align.RIGHT)
            y += 76f
        }

        if (watermark) {
            Text.draw(c, "made with Unroll", w - pad, h - 50f, 24f, 500, white(1f, 0.4f), Align.RIGHT)
        }
        return bmp
    }
}
