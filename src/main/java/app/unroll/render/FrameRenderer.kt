/*
 * Draws a photo onto a larger background canvas whose size, photo offset and unit u come from
 * FrameGeometry, then lays out metadata text under or around it according to the frame style.
 * Every text size and offset is a multiple of u, so the layout scales with the canvas. The options
 * choose the colours, which metadata fields appear and whether a watermark is drawn last, over
 * everything else.
 */
package app.unroll.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.unroll.core.FrameGeometry
import app.unroll.core.FrameOptions
import app.unroll.core.FrameStyle
import app.unroll.core.ShotMeta
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Composes photo + metadata into a framed Bitmap. */
object FrameRenderer {

    fun render(img: Bitmap, meta: ShotMeta?, o: FrameOptions): Bitmap {
        val g = FrameGeometry.of(img.width, img.height, o, meta?.recipe?.rows?.size)
        val u = g.u.toFloat()
        // FILM always gets a dark background and light ink whatever o.dark says; the other styles
        // follow o.dark.
        val bg = if (o.style == FrameStyle.FILM) white(0.06f) else if (o.dark) white(0.07f) else white(0.985f)
        val ink = if (!o.dark && o.style != FrameStyle.FILM) white(0.08f) else white(0.95f)
        val sub = withAlpha(ink, 0.55f)

        // Canvas dimensions are rounded up so the fractional geometry fits.
        val out = Bitmap.createBitmap(Math.ceil(g.canvasW).toInt(), Math.ceil(g.canvasH).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(bg)
        // Photo
        val dst = RectF(g.photoX.toFloat(), g.photoY.toFloat(),
            g.photoX.toFloat() + img.width, g.photoY.toFloat() + img.height)
        // The destination rect has the image's own size, so the bitmap is placed unscaled at the
        // photo offset.
        c.drawBitmap(img, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))

        val photoRect = RectF(dst.left, dst.top, dst.right, dst.bottom)
        val below = photoRect.bottom
        // Height of the band under the photo; only CAPTION reads it.
        val belowH = out.height - photoRect.bottom
        val cx = out.width / 2f

        // Exposure becomes an empty string when hidden or missing, while recipe, date and place
        // become null.
        val camera = meta?.cameraName ?: "Camera"
        val lens = meta?.lens
        val expo = if (o.showExposure) meta?.exposureLine.orEmpty() else ""
        // The recipe's short line is preferred; if the recipe or its short line is null, the look
        // is used.
        val recipe = if (o.showRecipe && meta != null) meta.recipe?.shortLine ?: meta.look else null
        // Formatted as a medium-length localized date in the device's default zone and locale.
        val dateText = if (o.showDate && meta != null) meta.captureDate()
            ?.atZone(ZoneId.systemDefault())
            ?.format(DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault())) else null
        val place = if (o.showPlace) o.placeName else null

        // Font weights.
        // Numeric weights on the 100–900 scale, as used for CSS and Android fonts.
        val bold = 700; val semi = 600; val med = 500; val reg = 400

