/*
 * Checks GpsInjector.inject, which writes a position into a JPEG's EXIF and returns null when it
 * will not. The parsed result must keep the rest of the metadata. The MPF test reads the raw MP
 * entry to show that sizes and offsets after the growth are shifted.
 */
package app.unroll.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class GpsInjectorTest {

    @Test fun injectedPositionReadsBackSouthAndWestIncluded() {
        val jpeg = demoJpeg(3)
        // One south-west position with an altitude and one north-east position without, so both
        // the sign handling and the optional altitude are exercised.
        for ((lat, lon, alt) in listOf(Triple(-22.951916, -43.210487, 700.5), Triple(10.7769, 106.7009, null))) {
            val out = GpsInjector.inject(jpeg, lat, lon, alt)!!
            val m = HeaderParser.parse(out).meta
            assertEquals(lat, m.latitude!!, 1e-6)
            assertEquals(lon, m.longitude!!, 1e-6)
            // The rest of the header is kept.
            assertEquals("Fujifilm X-T5", m.cameraName)
            assertEquals(4, m.rating)
            assertEquals(HeaderParser.parse(jpeg).meta.recipe, m.recipe)
            // A file that has GPS is left alone.
            assertNull(GpsInjector.inject(out, 1.0, 2.0))
        }
    }

    @Test fun refusesWhatItCannotSafelyChange() {
        // A RAF wrapper and a JPEG with no EXIF both give null.
        assertNull(GpsInjector.inject(TiffBuilder.raf(demoJpeg(0)), 1.0, 2.0))
        assertNull(GpsInjector.inject(baseJpeg(8, 8), 1.0, 2.0))
        // The rebuilt EXIF segment would pass the 64 KiB cap.
        fun padded(n: Int) = TiffBuilder.jpeg(baseJpeg(8, 8),
            TiffBuilder.exifTIFF(listOf(TiffBuilder.Entry.undefined(0x10e, ByteArray(n))), emptyList()))
        // The 100-byte step straddles the cap, so the limit is checked on the rebuilt segment's
        // size.
        assertNull(GpsInjector.inject(padded(65_400), 1.0, 2.0))
        assertNotNull(GpsInjector.inject(padded(65_300), 1.0, 2.0))
    }

    @Test fun mpfPrimarySizeGrowsAndPreviewMovesWithTheFile() {
        val jpeg = demoJpeg(0, listOf(mpf(900L to 0L, 9000L to 4000L)))
        val out = GpsInjector.inject(jpeg, 1.0, 2.0)!!
        // delta is what the injection added; everything behind the EXIF moves by exactly this.
        val delta = out.size - jpeg.size
        fun primarySize(b: ByteArray): Long {
            val v = ByteView(b)
            val t = TiffStructure.at(v, v.firstIndexOf("MPF\u0000")!! + 4)!!
            // Each MP entry is 4 bytes, a size, an offset and 4 bytes, so valuePos + 4 reads the
            // primary image's size.
            return v.u32(tag(t.entries(t.firstIFDOffset!!), 0xB002)!!.valuePos + 4, t.little)!!
        }
        // The EXIF grows inside the primary image, so its recorded size grows by delta.
        assertEquals(900L + delta, primarySize(out))
        assertEquals(HeaderParser.parse(jpeg).preview!!.offset + delta, HeaderParser.parse(out).preview!!.offset)
    }
}
