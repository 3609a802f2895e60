/*
 * Sniffs the leading bytes of a camera file to choose a container format, then fills a HeaderInfo
 * with shot metadata and the position and length of an embedded preview image. parse hands off to
 * one reader per format, and the JPEG, RAF, HEIF, CR3 and TIFF raw readers all feed the shared
 * EXIF readers. Most EXIF fields are written only while still null, so the first source that
 * supplies a value keeps it. Ratings are the exception: a positive value from tag 0x4746 or from a
 * Fujifilm or Sony maker note overwrites an earlier one.
 */
package app.unroll.core

/** Parses the small range of metadata contained in a camera header. */
object HeaderParser {
    const val HEADER_LENGTH: Int = 196_608            // 192 KiB

    private val SOI = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    /**
     * A 16-byte identifier that parseCR3 searches for; the enclosing box's 4-byte size sits 8
     * bytes before its first byte, and the payload begins 16 bytes after it.
     */
    private val CR3_XMP_UUID = bytes(0xBE, 0x7A, 0xCF, 0xCB, 0x97, 0xA9, 0x42, 0xE8,
        0x9C, 0x71, 0x99, 0x94, 0x91, 0xE3, 0xAF, 0xAC)

    /** Detects the format from [data] and parses metadata + preview. */
    fun parse(data: ByteArray): HeaderInfo {
        val v = ByteView(data)
        val info = HeaderInfo()
        // Checks run in order: JPEG SOI, then the RAF magic, then an ISO box type at offset 4. Any
        // other data is tried as TIFF, and if that fails the format keeps HeaderInfo's default. An
        // unreadable or non-"crx" brand is treated as HEIF.
        when {
            v.matches(0, SOI) -> { info.format = ShotFormat.JPEG; parseJPEG(v, 0, info, previewFromMPF = true) }
            v.matches(0, "FUJIFILMCCD-RAW") -> { info.format = ShotFormat.RAF; parseRAF(v, info) }
            v.matches(4, "ftyp") -> {
                val brand = v.ascii(8, 4).orEmpty()
                if (brand.startsWith("crx")) { info.format = ShotFormat.CR3; parseCR3(v, info) }
                else { info.format = ShotFormat.HEIF; parseHEIF(v, info) }
            }
            else -> TiffStructure.at(v, 0)?.let { info.format = ShotFormat.TIFF_RAW; parseTIFFRaw(it, info) }
        }
        return info
    }

    // --- JPEG ---

    fun parseJPEG(v: ByteView, start: Int, info: HeaderInfo, previewFromMPF: Boolean) {
        // Walks marker segments from just past the SOI; each pass needs 4 bytes for the marker
        // plus its length.
        var p = start + 2
        var exifBase: Int? = null
        var mpfBase: Int? = null
        while (p + 4 <= v.count) {
            if ((v.u8(p) ?: break) != 0xFF) break
            val marker = v.u8(p + 1) ?: break
            // A 0xFF fill byte before a marker is skipped one byte at a time.
            if (marker == 0xFF) { p += 1; continue }
            // These markers stand alone with no length field, so only the 2 marker bytes are
            // skipped.
            if (marker == 0xD8 || marker in 0xD0..0xD7 || marker == 0x01) { p += 2; continue }
            // Scan data that follows SOS has no length framing, and metadata segments come before
            // it, so the walk stops there.
            if (marker == 0xD9 || marker == 0xDA) break  // EOI or SOS
            // The big-endian length counts itself but not the marker. For example, len 0x0010 at p
            // = 2 moves p to 20.
            val len = v.u16(p + 2, false) ?: break
            if (len < 2) break
            val body = p + 4
            when {
                // Only the first Exif segment is used; its TIFF header starts right after the
                // 6-byte identifier.
                marker == 0xE1 && v.matches(body, "Exif\u0000\u0000") -> if (exifBase == null) exifBase = body + 6
                marker == 0xE1 && v.matches(body, "http://ns.adobe.com/xap/1.0/\u0000") ->
                    if (info.meta.rating == null) info.meta.rating = xmpRating(v, body, len - 2)
                // MPF offsets are relative to the TIFF header that follows "MPF\0". A later MPF
                // segment replaces an earlier one.
                marker == 0xE2 && v.matches(body, "MPF\u0000") -> mpfBase = body + 4
                (marker == 0xC0 || marker == 0xC1 || marker == 0xC2) && info.meta.height == null -> {
                    // The body starts with a 1-byte sample precision, followed by big-endian
                    // height and width. Only the first frame header is read.
                    info.meta.height = v.u16(body + 1, false)
                    info.meta.width = v.u16(body + 3, false)
                }
            }
            p += 2 + len
        }
        // EXIF and MPF are parsed only after the loop, once every segment has been seen.
        exifBase?.let { TiffStructure.at(v, it)?.let { t -> parseExifTIFF(t, info) } }
        if (previewFromMPF) mpfBase?.let { TiffStructure.at(v, it)?.let { t -> mpfLargestPreview(t)?.let { r -> info.preview = r } } }
    }