        when (o.style) {
            FrameStyle.GALLERY, FrameStyle.POLAROID -> {
                // POLAROID sets the text block lower: with u=10 the baseline sits 70 px below the
                // photo, against 55 for GALLERY.
                val slots = if (o.style == FrameStyle.POLAROID) 7.0f else 5.5f
                val baseline = below + slots * u
                Text.draw(c, camera, cx, baseline - 1.8f * u, 2.9f * u, semi, ink, Align.CENTER)
                // Empty exposure text is filtered out so no stray separator appears.
                val line2 = listOfNotNull(expo, recipe).filter { it.isNotEmpty() }.joinToString("   ·   ")
                Text.draw(c, line2, cx, baseline + 2.1f * u, 1.85f * u, reg, sub, Align.CENTER)
                val line3 = listOfNotNull(lens, place, dateText).joinToString("   ·   ")
                Text.draw(c, line3, cx, baseline + 5.0f * u, 1.55f * u, reg, sub, Align.CENTER)
            }
            FrameStyle.CAPTION -> {
                // The baseline sits halfway down the band but at most 4.5u below the photo; a 60
                // px band with u=10 gives 30.
                val slots = minOf(belowH / 2f, 4.5f * u)
                val baseline = below + slots
                val leftX = photoRect.left + 3f * u
                val rightX = photoRect.right - 3f * u
                Text.draw(c, camera, leftX, baseline - 1.3f * u, 2.2f * u, bold, ink, Align.LEFT)
                Text.draw(c, listOfNotNull(lens, place).joinToString(" · "), leftX, baseline + 1.7f * u, 1.4f * u, reg, sub, Align.LEFT)
                Text.draw(c, expo, rightX, baseline - 1.3f * u, 1.9f * u, semi, ink, Align.RIGHT)
                Text.draw(c, listOfNotNull(recipe, dateText).joinToString(" · "), rightX, baseline + 1.7f * u, 1.4f * u, reg, sub, Align.RIGHT)
                // accent rule
                val ruleX = cx + 2f * u
                val ruleW = maxOf(1f, u * 0.12f)
                val p = Paint().apply { color = withAlpha(sub, 0.165f) }
                c.drawRect(ruleX, baseline - 2.4f * u, ruleX + ruleW, baseline + 2.4f * u, p)
            }
            FrameStyle.RECIPE -> {
                val left = photoRect.left
                val right = photoRect.right
                // y walks downward: the header sits 4u below the photo, the first row 4u further,
                // and each later row 2.6u after that.
                var y = below + 4f * u
                val head = camera + (lens?.let { "  ·  $it" } ?: "")
                Text.draw(c, head, left, y, 2.2f * u, semi, ink, Align.LEFT)
                Text.draw(c, expo, right, y, 1.7f * u, reg, sub, Align.RIGHT)
                y += 4f * u
                val rows = meta?.recipe?.rows
                if (rows != null) {
                    // Keys go uppercased on the left and values right-aligned at the photo's right
                    // edge; with no rows, the look is drawn instead.
                    for ((k, v) in rows) {
                        Text.draw(c, k.uppercase(), left, y, 1.25f * u, med, sub, Align.LEFT, 0.15f * u)
                        Text.draw(c, v, right, y, 1.5f * u, med, ink, Align.RIGHT)
                        y += 2.6f * u
                    }
                } else meta?.look?.let { Text.draw(c, it, left, y, 1.5f * u, med, ink, Align.LEFT) }
            }
            FrameStyle.FILM -> {
                val hw = 2.2f * u; val hh = 3.2f * u
                val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = white(0.85f) }
                var x = 1.5f * u
                // Sprocket holes repeat every 4.4u along top and bottom until one would pass the
                // right edge; with u=10 on a 500 px canvas, holes start at x=15 and the last is at
                // 455, eleven per row.
                while (x < out.width - hw) {
                    c.drawRoundRect(RectF(x, 2.9f * u, x + hw, 2.9f * u + hh), 0.4f * u, 0.4f * u, hole)
                    c.drawRoundRect(RectF(x, out.height - 6.1f * u, x + hw, out.height - 6.1f * u + hh), 0.4f * u, 0.4f * u, hole)
                    x += 4.4f * u
                }
                val inner = white(0.7f)
                // If both film simulation and ISO are null, the joined text is empty and the
                // camera name in capitals is used.
                val counter = listOfNotNull(meta?.recipe?.filmSimulation?.uppercase(), meta?.isoText)
                    .joinToString("  ").ifEmpty { camera.uppercase() }
                // Placed just above the photo's top edge, with the mono flag set.
                Text.draw(c, counter, photoRect.left + 1f * u, photoRect.top - 1.6f * u, 1.3f * u, bold, inner, Align.LEFT, 0.3f * u, mono = true)
                Text.draw(c, listOf(camera, expo).joinToString("   "), photoRect.left + 1f * u, photoRect.bottom + 2f * u,
                    1.3f * u, med, inner, Align.LEFT, 0.15f * u, mono = true)
            }
            FrameStyle.MINIMAL -> { /* photo only */ }
        }

        // Watermark
        if (o.watermark) {
            // Framed styles get a faint mark 2u in from the corner; MINIMAL and FILM draw it in
            // the full sub colour, closer to the edge.
            if (o.style != FrameStyle.MINIMAL && o.style != FrameStyle.FILM) {
                Text.draw(c, "Unroll", out.width - 2f * u, out.height - 2f * u, 1.1f * u, med, withAlpha(sub, 0.22f), Align.RIGHT)
            } else {
                Text.draw(c, "Unroll", out.width - 1.5f * u, out.height - 1.2f * u, 1.0f * u, med, sub, Align.RIGHT)
            }
        }
        return out
    }
}
