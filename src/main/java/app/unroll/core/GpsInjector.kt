package app.unroll.core

import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.floor

/**
 * Writes GPS EXIF into a JPEG held in memory. All operations are on byte
 * arrays; no file handles or temp files are used.
 *
 * A rewritten IFD0 (with a GPSInfo entry) and a new GPS IFD are appended to
 * the end of the EXIF APP1 segment. If an MPF APP2 segment follows, the size
 * of its first MP entry grows by the number of bytes added.
 */
object GpsInjector {

    /**
     * Inject GPS into [jpeg]. Returns the updated bytes, or null if anything is
     * unsafe to modify (no APP1/TIFF, IFD0 already has GPSInfo, or the rebuilt
     * segment would exceed the JPEG 64 KiB limit).
     */
    fun inject(jpeg: ByteArray, lat: Double, lon: Double, altitude: Double? = null): ByteArray? {
        val view = ByteView(jpeg)
        if (!view.matches(0, byteArrayOf(0xFF.toByte(), 0xD8.toByte()))) return null

        // Walk the segments once: find the EXIF APP1 and also the MPF APP2.
        var exifSeg = -1
        var exifSegLen = 0
        var mpfHeader = -1
        var p = 2
        while (p + 4 <= view.count) {
            if (view.u8(p) != 0xFF) break
            val m = view.u8(p + 1) ?: break
            if (m == 0xFF) { p++; continue }           // fill byte
            if (m == 0xD8 || m in 0xD0..0xD7 || m == 0x01) { p += 2; continue }
            if (m == 0xD9 || m == 0xDA) break          // EOI / SOS: stop walking
            val len = view.u16(p + 2, false) ?: break
            if (m == 0xE1 && exifSeg < 0 && view.matches(p + 4, "Exif\u0000\u0000")) {
                exifSeg = p; exifSegLen = len
            }
            if (m == 0xE2 && mpfHeader < 0 && view.matches(p + 4, "MPF\u0000")) {
                mpfHeader = p + 8
            }
            p += 2 + len
        }
        if (exifSeg < 0) return null
        val tiff = exifSeg + 10
        val segEnd = exifSeg + 2 + exifSegLen          // one past the APP1 segment
        if (segEnd > jpeg.size) return null

        val t = TiffStructure.at(view, tiff) ?: return null
        val le = t.little
        val ifd0Off = t.firstIFDOffset ?: return null
        val ifd0At = tiff + pos(ifd0Off)
        val n0 = view.u16(ifd0At, le) ?: return null
        if (n0 <= 0 || ifd0At + 2 + n0 * 12 + 4 > segEnd) return null
        val extracted = ArrayList<ByteArray>(n0)
        for (i in 0 until n0) {
            val at = ifd0At + 2 + i * 12
            extracted.add(jpeg.copyOfRange(at, at + 12))
        }
        // Already has GPS: leave the file alone.
        if (extracted.any { ByteView(it).u16(0, le) == 0x8825 }) return null
        val nextIfdBytes = jpeg.copyOfRange(ifd0At + 2 + n0 * 12, ifd0At + 6 + n0 * 12)

        // ---- new TIFF data: IFD0 copy with GPSInfo added, then the GPS IFD ----
        // Everything is appended inside the APP1 segment.

        val o = Writer(le)
        // Keep the new IFD0 on an even TIFF offset.
        val pad = (segEnd - tiff) % 2
        val newIfd0 = segEnd - tiff + pad             // tiff-relative
        val ifd0Size = (n0 + 1) * 12 + 2 + 4
        val gpsIfd = newIfd0 + ifd0Size
        val hasAlt = altitude != null
        val gpsCount = if (hasAlt) 7 else 5           // VersionID/LatRef/Lat/LonRef/Lon + opt AltRef/Alt
        val sizeOfGpsIfd = gpsCount * 12 + 2 + 4
        var gpsVal = gpsIfd + sizeOfGpsIfd

        val gpsEntry = Writer(le).apply {
            u16(0x8825); u16(4); u32(1); u32(gpsIfd.toLong())
        }.bytes()
        // Entries are kept sorted by tag.
        val merged = (extracted + listOf(gpsEntry)).sortedBy { ByteView(it).u16(0, le) ?: 0 }
        repeat(pad) { o.u8(0) }
        o.u16(n0 + 1)
        merged.forEach { o.raw(it) }
        o.raw(nextIfdBytes)

        val latR = dmsRationals(abs(lat))
        val lonR = dmsRationals(abs(lon))
        val g = Writer(le)
        g.u16(gpsCount)
        g.u16(0); g.u16(1); g.u32(4); g.raw(byteArrayOf(2, 3, 0, 0))
        g.u16(1); g.u16(2); g.u32(2); g.raw(byteArrayOf((if (lat < 0) 'S' else 'N').code.toByte(), 0, 0, 0))
        g.u16(2); g.u16(5); g.u32(3); g.u32(gpsVal.toLong())
        gpsVal += 3 * 8
        g.u16(3); g.u16(2); g.u32(2); g.raw(byteArrayOf((if (lon < 0) 'W' else 'E').code.toByte(), 0, 0, 0))
        g.u16(4); g.u16(5); g.u32(3); g.u32(gpsVal.toLong())
        gpsVal += 3 * 8
        if (hasAlt) {
            g.u16(5); g.u16(1); g.u32(1)
            g.raw(byteArrayOf(if ((altitude ?: 0.0) < 0) 1 else 0, 0, 0, 0))  // BYTE in inline slot
            g.u16(6); g.u16(5); g.u32(1); g.u32(gpsVal.toLong())
            gpsVal += 8
        }
        g.u32(0)                                      // nextIFD
        for ((n, d) in latR) { g.u32(n); g.u32(d) }
        for ((n, d) in lonR) { g.u32(n); g.u32(d) }
        if (hasAlt) {
            g.u32(abs(altitude ?: 0.0).let { Math.round(it * 100) })
            g.u32(100)
        }

        val tiffNew = o.bytes() + g.bytes()
        val newAppLen = exifSegLen + tiffNew.size
        if (newAppLen > 0xFFFF) return null           // would exceed the APP1 cap

        // Copy everything up to the end of APP1, then patch its length and IFD0 offset.
        val head = jpeg.copyOfRange(0, segEnd)
        head[exifSeg + 2] = (newAppLen ushr 8).toByte()
        head[exifSeg + 3] = (newAppLen and 0xFF).toByte()
        Writer(le).apply { u32(newIfd0.toLong()) }.bytes().copyInto(head, tiff + 4)

        val out = ByteArrayOutputStream(jpeg.size + tiffNew.size)
        out.write(head)
        out.write(tiffNew)
        out.write(jpeg, segEnd, jpeg.size - segEnd)
        val result = out.toByteArray()

        // Every byte after the EXIF segment moved up by tiffNew.size.
        if (mpfHeader > segEnd) bumpFirstMPSize(result, tiffNew.size + mpfHeader, tiffNew.size)
        return result
    }