    /**
     * Reads the 16-byte records stored under tag 0xB002. Each record holds a size at +4 and an
     * offset at +8, relative to the MPF TIFF base, and the largest record becomes the preview.
     */
    fun mpfLargestPreview(t: TiffStructure): ByteRange? {
        val ifd = t.firstIFDOffset ?: return null
        val mp = tag(t.entries(ifd), 0xB002) ?: return null
        // For example, a count of 48 gives n = 3, so records 1 and 2 are examined and the first
        // record is always skipped.
        val n = mp.count / 16
        var best: ByteRange? = null
        for (i in 1 until maxOf(n, 1)) {
            val p = mp.valuePos + i * 16
            val size = t.v.u32(p + 4, t.little) ?: continue
            val off = t.v.u32(p + 8, t.little) ?: continue
            if (off > 0 && size > 0) {
                val r = ByteRange(t.base + off, size)
                // The comparison is strictly greater, so among equal sizes the earlier record
                // wins.
                if (r.length > (best?.length ?: 0L)) best = r
            }
        }
        return best
    }

    /**
     * Decodes the range as UTF-8 and tries the attribute form, then the element form. The first
     * form with a parsable number decides, and the value is clamped to 0..5, so "7" yields 5 and
     * "-1" yields 0.
     */
    fun xmpRating(v: ByteView, from: Int, length: Int): Int? {
        // The end is capped at the data size, and a negative length counts as zero, which makes
        // the result null.
        val end = minOf(v.count, from + maxOf(0, length))
        if (end <= from || from < 0) return null
        val s = String(v.b, from, end - from, Charsets.UTF_8)
        for (pattern in listOf("xmp:Rating=\"", "<xmp:Rating>")) {
            val i = s.indexOf(pattern)
            if (i >= 0) s.substring(i + pattern.length).takeWhile { it == '-' || it.isDigit() }.toIntOrNull()?.let { return it.coerceIn(0, 5) }
        }
        return null
    }

    // --- EXIF TIFF structures ---

    fun parseExifTIFF(t: TiffStructure, info: HeaderInfo) {
        val ifd0 = t.firstIFDOffset ?: return
        val ifd0Entries = t.entries(ifd0)
        val m = info.meta
        m.make = m.make ?: t.string(tag(ifd0Entries, 0x010F))
        m.model = m.model ?: t.string(tag(ifd0Entries, 0x0110))
        if (m.orientation == null) m.orientation = t.int(tag(ifd0Entries, 0x0112))?.toInt()
        // A positive value here overwrites any rating set earlier and is capped at 5.
        t.int(tag(ifd0Entries, 0x4746))?.let { if (it > 0) m.rating = minOf(5L, it).toInt() }
        if (m.rating == null) {
            // The tag's bytes are scanned as XMP text. A rating of 0 is ignored, so an unrated
            // shot keeps null.
            tag(ifd0Entries, 0x02BC)?.let { e -> xmpRating(t.v, e.valuePos, e.count)?.takeIf { it > 0 }?.let { m.rating = it } }
        }

        // The maker note receives the make from IFD0, which may be empty. Only an Olympus or OM
        // System note yields a preview.
        t.int(tag(ifd0Entries, 0x8769))?.let { sub ->
            val exif = t.entries(sub)
            parseExifIFD(t, exif, m)
            tag(exif, 0x927C)?.let { mn ->
                parseMakerNote(t, mn.valuePos, mn.count, m.make.orEmpty(), m)
                    ?.let { info.makerNotePreview = it }
            }
        }
        t.int(tag(ifd0Entries, 0x8825))?.let { gps -> parseGPS(t, gps, m) }
    }

