/*
 * Generates a demo roll of synthetic photos in the app cache and reuses it until the local date
 * changes. prepare wipes the folder, then for each index writeShot asks paint for a scene,
 * compresses it to JPEG, passes it with the spec's EXIF through TiffBuilder, and writes a JPG plus
 * an optional RAF. Each picture's random draws come from a seed built only from its index.
 */
package app.unroll.source

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import app.unroll.core.DemoRoll
import app.unroll.core.SplitMix
import app.unroll.core.TiffBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DemoRollWriter {

    /** Cache folder holding the demo roll. */
    fun folder(context: Context): File = File(context.cacheDir, "DemoRoll")

    /** The synthetic roll, regenerated once per day. */
    suspend fun prepare(context: Context): File = withContext(Dispatchers.IO) {
        // Returns the root, not the roll subfolder, so callers browse the whole cache folder.
        val root = folder(context)
        val stamp = File(root, ".day")
        val today = LocalDate.now().toString()
        // The stamp holds the ISO date, so a rebuild happens only on the first call of a new day.
        if (stamp.exists() && stamp.readText() == today) return@withContext root

        // Bottom-up order deletes children before their folders, and setWritable(true) is needed
        // because locked shots were made read-only. The old stamp goes too, so an interrupted
        // rebuild is redone next time.
        root.walkBottomUp().forEach { it.setWritable(true); it.delete() }
        val dir = File(root, DemoRoll.FOLDER).apply { mkdirs() }
        for (i in 0 until DemoRoll.COUNT) writeShot(i, dir)
        // Written last, so the stamp appears only after every shot was written.
        stamp.writeText(today)
        root
    }

    private fun writeShot(index: Int, dir: File) {
        val spec = DemoRoll.spec(index)
        // The spec supplies size and look, so the picture and its EXIF describe the same shot.
        val bmp = paint(index, spec.look, spec.width, spec.height)
        val base = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 86, it) }
            .toByteArray()
        // Recycled once the JPEG bytes exist, freeing pixel memory before the next shot.
        bmp.recycle()
        val jpeg = TiffBuilder.jpeg(base, DemoRoll.exif(spec))

        val jpg = File(dir, spec.stem + ".JPG")
        jpg.writeBytes(jpeg)
        if (spec.withRAF) File(dir, spec.stem + ".RAF").apply {
            // The RAF is built from the finished JPEG, EXIF included.
            writeBytes(TiffBuilder.raf(jpeg))
            setLastModified(spec.date.toEpochMilli())
        }
        // Timestamps are set after all writes, since writing a file updates its modified time.
        jpg.setLastModified(spec.date.toEpochMilli())
        // Passing false for ownerOnly removes write permission for everyone, not just the owner.
        if (spec.locked) jpg.setWritable(false, false)
    }

    private fun paint(index: Int, look: DemoRoll.Look, w: Int, h: Int): Bitmap {
        // Same index gives the same seed, so every draw below must keep its order; adding or
        // moving a draw changes the rest of the picture.
        val rng = SplitMix((index + 7) * -0x61C8864680B583EBL)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // t grows with the index, e.g. index 21 gives 0.5, and drives the sky colours and sun
        // height.
        val t = index / 42f

        // Sky, its hue drifting from dawn to dusk across the day.
        val skyTop = Color.HSVToColor(floatArrayOf(((0.58f - 0.5f * t) * 360f + 360f) % 360f, 0.55f, 0.95f - 0.35f * t))
        val skyLo = Color.HSVToColor(floatArrayOf((0.08f + 0.02f * t) * 360f, 0.35f + 0.4f * t, 1f))
        // The horizon lies 0.55h plus 0.15h times one draw down the frame.
        val horizon = h * (0.55f + 0.15f * rng.next().toFloat())
        paint.shader = LinearGradient(0f, 0f, 0f, horizon, skyTop, skyLo, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), horizon, paint)
        paint.shader = null

        val r = w * (0.05f + 0.05f * rng.next().toFloat())
        paint.color = Color.argb(217, 255, 255, 255)
        // The sun rises higher in the frame for small t: its y runs from 0.25 to 0.85 of the
        // horizon height.
        c.drawCircle(w * (0.15f + 0.7f * rng.next().toFloat()), horizon * (0.25f + 0.6f * t), r, paint)

        // Skyline: a row of dark towers with warm lit windows.
        val dark = Color.HSVToColor(floatArrayOf(223.2f, 0.35f, 0.22f + 0.1f * rng.next().toFloat()))
        var x = 0f
        while (x < w) {
            val bw = w * (0.04f + 0.09f * rng.next().toFloat())
            val bh = h * (0.12f + 0.38f * rng.next().toFloat())
            paint.color = dark
            c.drawRect(x, horizon - bh, x + bw, horizon + 2f, paint)
            paint.color = Color.argb(128, 255, 217, 128)
            var wy = horizon - bh + 8f
            while (wy < horizon - 8f) {
                // Window rows are 16 px apart; a row gets a lit window only when its draw exceeds
                // 0.55.
                if (rng.next() > 0.55) c.drawRect(x + bw * 0.3f, wy, x + bw * 0.42f, wy + 5f, paint)
                wy += 16f
            }
            // The next tower starts after this one plus a random gap of up to 6 px.
            x += bw + 6f * rng.next().toFloat()
        }

        // Road receding to a small horizon.
        paint.shader = LinearGradient(0f, horizon, 0f, h.toFloat(), 0xFF2E2E2E.toInt(), 0xFF0D0D0D.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, horizon, w.toFloat(), h.toFloat(), paint)
        paint.shader = null
        paint.color = Color.argb(64, 255, 255, 255)
        paint.strokeWidth = 4f
        c.drawLine(w / 2f, horizon, w * 0.1f, h.toFloat(), paint)
        c.drawLine(w / 2f, horizon, w * 0.9f, h.toFloat(), paint)

        // The "film": a colour cast, optional monochrome, and fine grain.
        if (look.mono) {
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            for (i in px.indices) {
                // Weighted luminance, e.g. pure red 255 gives 76; Color.rgb also makes every pixel
                // opaque.
                val lum = (Color.red(px[i]) * 0.3f + Color.green(px[i]) * 0.59f + Color.blue(px[i]) * 0.11f)
                    .toInt().coerceIn(0, 255)
                px[i] = Color.rgb(lum, lum, lum)
            }
            bmp.setPixels(px, 0, w, 0, 0, w, h)
        } else {
            // MULTIPLY scales each channel by the tint, e.g. a blue tint of 0.8 takes blue 200 to
            // about 160.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
            val (tr, tg, tb) = look.tint
            paint.color = Color.rgb((tr * 255).toInt(), (tg * 255).toInt(), (tb * 255).toInt())
            c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
            paint.xfermode = null
        }
        if (look.grain > 0) {
            // One 2×2 speck per 900 pixels, e.g. 1800×1200 gives 2400 specks, each faintly light
            // or dark.
            repeat(w * h / 900) {
                paint.color = if (rng.next() > 0.5) Color.argb(15, 255, 255, 255) else Color.argb(15, 0, 0, 0)
                val gx = (rng.next() * w).toFloat()
                val gy = (rng.next() * h).toFloat()
                c.drawRect(gx, gy, gx + 2f, gy + 2f, paint)
            }
        }
        return bmp
    }
}
