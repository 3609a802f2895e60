/*
 * Draws a fixed-size portrait share card onto a new bitmap, moving a running y cursor down through
 * header text, a photo grid, an optional route tile, a stats row and look chips, then placing one
 * bottom line at a fixed y. render owns the canvas and calls drawAspectFill for each grid cell and
 * drawRoute for the tile. Both save and restore the canvas around their clips, so later sections
 * draw unclipped. Text.draw treats y as each line's vertical centre.
 */
package app.unroll.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import java.util.Locale

import kotlin.math.ceil
import kotlin.math.cos

/**
 * Renders the recap card as a 1080 × 1920 bitmap: a photo grid, an optional route map,
 * the stats row, the look chips and a camera line with an optional wordmark.
 */
object RecapRenderer {

    const val W = 1080
    const val H = 1920

    class Input(
        val title: String,
        val subtitle: String,
        val photos: List<Bitmap>,    // only the first 6 are drawn
        val shotCount: Int,          // stats row: shots …
        val keeperCount: Int,        // … keepers
        val distanceKm: Double?,     // null = stat omitted
        val durationMillis: Long?,
        val cameras: List<String>,   // proof line: the cameras used
        val looks: List<String>,
        val route: List<Pair<Double, Double>>, // lat/lon for the map tile (fewer than two = skipped)
        val watermark: Boolean,
    )