    /**
     * Does nothing once a latitude exists. A 0,0 position counts as no fix. For example, 48/1,
     * 51/1, 30/1 gives 48 + 51/60 + 30/3600 = 48.8583, which is negated when the reference is "S".
     */
    fun parseGPS(t: TiffStructure, ifdAt: Long, m: ShotMeta) {
        if (m.latitude != null) {
            return
        }

        val g = t.entries(ifdAt)
        val lat = dms(t, tag(g, 2)) ?: return
        val lon = dms(t, tag(g, 4)) ?: return
        if (lat == 0.0 && lon == 0.0) {
            return
        }

        m.latitude = if (t.string(tag(g, 1)) == "S") -lat else lat
        m.longitude = if (t.string(tag(g, 3)) == "W") -lon else lon
    }

    /**
     * Each field is set only while null; parseCR3 also calls this directly on a bare EXIF IFD.
     */
    fun parseExifIFD(t: TiffStructure, ex: List<TiffEntry>, m: ShotMeta) {
        m.exposureTime = m.exposureTime ?: t.rational(tag(ex, 0x829A))
        m.fNumber = m.fNumber ?: t.rational(tag(ex, 0x829D))
        if (m.iso == null) m.iso = t.int(tag(ex, 0x8827))?.toInt()
        m.dateTimeOriginal = m.dateTimeOriginal ?: t.string(tag(ex, 0x9003))
        m.offsetTime = m.offsetTime ?: t.string(tag(ex, 0x9011))
        m.exposureBias = m.exposureBias ?: t.rational(tag(ex, 0x9204))
        m.focalLength = m.focalLength ?: t.rational(tag(ex, 0x920A))
        if (m.focalLength35 == null) m.focalLength35 = t.int(tag(ex, 0xA405))?.toInt()
        m.lens = m.lens ?: t.string(tag(ex, 0xA434))
        if (m.width == null) m.width = t.int(tag(ex, 0xA002))?.toInt()
        if (m.height == null) m.height = t.int(tag(ex, 0xA003))?.toInt()
    }

    /**
     * Degrees are required; missing minutes or seconds count as zero.
     */
    private fun dms(t: TiffStructure, e: TiffEntry?): Double? {
        val d = t.rational(e, 0) ?: return null
        return d + (t.rational(e, 1) ?: 0.0) / 60.0 + (t.rational(e, 2) ?: 0.0) / 3600.0
    }

    // --- MakerNotes ---

    fun parseMakerNote(exif: TiffStructure, p: Int, length: Int, make: String, m: ShotMeta): ByteRange? {
        // Chooses a reader by the note's leading bytes and the lowercased make. A Fujifilm note is
        // also accepted when the make is empty.
        val v = exif.v
        val mk = make.lowercase()
        when {
            v.matches(p, "FUJIFILM") && (mk.isEmpty() || mk.startsWith("fujifilm")) -> {
                val res = FujiMakerNote.parse(v, p)
                res.recipe?.let { m.recipe = it }
                res.rating?.takeIf { it > 0 }?.let { m.rating = minOf(5, it) }
            }
            mk.startsWith("nikon") && v.matches(p, "Nikon\u0000") -> {
                // The Nikon TIFF header sits 10 bytes into the note, and the note's offsets are
                // relative to it.
                val t = TiffStructure.at(v, p + 10) ?: return null
                val first = t.firstIFDOffset ?: return null
                val pc = tag(t.entries(first), 0x0023) ?: return null
                val version = v.ascii(pc.valuePos, 4).orEmpty()
                // Version strings starting with "03" put the 20-character name 8 bytes in; all
                // others put it 4 bytes in.
                val nameAt = pc.valuePos + if (version.startsWith("03")) 8 else 4
                v.ascii(nameAt, 20)?.let { m.look = "Picture Control: " + capitalizeWords(it) }
            }
            mk.startsWith("sony") -> {
                val ifdAt = if (v.matches(p, "SONY ")) p + 12 else p
                // The Sony IFD reuses the outer EXIF structure. Subtracting the base turns the
                // absolute position into an offset within that structure.
                val e = exif.entries((ifdAt - exif.base).toLong())
                exif.int(tag(e, 0x2002))?.let { if (it in 1..5) m.rating = it.toInt() }
                exif.string(tag(e, 0xB020))?.let { m.look = "Creative Style: $it" }
            }
            v.matches(p, "OLYMPUS\u0000") || v.matches(p, "OM SYSTEM") ->
                return olympusPreview(v, p)
        }
        return null
    }