    /**
     * Add [delta] to entry 0's size field in the MPF APP2 starting at [mpfHeader].
     */
    private fun bumpFirstMPSize(b: ByteArray, mpfHeader: Int, delta: Int) {
        val view = ByteView(b)
        val t = TiffStructure.at(view, mpfHeader) ?: return
        val first = t.firstIFDOffset ?: return
        val mp = tag(t.entries(first), 0xB002) ?: return
        if (mp.count < 16) return                     // need entry 0
        val sizeAt = mp.valuePos + 0 * 16 + 4
        val cur = view.u32(sizeAt, t.little) ?: return
        Writer(t.little).apply { u32(cur + delta) }.bytes().copyInto(b, sizeAt)
    }

    /** Degrees as degree/minute/second rationals. */
    private fun dmsRationals(v: Double): List<Pair<Long, Long>> {
        val d = floor(v)
        val mFull = (v - d) * 60
        val m = floor(mFull)
        val s = (mFull - m) * 60
        return listOf(d.toLong() to 1L, m.toLong() to 1L, Math.round(1000.0 * s) to 1000L)
    }

    /** Append-only writer honouring a fixed endianness. */
    private class Writer(val little: Boolean) {
        private val o = ByteArrayOutputStream()
        fun u8(x: Int) = o.write(x and 0xFF)
        fun u16(x: Int) { if (little) { u8(x); u8(x shr 8) } else { u8(x shr 8); u8(x) } }
        fun u32(x: Long) {
            if (little) (0..3).forEach { u8((x shr (8 * it)).toInt()) }
            else (3 downTo 0).forEach { u8((x shr (8 * it)).toInt()) }
        }
        fun raw(b: ByteArray) = o.write(b)
        fun bytes() = o.toByteArray()
    }
}