    fun render(r: Input): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.BLACK)
        val pad = 72f
        val ink = white(0.96f)
        val mute = white(0.96f, 0.5f)
        var y = 108f

        Text.draw(c, "PHOTO WALK", pad, y, 26f, 500, mute, Align.LEFT, tracking = 5f, mono = true)
        Text.draw(c, r.title, pad, y + 67f, 64f, 700, ink, Align.LEFT)
        Text.draw(c, r.subtitle, pad, y + 132f, 32f, 400, mute, Align.LEFT)

        // — Photo grid: up to 6 photos in a 1- or 2-column mosaic, aspect-filled into cells.
        y = 300f
        val gap = 8f
        val photos = r.photos.take(6)
        val route = r.route
        val hasMap = route.size >= 2
        // A map tile below the grid shrinks the grid's height.
        val cols = if (photos.size <= 1) 1 else 2
        /**
         * Five photos give 2 columns and 3 rows; with no photos rows stays 1, so cellH never
         * divides by zero and nothing is drawn.
         */
        val rows = maxOf(1, ceil(photos.size.toDouble() / cols).toInt())
        val gridH = if (hasMap) 820f else 1080f
        val cellW = (W - pad * 2 - gap * (cols - 1)) / cols
        val cellH = (gridH - gap * (rows - 1)) / rows
        photos.forEachIndexed { i, img ->
            val col = i % cols
            val row = i / cols
            // With an odd count in two columns, the last photo sits alone in its row and spans the
            // full 936 px inner width.
            val stretch = i == photos.size - 1 && photos.size % cols == 1 && cols == 2
            val left = pad + col * (cellW + gap)
            val top = y + row * (cellH + gap)
            val w = if (stretch) W - pad * 2 else cellW
            drawAspectFill(c, img, RectF(left, top, left + w, top + cellH))
        }
        /**
         * Without a map the cursor reaches 1416; with one it reaches 1156, where the 330 px tile
         * starts, and the stats move down to 1526.
         */
        y += gridH + 36f

        // — Route map tile
        if (hasMap) {
            val tile = RectF(pad, y, W - pad, y + 330f)
            drawRoute(c, route, tile)
            y = tile.bottom + 40f
        }

        // — Stats row
        val stats = mutableListOf(
            r.shotCount.toString() to "shots",
            r.keeperCount.toString() to "keepers",
        )
        /**
         * Distances of 0.05 km or less are omitted; Locale.US keeps a dot decimal, so 3.46 prints
         * as 3.5.
         */
        r.distanceKm?.takeIf { it > 0.05 }?.let {
            stats += String.format(Locale.US, "%.1f", it) to "km"
        }
        /**
         * Only durations over one minute show; 2,700,000 ms gives h = 0 and m = 45, printed as
         * 45m, with m taken from what is left after whole hours.
         */
        r.durationMillis?.takeIf { it > 60_000 }?.let { ms ->
            val h = ms / 3_600_000
            val m = (ms % 3_600_000) / 60_000
            val dur = if (h > 0) "${h}h${m}" else "${m}m"
            stats += dur to "walked"
        }
        val colW = (W - pad * 2) / stats.size
        stats.forEachIndexed { i, (num, label) ->
            val x = pad + i * colW
            Text.draw(c, num, x, y + 22f, 52f, 500, ink, Align.LEFT, mono = true)
            Text.draw(c, label.uppercase(), x, y + 78f, 20f, 500, mute, Align.LEFT, tracking = 3f, mono = true)
        }
        y += 130f

        // — Look chips (outline capsules); cameras go on the proof line below
        var x = pad
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f; color = mute
        }
        /**
         * At most four chips are drawn, each its text width plus 20 px per side; the loop stops at
         * the first chip that would cross the right margin, so later ones are dropped too.
         */
        for (s in r.looks.take(4)) {
            val tw = Text.width(s, 26f, 500) + 40f
            if (x + tw > W - pad) break
            val cap = RectF(x, y, x + tw, y + 52f)
            // Insetting by 1 px keeps the 2 px stroke inside the 52 px capsule, and a 26 px
            // radius, half the height, gives round ends.
            c.drawRoundRect(RectF(cap.left + 1, cap.top + 1, cap.right - 1, cap.bottom - 1), 26f, 26f, strokePaint)
            Text.draw(c, s, cap.centerX(), cap.centerY(), 26f, 500, ink, Align.CENTER)
            x += tw + 12f
        }

        // — Proof line + watermark
        y = 1830f
        /**
         * This line is pinned near the foot rather than placed at the cursor; an empty camera list
         * joins to an empty string, which draws nothing.
         */
        Text.draw(c, r.cameras.joinToString(" + "), pad, y, 28f, 500, mute, Align.LEFT)
        if (r.watermark) {
            Text.draw(c, "made with Unroll", W - pad, y, 26f, 600, mute, Align.RIGHT)
        }
        return bmp
    }

    /**
     * Fills the box, draws a faint grid every 48 px, projects lat/lon into the box inset by 36 px
     * and strokes the route with start and end markers; an empty route throws, since min, max and
     * first need an element.
     */
    fun drawRoute(c: Canvas, route: List<Pair<Double, Double>>, box: RectF) {
        c.drawRect(box, Paint().apply { color = white(0.09f) } )
        // Faint grid
        val grid = Paint().apply { color = white(1f, 0.06f); strokeWidth = 1f }
        var gx = box.left
        while (gx <= box.right) { c.drawLine(gx, box.top, gx, box.bottom, grid); gx += 48f }
        var gy = box.top
        while (gy <= box.bottom) { c.drawLine(box.left, gy, box.right, gy, grid); gy += 48f }

        // Project lat/lon into the box (cos-lat scaled, padded).
        val lats = route.map { it.first }
        val lons = route.map { it.second }
        // Longitude spans are scaled by the cosine of the middle latitude, so east–west distance
        // matches north–south distance on screen.
        val midLat = Math.toRadians((lats.min() + lats.max()) / 2.0)
        // Spans are floored at 1e-5, so a single repeated point or a due north–south or east–west
        // route never divides by zero.
        val spanX = ((lons.max() - lons.min()) * cos(midLat)).coerceAtLeast(1e-5)
        val spanY = (lats.max() - lats.min()).coerceAtLeast(1e-5)
        val pad = 36f
        // The smaller axis scale fits the route in both directions and keeps its shape: in an 864
        // × 258 usable area, spanX 0.02 and spanY 0.01 give min(43200, 25800) = 25800 px per
        // degree.
        val scale = minOf((box.width() - pad * 2) / spanX, (box.height() - pad * 2) / spanY).toFloat()
        val offX = box.centerX() - (spanX * scale / 2).toFloat()
        // offY is the lower edge of the centred route; pt subtracts from it because canvas y grows
        // downward, which puts north at the top.
        val offY = box.centerY() + (spanY * scale / 2).toFloat()

        fun pt(p: Pair<Double, Double>): Pair<Float, Float> {
            val px = offX + ((p.second - lons.min()) * cos(midLat) * scale).toFloat()
            val py = offY - ((p.first - lats.min()) * scale).toFloat()
            return px to py
        }

        val path = Path()
        route.forEachIndexed { i, p ->
            val (px, py) = pt(p)
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        c.save()
        c.clipRect(box)
        stroke.color = white(0f, 0.5f); stroke.strokeWidth = 14f; c.drawPath(path, stroke)
        stroke.color = Color.WHITE; stroke.strokeWidth = 6f; c.drawPath(path, stroke)
        // Start = circle, end = square
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        route.first().let { val (sx, sy) = pt(it); c.drawCircle(sx, sy, 10f, dot) }
        route.last().let { val (ex, ey) = pt(it); c.drawRect(ex - 10, ey - 10, ex + 10, ey + 10, dot) }
        c.restore()
    }

    /**
     * Scales by the larger ratio so the image covers the rect, centres it and clips the overflow:
     * a 4000 × 3000 photo in a 464 × 354.7 cell scales by 0.1182 to about 472.9 px wide, cropping
     * about 4.4 px per side.
     */
    fun drawAspectFill(c: Canvas, img: Bitmap, rect: RectF) {
        val scale = maxOf(rect.width() / img.width, rect.height() / img.height)
        val dw = img.width * scale; val dh = img.height * scale
        c.save(); c.clipRect(rect)
        c.drawBitmap(img, null, RectF(rect.centerX() - dw / 2, rect.centerY() - dh / 2, rect.centerX() + dw / 2, rect.centerY() + dh / 2),
            Paint(Paint.FILTER_BITMAP_FLAG))
        c.restore()
    }
}