    /**
     * The byte-order mark sits 8 or 12 bytes in and must be "II" or "MM". Offsets are relative to
     * the note start p, and the first IFD lies at 12 or 16.
     */
    fun olympusPreview(v: ByteView, p: Int): ByteRange? {
        var base = p + 8
        val isOM = v.matches(p, "OM SYSTEM")
        if (isOM) { base = p + 12 }
        val a = v.u8(base) ?: return null
        val b = v.u8(base + 1) ?: return null
        if (a != b || a != 0x49 && a != 0x4D) return null
        val t = TiffStructure(v, p, a == 0x49)
        val cs = tag(t.entries(if (isOM) 16L else 12L), 0x2020) ?: return null
        // An entry of type 7 holds the sub-IFD inline; take its position relative to the MakerNote.
        val sub = if (cs.type != 7) t.int(cs) ?: return null else (cs.valuePos - p).toLong()
        val c = t.entries(sub)
        val start = t.int(tag(c, 0x0101)) ?: return null
        val len = t.int(tag(c, 0x0102)) ?: return null
        // Only previews larger than 1024 bytes are returned.
        return if (start > 0 && len > 1024) ByteRange((p + start), len) else null
    }

    // --- RAF ---

    fun parseRAF(v: ByteView, info: HeaderInfo) {
        // The RAF header stores the embedded JPEG's offset and length as big-endian values at 84
        // and 88. A zero offset means no preview.
        val jOff = v.u32(84, false) ?: return
        val jLen = v.u32(88, false) ?: return
        if (jOff <= 0) return
        info.preview = ByteRange(jOff, jLen)
        // The preview range is kept even when no SOI is found at the offset; metadata is read only
        // when one is.
        if (v.matches(pos(jOff), SOI)) {
            parseJPEG(v, pos(jOff), info, previewFromMPF = false)
            info.meta.width = null; info.meta.height = null   // drop the embedded JPEG's dimensions
        }
    }

    // --- HEIF ---

    fun parseHEIF(v: ByteView, info: HeaderInfo) {
        val meta = Heif.findTopLevel(v, "meta") ?: return
        val box = Heif.parseMeta(v, meta)
        box.exif?.let { (off, len) ->
            val p = pos(off)
            // An Exif item starts with a big-endian count of bytes to skip after those 4 bytes.
            // For example, 6 at p gives a TIFF header at p + 10. If that fails, the identifier is
            // searched for in the item's first 32 bytes, and -1 marks that neither was found.
            var tiffAt = v.u32(p, false)?.let { p + 4 + pos(it) } ?: -1
            if (TiffStructure.at(v, tiffAt) == null) {
                tiffAt = v.firstIndexOf("Exif\u0000\u0000", p, minOf(v.count, p + 32))?.let { it + 6 } ?: -1
            }
            if (len > 8) TiffStructure.at(v, tiffAt)?.let { parseExifTIFF(it, info) }
        }
        // The size from the meta box overwrites any EXIF dimensions.
        box.size?.let { info.meta.width = it.first; info.meta.height = it.second }
    }

    // --- Generic TIFF raw: walk the IFD chain ---

