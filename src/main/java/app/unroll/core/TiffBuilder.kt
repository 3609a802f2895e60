package app.unroll.core

/**
 * Serializes a TIFF stream (II, 42): header -> IFD (sorted tags) -> out-of-line values -> next-IFD.
 * The IFD's size does not depend on the data (12*n + 2 + 4), so offsets can already be computed at
 * "size from entries" - we build the IFD twice: once to measure, once for real.
 */
object TiffBuilder {
    class Entry(
        val tag: Int, val type: Int, val count: Int, val payload: ByteArray,
    ) {
        companion object {
            /**
             * The count includes the terminating NUL, so "abc" gives count 4.
             */
            fun ascii(tag: Int, s: String) = Entry(tag, 2, (s.toByteArray(Charsets.UTF_8) + 0.toByte()).size,
                s.toByteArray(Charsets.UTF_8) + 0.toByte())
            fun byte(tag: Int, v: Int) = Entry(tag, 1, 1, byteArrayOf(v.toByte()))
            fun short(tag: Int, v: Int) = Entry(tag, 3, 1, le16(v))
            fun long(tag: Int, v: Long) = Entry(tag, 4, 1, le32(v))
            /**
             * Convenience overload so callers can pass Int values, such as offsets, without
             * converting them to Long.
             */
            fun long(tag: Int, v: Int) = long(tag, v.toLong())
            fun slong(tag: Int, vararg vs: Int) = Entry(tag, 9, vs.size, cat(vs.map { le32(it.toLong()) }))
            fun rational(tag: Int, vararg vs: Pair<Int, Int>) =
                Entry(tag, 5, vs.size, cat(vs.map { le32(it.first.toLong()) + le32(it.second.toLong()) }))
            fun srational(tag: Int, n: Int, d: Int) =
                Entry(tag, 10, 1, le32(n.toLong()) + le32(d.toLong()))
            fun undefined(tag: Int, bytes: ByteArray) = Entry(tag, 7, bytes.size, bytes)
        }
    }

    /** Serializes an IFD. [at] is the absolute start offset of the IFD, inside the TIFF block. */
    fun ifd(entries: List<Entry>, at: Int, next: Int = 0): ByteArray {
        val sorted = entries.sortedBy { it.tag }
        val headerSize = 2 + sorted.size * 12 + 4
        val head = java.io.ByteArrayOutputStream()
        val data = java.io.ByteArrayOutputStream()
        head.write(le16(sorted.size))
        for (e in sorted) {
            head.write(le16(e.tag)); head.write(le16(e.type)); head.write(le32(e.count.toLong()))
            // Values of at most 4 bytes go inline in the entry and are zero-padded to 4 bytes.
            // Larger values get an offset instead.
            if (e.payload.size <= 4) {
                head.write(e.payload); head.write(ByteArray(4 - e.payload.size))
            } else {
                // The offset is absolute: IFD start, then the fixed header, then earlier
                // out-of-line data. With 3 entries at 8, headerSize is 2+36+4=42, so the first
                // value lands at 50.
                head.write(le32((at + headerSize + data.size()).toLong()))
                data.write(e.payload)
                // headerSize is always even, so an even [at] keeps every out-of-line value on an
                // even offset.
                if (data.size() % 2 == 1) data.write(0) // word alignment
            }
        }
        head.write(le32(next.toLong()))
        return head.toByteArray() + data.toByteArray()
    }

    /** Size of a serialized IFD (the size does not depend on offsets/data). */
    fun size(entries: List<Entry>) = ifd(entries, 0).size

