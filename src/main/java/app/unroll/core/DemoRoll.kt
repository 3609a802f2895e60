/*
 * Builds a fixed demo roll: spec turns a frame index into its name, look, time, camera and flags
 * using modular patterns, and exif turns that Spec into an EXIF TIFF whose Fujifilm MakerNote
 * carries the look's settings. timestamp spaces frames roughly nine minutes apart from 7:30 local
 * time. coordinate maps any time onto the route loop, and walk samples it once a minute into a
 * PhotoWalk. Every time-based function takes the same now and zone, so frame times and track
 * points land on the same day.
 */
package app.unroll.core

import app.unroll.core.FujiMakerNote.Tag
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * A fixed sample roll of [COUNT] frames, each with synthetic EXIF and a Fujifilm MakerNote,
 * plus a demo walk along which the frames were shot.
 */
object DemoRoll {

    const val FOLDER = "DCIM/100_FUJI"
    const val COUNT = 42

    /**
     * The settings shared by a run of demo frames.
     */
    class Look(
        val filmMode: Int?,        // null = black-and-white
        val saturation: Int,
        val highlight: Int, val shadow: Int,
        val grain: Int, val grainSize: Int, val cce: Int, val ccb: Int,
        val wb: Int, val red: Int, val blue: Int, val dr: Int,
        val tint: Triple<Float, Float, Float>,
        val drp: Pair<Int, Int>? = null,
        ) {
        val mono get() = filmMode == null
    }

    /**
     * spec uses these in runs of three frames and wraps after five runs. Frames 0–2 get the first
     * look, frames 6–8 the mono one, and frames 15–17 the first look again.
     */
    val looks = listOf(
        Look(1536, 1024, 16, -16, 32, 16, 64, 32, 0, 40, -100, 200, Triple(0.85f, 0.78f, 0.62f)),
        Look(2048, 256, -32, -32, 64, 16, 64, 0, 512, 60, -80, 400, Triple(0.95f, 0.72f, 0.55f)),
        Look(null, 1281, -16, -48, 64, 32, 0, 0, 0, 0, 0, 200, Triple(1.0f, 1.0f, 1.0f)),
        Look(2560, 128, 0, -8, 32, 16, 32, 32, 256, 40, -60, 400, Triple(1.0f, 0.82f, 0.6f),
            drp = 1 to 2),
        Look(2816, 0, 0, 0, 0, 0, 32, 32, 0, 0, 0, 100, Triple(0.8f, 0.88f, 0.95f)),
    )

    /**
     * A closed loop of (latitude, longitude) points; the first and last points coincide.
     */
    val route = listOf(
        10.7769 to 106.7009, 10.7798 to 106.6990, 10.7820 to 106.6958,
        10.7797 to 106.6922, 10.7745 to 106.6980, 10.7725 to 106.6980,
        10.7712 to 106.7040, 10.7740 to 106.7055, 10.7769 to 106.7009,
    )