    fun parseTIFFRaw(t: TiffStructure, info: HeaderInfo) {
        parseExifTIFF(t, info)
        // Collect preview candidates; the largest wins, the first one on ties.
        val slots = mutableListOf<ByteRange>()
        info.makerNotePreview?.let { slots += it }
        val ifd0 = t.firstIFDOffset
        // Tag 0x002E is read as inline JPEG bytes only when the header magic is 0x55 and the entry
        // exceeds 1024 bytes.
        if (ifd0 != null && t.magic == 0x55) {
            tag(t.entries(ifd0), 0x002E)?.takeIf { it.count > 1024 }?.let { jpg ->
                slots += ByteRange(jpg.valuePos.toLong(), jpg.count.toLong())
                if (t.v.matches(jpg.valuePos, SOI)) {
                    // Keep the raw's dimensions; the embedded JPEG's would
                    // overwrite them.
                    val (w, h) = info.meta.width to info.meta.height
                    parseJPEG(t.v, jpg.valuePos, info, previewFromMPF = false)
                    info.meta.width = w; info.meta.height = h
                }
            }
        }

        val visited = HashSet<Long>()
        val queue = ArrayList<Long>()
        var off: Long? = t.firstIFDOffset
        // Up to 8 IFDs of the chain are queued and then popped last-first, with SubIFDs pushed
        // onto the same stack. The visited set stops cycles, and at most 31 IFDs are examined.
        while (off != null && queue.size < 8) { queue += off; off = t.nextIFD(off) }
        while (queue.isNotEmpty()) {
            val ifd = queue.removeAt(queue.size - 1)
            if (!visited.add(ifd) || visited.size >= 32) continue
            val e = t.entries(ifd)
            t.ints(tag(e, 0x014A)).forEach { queue += it }      // SubIFDs
            val jo = t.int(tag(e, 0x0201))
            val jl = t.int(tag(e, 0x0202))
            // The offset is relative to the TIFF base, like the strip offsets below.
            if (jo != null && jl != null && jl > 1024) slots += ByteRange(t.base + jo, jl)
            // Missing tags default to compression 1, photometric 0 and 8 bits per sample.
            val compression = t.int(tag(e, 0x0103)) ?: 1L
            val photometric = t.int(tag(e, 0x0106)) ?: 0L
            val bps = t.int(tag(e, 0x0102)) ?: 8L
            val isJPEGStrip = compression == 6L ||
                (compression == 7L && bps == 8L && (photometric == 2L || photometric == 6L))
            val offs = t.ints(tag(e, 0x0111))
            val lens = t.ints(tag(e, 0x0117))
            // A strip with compression 6 only counts when it sits in IFD0.
            val stripOK = !(compression == 6L && (ifd0 == null || ifd != ifd0))
            // Only a single-strip image counts, since a single range cannot describe several
            // strips.
            if (isJPEGStrip && stripOK && offs.size == 1 && lens.size == 1 && lens[0] > 1024)
                slots += ByteRange(t.base + offs[0], lens[0])
        }
        // maxByOrNull keeps the first maximum, so on ties the maker-note preview wins, followed by
        // the candidates in the order they were found. The result is null when there are no
        // candidates.
        info.preview = slots.maxByOrNull { it.length }
    }

    // --- CR3 ---

    fun parseCR3(v: ByteView, info: HeaderInfo) {
        // TIFF headers start 4 bytes after each found marker.
        v.firstIndexOf("CMT1")?.let { i ->
            TiffStructure.at(v, i + 4)?.let { parseExifTIFF(it, info) }
        }
        // Only the first match in the whole buffer is used. This block is read as a bare EXIF IFD
        // rather than as IFD0 with pointers.
        v.firstIndexOf("CMT2")?.let { i ->
            TiffStructure.at(v, i + 4)?.let { t ->
                t.firstIFDOffset?.let { parseExifIFD(t, t.entries(it), info.meta) }
            }
        }
        // This block's first IFD is read directly as the GPS IFD.
        v.firstIndexOf("CMT4")?.let { i ->
            TiffStructure.at(v, i + 4)?.let { gps -> gps.firstIFDOffset?.let { parseGPS(gps, it, info.meta) } }
        }
        // XMP UUID box: find the pattern then read the enclosing box size from its START.
        if (info.meta.rating == null) {
            v.firstIndexOf(CR3_XMP_UUID)?.let { u ->
                val boxSize = v.u32(u - 8, false) ?: return@let
                // A box header has a 4-byte size, a 4-byte type and 16 identifier bytes. For
                // example, a size of 1000 leaves 976 payload bytes starting at u + 16.
                if (boxSize > 24) {
                    xmpRating(v, u + 16, (boxSize - 24).toInt())?.takeIf { it > 0 }?.let { info.meta.rating = it }
                }
            }
        }
        // JPEG preview: a SOI shortly after the marker, its size in the 4 bytes before it.
        v.firstIndexOf("PRVW")?.let { i ->
            v.firstIndexOf(bytes(0xFF, 0xD8, 0xFF), i, i + 64)?.let { soi ->
                val len = v.u32(soi - 4, false)
                // The SOI is searched for only within 64 bytes of the marker, and previews of 1024
                // bytes or less are ignored.
                if (len != null && len > 1024) info.preview = ByteRange(soi.toLong(), len)
            }
        }
    }

}