    /**
     * TIFF block II*42 with IFD0 (+ EXIF SubIFD, optionally + GPS IFD).
     * Offsets are computed from the sizes of already ready buffers. No dependency cycle: the size of IFD0
     * depends on the presence of the SubIFD/GPS entries, not on the offset values.
     */
    fun exifTIFF(ifd0: List<Entry>, exif: List<Entry>, gps: List<Entry> = emptyList()): ByteArray {
        val header = bytes(0x49, 0x49, 0x2a, 0x00) + le32(8L)
        var entries0 = ifd0 + Entry.long(0x8769, 0)           // pointer to the EXIF SubIFD (value later)
        if (gps.isNotEmpty()) entries0 = entries0 + Entry.long(0x8825, 0) // pointer to GPS
        // The pointers still hold 0 here. Replacing them with real offsets keeps each entry the
        // same size, so this measured size stays valid.
        val ifd0Size = size(entries0)
        val exifOff = 8 + ifd0Size
        // size(exif) includes the EXIF IFD's out-of-line data, so GPS starts right after all of
        // it.
        val gpsOff = exifOff + size(exif)
        entries0 = entries0.map {
            when (it.tag) {
                0x8769 -> Entry.long(0x8769, exifOff); 0x8825 -> Entry.long(0x8825, gpsOff); else -> it
            }
        }
        // The append order must match the offsets computed above: header (8 bytes), IFD0, EXIF,
        // then GPS.
        var out = header + ifd(entries0, 8) + ifd(exif, exifOff)
        if (gps.isNotEmpty()) out += ifd(gps, gpsOff)
        return out
    }

    /** FUJIFILM MakerNote: "FUJIFILM" + offset (12) of the IFD + entries (offsets relative to the start of the MakerNote). */
    fun fujiMakerNote(entries: List<Entry>): ByteArray =
        "FUJIFILM".toByteArray(Charsets.ISO_8859_1) + le32(12L) + ifd(entries, 12)

    /**
     * JPEG: leading APP0/APP1 segments are dropped and replaced by the "Exif\0\0"+TIFF APP1 segment,
     * followed by [extraSegments] and the rest of the stream unchanged.
     */
    fun jpeg(jpeg: ByteArray, withExif: ByteArray, extraSegments: List<ByteArray> = emptyList()): ByteArray {
        // Input without an SOI marker is returned unchanged, and no Exif is added.
        if (jpeg.size <= 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return jpeg
        // Skip the leading APP0/APP1 segments.
        var p = 2
        while (p + 4 <= jpeg.size && jpeg[p] == 0xFF.toByte() &&
            (jpeg[p + 1] == 0xE0.toByte() || jpeg[p + 1] == 0xE1.toByte())) {
            // The big-endian length counts its own 2 bytes but not the 2-byte marker, hence 2 +
            // len.
            val len = ((jpeg[p + 2].toInt() and 0xFF) shl 8) or (jpeg[p + 3].toInt() and 0xFF)
            p += 2 + len
        }
        val app1Payload = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1) + withExif
        // The segment length counts its own two length bytes.
        val segLen = 2 + app1Payload.size
        val out = java.io.ByteArrayOutputStream()
        out.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte(),
            (segLen shr 8).toByte(), (segLen and 0xFF).toByte()))
        out.write(app1Payload)
        for (s in extraSegments) out.write(s)
        out.write(jpeg, p, jpeg.size - p) // rest from the first other segment to the end, unchanged
        return out.toByteArray()
    }

    /** A minimal RAF (FUJIFILMCCD-RAW header) followed by [embedding]. */
    fun raf(embedding: ByteArray): ByteArray {
        // Fixed 0xA0-byte header. The embedding follows directly, so its offset is 0xA0.
        val h = ByteArray(0xA0)
        "FUJIFILMCCD-RAW 0201FF383501".toByteArray(Charsets.ISO_8859_1).copyInto(h, 0)
        // RAF header fields are big-endian, unlike the little-endian TIFF written above.
        be32(0xA0L).copyInto(h, 0x54)            // embedding offset
        be32(embedding.size.toLong()).copyInto(h, 0x58) // embedding length
        return h + embedding
    }

    /**
     * Only the low 16 bits are kept.
     */
    fun le16(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte())
    fun le32(v: Long): ByteArray = ByteArray(4) { (v shr (8 * it) and 0xFF).toByte() }
    fun be32(v: Long): ByteArray = ByteArray(4) { (v shr (8 * (3 - it)) and 0xFF).toByte() }
    fun cat(parts: List<ByteArray>): ByteArray {
        val o = java.io.ByteArrayOutputStream(); for (a in parts) o.write(a); return o.toByteArray()
    }
}