    /** 7:30 local time on the day of [now]. */
    fun startOfWalk(now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Instant =
        LocalDateTime.of(now.atZone(zone).toLocalDate(), LocalTime.of(7, 30)).atZone(zone).toInstant()

    /**
     * Each frame adds 540 s per index plus a jitter of (i*37) mod 120 s. For example, i = 5 gives
     * 2700 + 65 = 2765 s, and i = COUNT gives 22680 + 114 = 22794 s.
     */
    fun timestamp(i: Int, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Instant =
        startOfWalk(now, zone).plusSeconds(i * 9L * 60L + i * 37L % 120L)

    /** Where along the loop the walk is at [t], interpolated linearly by time. */
    fun coordinate(t: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Pair<Double, Double> {
        // This is COUNT × 540 s, frame COUNT's offset without jitter, so the loop is finished by
        // then.
        val total = 22680.0
        val start = startOfWalk(now, zone).epochSecond
        // The clamp pins times before 7:30 to the first point and times after 22680 s to the last.
        val progress = ((t.epochSecond - start) / total).coerceIn(0.0, 1.0)
        // There are eight segments. Progress 0.5 gives at = 4.0, i = 4, f = 0, which is exactly
        // route[4].
        val at = progress * (route.size - 1)
        // At progress 1, at is 8.0, which would index past the end. Capping i at 7 gives f = 1,
        // landing on the last point.
        val i = min(route.size - 2, at.toInt())
        val f = at - i
        val (la, lo) = route[i]
        val (lb, lob) = route[i + 1]
        return la + (lb - la) * f to lo + (lob - lo) * f
    }

    /**
     * The demo walk as a track, one point a minute from the start of the walk to its end.
     */
    fun walk(now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): PhotoWalk {
        val start = startOfWalk(now, zone)
        // The track ends at frame COUNT's would-be time, one past the last frame, so every frame's
        // time falls inside it.
        val end = timestamp(COUNT, now, zone)
        var t = start
        val pts = buildList {
            // The end is inclusive. With end at 22794 s, points run from 0 to 22740 s, which is
            // 380 points.
            while (!t.isAfter(end)) {
                val (la, lo) = coordinate(t, now, zone)
                add(TrailPoint(la, lo, t.toEpochMilli(), 8.0))
                t = t.plusSeconds(60)
            }
        }
        // The track is synthetic, not recorded, so it is flagged as the demo walk.
        return PhotoWalk("demo", start.toEpochMilli(), end.toEpochMilli(), pts, isDemo = true)
    }

    /**
     * Holds the per-frame choices made by spec, which exif then reads.
     */
    class Spec(
        val index: Int,
        val stem: String,
        val look: Look,
        val date: Instant,
        val isXT5: Boolean,
        val portrait: Boolean,
        val rating: Int,
        val withRAF: Boolean,
        val locked: Boolean,
    ) {
        /**
         * Portrait frames swap the 1200×800 landscape size.
         */
        val width get() = if (portrait) 800 else 1200
        val height get() = if (portrait) 1200 else 800
    }

    /**
     * The result depends only on i, now and zone. For example, i = 3 is an X-T5 landscape frame
     * with a RAF and rating 4.
     */
    fun spec(i: Int, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Spec {
        // Locale.US keeps the digits ASCII; i = 0 gives DSCF4120.
        val stem = "DSCF%04d".format(Locale.US, 4120 + i)
        val look = looks[(i / 3) % looks.size]  // runs of three frames share a look
        return Spec(
            index = i,
            stem = stem,
            look = look,
            date = timestamp(i, now, zone),
            isXT5 = i % 4 == 3,
            portrait = i % 5 == 2,
            rating = listOf(0, 0, 0, 4, 0, 0, 5, 0, 3, 0, 0, 0, 5)[i % 13],
            withRAF = i % 3 == 0,
            locked = i % 7 == 5,
        )
    }

    /** A synthetic EXIF TIFF for the shot, with a Fujifilm MakerNote carrying the look's settings. */
    fun exif(s: Spec, zone: ZoneId = ZoneId.systemDefault()): ByteArray {
        val look = s.look
        val i = s.index
        val z = s.date.atZone(zone)
        val date = ShotMeta.EXIF_DATE.format(z)
        val off = z.offset.totalSeconds
        // Turns the zone offset into ±HH:MM. For example, 19800 s becomes "+05:30" and −16200 s
        // becomes "-04:30".
        val offset = "%s%02d:%02d".format(Locale.US, if (off >= 0) "+" else "-", abs(off) / 3600, (abs(off) % 3600) / 60)

        // Entries are added in this order and handed to TiffBuilder.fujiMakerNote as a list.
        val maker = buildList {
            add(TiffBuilder.Entry.undefined(0x0000, "0130".toByteArray(Charsets.ISO_8859_1)))
            add(TiffBuilder.Entry.short(Tag.SHARPNESS, 130))
            add(TiffBuilder.Entry.short(Tag.WHITE_BALANCE, look.wb))
            add(TiffBuilder.Entry.short(Tag.SATURATION, look.saturation))
            add(TiffBuilder.Entry.slong(Tag.WB_FINE_TUNE, look.red, look.blue))
            add(TiffBuilder.Entry.short(Tag.NOISE_REDUCTION, 736))
            add(TiffBuilder.Entry.slong(Tag.CLARITY, if (s.isXT5) -2000 else 0))
            add(TiffBuilder.Entry.slong(Tag.SHADOW_TONE, look.shadow))
            add(TiffBuilder.Entry.slong(Tag.HIGHLIGHT_TONE, look.highlight))
            add(TiffBuilder.Entry.long(Tag.GRAIN_ROUGHNESS, look.grain))
            add(TiffBuilder.Entry.long(Tag.COLOR_CHROME, look.cce))
            add(TiffBuilder.Entry.long(Tag.GRAIN_SIZE, look.grainSize))
            add(TiffBuilder.Entry.long(Tag.COLOR_CHROME_BLUE, look.ccb))
            add(TiffBuilder.Entry.short(Tag.DYNAMIC_RANGE_SETTING, 256))
            add(TiffBuilder.Entry.short(Tag.DEVELOPMENT_DR, look.dr))
            add(TiffBuilder.Entry.long(Tag.RATING, s.rating))
            // Mono looks have no film mode, so their MakerNote has no FILM_MODE entry at all.
            look.filmMode?.let { add(TiffBuilder.Entry.short(Tag.FILM_MODE, it)) }
            look.drp?.let { (mode, level) ->
                add(TiffBuilder.Entry.short(Tag.DRANGE_PRIORITY, mode))
                // A DRP mode of 0 stores its level under the auto tag; any other mode uses the
                // fixed tag. For example, drp 1 to 2 writes mode 1 and fixed level 2.
                add(TiffBuilder.Entry.short(if (mode == 0) Tag.DRANGE_PRIORITY_AUTO else Tag.DRANGE_PRIORITY_FIXED, level))
            }
        }

        // Shutter and ISO share modulus 6, so each shutter speed always pairs with the same ISO,
        // for example 1/60 s with ISO 800.
        val shutter = listOf(125, 250, 500, 1000, 60, 2000)[i % 6]      // exposure time is 1/shutter s
        // Values are in tenths and written as fnum/10, so 28 becomes f/2.8.
        val fnum = listOf(20, 28, 40, 56, 80)[i % 5]                    // f/2 .. f/8
        val iso = listOf(125, 160, 200, 400, 800, 1600)[i % 6]
        val model = if (s.isXT5) "X-T5" else "X100VI"

        // These are the standard IFD0 tags Make, Model, Orientation (1, normal), Software and
        // DateTime.
        val ifd0 = listOf(
            TiffBuilder.Entry.ascii(0x10f, "FUJIFILM"),
            TiffBuilder.Entry.ascii(0x110, model),
            TiffBuilder.Entry.short(0x112, 1),
            TiffBuilder.Entry.ascii(0x131, "Digital Camera $model Ver1.10"),
            TiffBuilder.Entry.ascii(0x132, date),
        )
        val exif = buildList {
            add(TiffBuilder.Entry.rational(0x829a, 1 to shutter))
            add(TiffBuilder.Entry.rational(0x829d, fnum to 10))
            add(TiffBuilder.Entry.short(0x8827, iso))
            add(TiffBuilder.Entry.ascii(0x9003, date))
            add(TiffBuilder.Entry.ascii(0x9011, offset))
            // ExposureBiasValue is −1/3 EV on frames where i % 3 == 0, the same frames that get a
            // RAF.
            add(TiffBuilder.Entry.srational(0x9204, if (i % 3 == 0) -1 else 0, 3))
            // FocalLength is 33 mm for the X-T5 and 23 mm otherwise, and tag 0xa405 below gives
            // their 35 mm equivalents of 50 and 35.
            add(TiffBuilder.Entry.rational(0x920a, (if (s.isXT5) 33 else 23) to 1))
            add(TiffBuilder.Entry.short(0xa405, if (s.isXT5) 50 else 35))
            add(TiffBuilder.Entry.long(0xa002, s.width))
            add(TiffBuilder.Entry.long(0xa003, s.height))
            // The MakerNote bytes go into the standard 0x927c tag as an undefined-type value.
            add(TiffBuilder.Entry.undefined(0x927c, TiffBuilder.fujiMakerNote(maker)))
            // LensModel is written only for X-T5 frames.
            if (s.isXT5) add(TiffBuilder.Entry.ascii(0xa434, "XF33mmF1.4 R LM WR"))
        }
        return TiffBuilder.exifTIFF(ifd0, exif)
    }
}
