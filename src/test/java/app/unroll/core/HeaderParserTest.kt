/*
 * Checks that HeaderParser.parse reads the format, metadata, preview range and rating from the
 * byte layouts the app meets. It also covers FujiMakerNote's recipe rules and fuzzes the parser
 * and GpsInjector with cut and corrupted input. Inputs come from demo frames and from hand-built
 * TIFF, MPF, XMP and ISO BMFF blocks made with TiffBuilder and CoreSamples. A case passes only if
 * parsing returns the expected fields or, in the fuzz test, just returns without throwing.
 */
package app.unroll.core

import app.unroll.core.TiffBuilder.Entry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HeaderParserTest {

    @Test fun demoFrameJpegAndItsRafParseToTheFramesMetadata() {
        val s = demoSpec(3)
        val jpeg = demoJpeg(3)
        // The same JPEG is parsed bare and wrapped by TiffBuilder.raf; the metadata must match and
        // only the format and size handling differ.
        for ((data, format) in listOf(jpeg to ShotFormat.JPEG, TiffBuilder.raf(jpeg) to ShotFormat.RAF)) {
            val info = HeaderParser.parse(data)
            val m = info.meta
            assertEquals(format, info.format)
            assertEquals("Fujifilm X-T5", m.cameraName)
            assertEquals("33mm  f/5.6  1/1000  ISO 400  -0.3 EV", m.exposureLine)
            assertEquals("XF33mmF1.4 R LM WR", m.lens)
            assertEquals(s.date, m.captureDate())
            assertEquals(4, m.rating)
            assertEquals("Film Simulation=Classic Negative|Grain Effect=Strong, Small|Color Chrome Effect=Strong|" +
                "Color Chrome FX Blue=Off|White Balance=Cloudy, +3 Red & -4 Blue|Dynamic Range=DR400|Highlight=+2|" +
                "Shadow=+2|Color=+2|Sharpness=-1|High ISO NR=-4|Clarity=-2", m.recipe?.signature)
            if (format == ShotFormat.JPEG) {
                assertEquals(1200 to 800, m.width to m.height)
            } else {
                // The RAF's preview is the JPEG it embeds; that JPEG's size is not the raw's.
                assertEquals(ByteRange(0xA0, jpeg.size.toLong()), info.preview)
                assertNull(m.width)
            }
        }
    }

    @Test fun fujiRecipeRules() {
        // Monochrome comes from the saturation tag, without a film mode; it has no Color row.
        val mono = HeaderParser.parse(demoJpeg(6)).meta.recipe!!
        assertEquals("Acros + R", mono.filmSimulation)
        assertTrue(mono.rows.none { it.first == "Color" })
        // D-Range Priority replaces the dynamic range and tone.
        assertEquals("Nostalgic Neg. · DRP Strong", HeaderParser.parse(demoJpeg(9)).meta.recipe!!.shortLine)

        // note builds a bare maker note from the given entries and parses it from offset 0.
        fun note(vararg e: Entry) = FujiMakerNote.parse(ByteView(TiffBuilder.fujiMakerNote(e.toList())), 0)
        val odd = note(Entry.short(0x1401, 2817), Entry.short(0x1002, 0xFF0), Entry.short(0x1005, 6500),
            Entry.slong(0x100a, 40, -50)).recipe!!
        // An unknown film mode falls back to hex: 2817 is 0xB01.
        assertEquals("Film sim 0xB01", odd.filmSimulation)
        // A colour temperature of 6500 is shown in kelvin, followed by the signed red and blue
        // shifts 40 and -50.
        assertEquals("6500K, +40 Red & -50 Blue", odd.wbText)
        val rated = note(Entry.long(0x1431, 3))
        // A note that carries only a rating gives a rating and no recipe.
        assertNull(rated.recipe)
        assertEquals(3, rated.rating)
        // Bytes without the expected note header give no recipe and do not throw.
        assertNull(FujiMakerNote.parse(ByteView(latin("NIKON")), 0).recipe)
    }

    @Test fun formatsAreToldByMagicBytes() {
        val ifd0 = listOf(Entry.ascii(0x10f, "Canon"), Entry.ascii(0x110, "Canon EOS R5"))
        // GPS refs S and W with 33°52'12" and 70°30'0", used below to check the negative signs.
        val gps = tiff(listOf(Entry.ascii(1, "S"), Entry.rational(2, 33 to 1, 52 to 1, 12 to 1),
            Entry.ascii(3, "W"), Entry.rational(4, 70 to 1, 30 to 1, 0 to 1)))
        // A crx brand, then a uuid box holding CMT1 (IFD0 as TIFF) and CMT4 (the GPS TIFF).
        val cr3 = box("ftyp", latin("crx ") + ByteArray(8)) +
            box("uuid", box("CMT1", TiffBuilder.exifTIFF(ifd0, emptyList())) + box("CMT4", gps))
        val cases = listOf(
            demoJpeg(0) to ShotFormat.JPEG,
            TiffBuilder.raf(demoJpeg(0)) to ShotFormat.RAF,
            cr3 to ShotFormat.CR3,
            box("ftyp", latin("heic") + ByteArray(8)) to ShotFormat.HEIF,
            TiffBuilder.exifTIFF(ifd0, emptyList()) to ShotFormat.TIFF_RAW,
            bytes(0x4D, 0x4D, 0, 42, 0, 0, 0, 8, 0, 0) to ShotFormat.TIFF_RAW,
            latin("FUJIFILM-RAW") to ShotFormat.UNKNOWN,
            ByteArray(0) to ShotFormat.UNKNOWN,
        )
        for ((data, format) in cases) assertEquals(format, HeaderParser.parse(data).format)

        val m = HeaderParser.parse(cr3).meta
        assertEquals("Canon EOS R5", m.cameraName)
        // 33 + 52/60 + 12/3600 degrees, made negative by the S ref; 70 + 30/60 = 70.5, made
        // negative by W.
        assertEquals(-(33 + 52 / 60.0 + 12 / 3600.0), m.latitude!!, 1e-9)
        assertEquals(-70.5, m.longitude!!, 1e-9)
    }

    @Test fun makerNotesOfOtherMakersAndTiffRawPreview() {
        // A four-character version, 4 zero bytes, then the control name padded with zeros; the
        // parser shows STANDARD as Standard.
        val pc = latin("0310") + ByteArray(4) + latin("STANDARD") + ByteArray(12)
        // The note's header and 4 bytes come before a TIFF block of its own, which holds the entry
        // that carries pc.
        val nikonNote = latin("Nikon\u0000") + bytes(2, 0x11, 0, 0) + tiff(listOf(Entry.undefined(0x23, pc)))
        val nef = TiffBuilder.exifTIFF(
            listOf(Entry.ascii(0x10f, "NIKON CORPORATION"), Entry.ascii(0x110, "NIKON Z 6"),
                Entry.long(0x201, 6000), Entry.long(0x202, 3000)),
            listOf(Entry.undefined(0x927c, nikonNote)))
        val info = HeaderParser.parse(nef)
        assertEquals("NIKON Z 6", info.meta.cameraName)
        assertEquals("Picture Control: Standard", info.meta.look)
        // The IFD0 offset and length entries 6000 and 3000 become the preview range as given.
        assertEquals(ByteRange(6000, 3000), info.preview)
    }

    @Test fun mpfPreviewIsTheLargestOtherImage() {
        val jpeg = demoJpeg(0, listOf(mpf(900L to 0L, 3000L to 800L, 9000L to 4000L, 12000L to 0L)))
        val base = ByteView(jpeg).firstIndexOf("MPF\u0000")!! + 4
        // The 12000-byte entry has offset 0 and is not chosen, so the 9000-byte image wins; its
        // offset counts from just after MPF\0, hence base + 4000.
        assertEquals(ByteRange(base + 4000L, 9000), HeaderParser.parse(jpeg).preview)
        // Only the primary image: no preview.
        assertNull(HeaderParser.parse(demoJpeg(0, listOf(mpf(900L to 0L)))).preview)
    }

    @Test fun ratingFromXmpAndTiffTags() {
        fun rating(jpeg: ByteArray) = HeaderParser.parse(jpeg).meta.rating
        assertEquals(3, rating(demoJpeg(0, listOf(xmp("<rdf:Description xmp:Rating=\"3\"/>")))))
        // A rating of 7 is clamped to 5.
        assertEquals(5, rating(demoJpeg(0, listOf(xmp("<xmp:Rating>7</xmp:Rating>")))))
        assertNull(rating(demoJpeg(0, listOf(xmp("<xmp:Label>Red</xmp:Label>")))))
        // The Fujifilm maker note's own rating wins over XMP.
        assertEquals(4, rating(demoJpeg(3, listOf(xmp("xmp:Rating=\"2\"")))))
        fun tiffRating(e: Entry) = rating(TiffBuilder.jpeg(baseJpeg(8, 8), TiffBuilder.exifTIFF(listOf(e), emptyList())))
        // A TIFF rating tag of 9 is also clamped to 5.
        assertEquals(5, tiffRating(Entry.short(0x4746, 9)))
        val packet = "<x:xmpmeta><rdf:Description xmp:Rating=\"2\"/></x:xmpmeta>".toByteArray()
        // An XMP packet stored in a TIFF tag is read for the rating too.
        assertEquals(2, tiffRating(Entry(0x2BC, 1, packet.size, packet)))
    }

    @Test fun truncatedOrGarbageHeadersGiveNoCrash() {
        val jpeg = demoJpeg(3, listOf(xmp("xmp:Rating=\"2\""), mpf(900L to 0L, 3000L to 800L)))
        val wholes = listOf(jpeg, TiffBuilder.raf(jpeg), DemoRoll.exif(demoSpec(4), ZONE))
        // Every prefix length of each input is tried, from empty to one byte short.
        for (whole in wholes) for (n in whole.indices) {
            HeaderParser.parse(whole.copyOf(n))
            GpsInjector.inject(whole.copyOf(n), 1.0, 2.0)
        }
        // A JPEG cut inside its EXIF is still a JPEG.
        assertEquals(ShotFormat.JPEG, HeaderParser.parse(jpeg.copyOf(60)).format)
        // A fixed seed makes the random corruption the same on every run.
        val rng = SplitMix(42)
        for (whole in wholes) repeat(400) {
            val bad = whole.copyOf()
            // 1 to 8 random positions each get a random byte.
            repeat(1 + (rng.next() * 8).toInt()) { bad[(rng.next() * bad.size).toInt()] = (rng.next() * 256).toInt().toByte() }
            HeaderParser.parse(bad)
            GpsInjector.inject(bad, 1.0, 2.0)
        }
        repeat(200) {
            val junk = ByteArray(64 + (rng.next() * 512).toInt()) { (rng.next() * 256).toInt().toByte() }
            // The six leading signatures cycle with it % 6, each overwriting the start of the
            // random junk.
            val magic = listOf(bytes(0xFF, 0xD8), latin("FUJIFILMCCD-RAW"), bytes(0x49, 0x49, 0x2A, 0), bytes(0x4D, 0x4D, 0, 0x2A),
                bytes(0, 0, 0, 24) + latin("ftypheic"), bytes(0, 0, 0, 24) + latin("ftypcrx "))[it % 6]
            magic.copyInto(junk)
            HeaderParser.parse(junk)
        }
    }
}
