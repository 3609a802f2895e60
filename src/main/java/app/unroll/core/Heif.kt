/*
 * Walks ISO BMFF box headers to pull two facts out of a HEIF 'meta' box: where the first Exif
 * item's bytes lie and the primary image's width and height. children splits a byte range into
 * boxes, and the other functions reuse it to descend. parseMeta reads 'iinf' for Exif item IDs,
 * 'iloc' for their locations and 'pitm' for the primary item ID, then hands that ID to
 * primarySize, which follows 'iprp', 'ipco' and 'ipma' to an 'ispe'. Reads go through ByteView
 * getters that can return null, and a null read stops, skips or defaults the current step instead
 * of throwing.
 */
package app.unroll.core

/** Minimal HEIF (ISO BMFF) box reader: locates the embedded EXIF item and the
 *  primary image's dimensions inside the 'meta' box. */
object Heif {
    class Box(val type: String, val start: Int, val body: Int, val end: Int)
    class Meta(val exif: Pair<Long, Long>?, val size: Pair<Int, Int>?)
    class Location(val constructionMethod: Int, val offset: Long, val length: Long)

    /** Every complete box between [from] and [to]; stops at the first malformed header. */
    fun children(v: ByteView, from: Int, to: Int): List<Box> {
        val out = ArrayList<Box>(); var p = from
        while (p + 8 <= to) {
            var size: Long = v.u32(p, false) ?: break
            val type = v.ascii(p + 4, 4) ?: break
            var body = p + 8
            // A size of 1 means a 64-bit size follows the type, so the body starts 16 bytes in; a
            // size of 0 means the box runs to the end of the range.
            if (size == 1L) { size = ((v.u32(p + 8, false) ?: break) shl 32) or
                (v.u32(p + 12, false) ?: break); body = p + 16
            } else if (size == 0L) size = (to - p).toLong()
            if (size < 8) break
            // The end is clamped to Int.MAX_VALUE, and the loop stops when the end does not move
            // past the start, so a huge or wrapped size cannot loop forever.
            val end = if (p + size > Int.MAX_VALUE) Int.MAX_VALUE else (p + size).toInt()
            out += Box(type, p, body, end); if (end <= p) break; p = end
        }
        return out
    }

    /** The first top-level box of the given type, or null. */
    fun findTopLevel(v: ByteView, type: String): Box? =
        children(v, 0, v.count).firstOrNull { it.type == type }

    fun parseMeta(v: ByteView, meta: Box): Meta {
        // The 4 bytes skipped are the version and flags of 'meta', which sit before its child
        // boxes.
        val kids = children(v, meta.body + 4, minOf(meta.end, v.count))
        var exif: Pair<Long, Long>? = null
        val exifIDs = kids.firstOrNull { it.type == "iinf" }?.let { exifItemIDs(v, it) }.orEmpty()
        val idat = kids.firstOrNull { it.type == "idat" }
        val locations = kids.firstOrNull { it.type == "iloc" }?.let { iloc(v, it) }.orEmpty()
        for (id in exifIDs) {
            val loc = locations[id] ?: continue
            // Construction method 1 places the data in 'idat', so the offset is relative to that
            // box's body; method 0 gives a file offset. Any other method, or a missing 'idat',
            // yields null, and the loop tries the next Exif ID.
            exif = when (loc.constructionMethod) {
                1 -> idat?.let { it.body + loc.offset to loc.length }
                0 -> loc.offset to loc.length
                else -> null
            }
            if (exif != null) break
        }
        // 'pitm' → primary image → its dimensions from the already-parsed 'iprp' (no media-data read).
        val pitm = kids.firstOrNull { it.type == "pitm" }?.let {
            val ver = v.u8(it.body) ?: 0
            val i = it.body + 4
            if (ver == 0) v.u16(i, false)?.toLong() else v.u32(i, false)
        }
        val size = kids.firstOrNull { it.type == "iprp" }?.let { primarySize(v, it, pitm) }
        return Meta(exif, size)
    }

    private fun exifItemIDs(v: ByteView, iinf: Box): Set<Long> {
        val ver = v.u8(iinf.body) ?: return emptySet()
        // After the version and flags, the entry count takes 2 bytes in version 0 and 4 bytes
        // otherwise, and the 'infe' boxes start right after it.
        val p = iinf.body + 4 + if (ver == 0) 2 else 4
        val out = LinkedHashSet<Long>()
        for (infe in children(v, p, iinf.end)) {
            if (infe.type != "infe") continue
            val b = infe.body
            val itemVersion = v.u8(b) ?: continue
            if (itemVersion < 2) continue
            val id = if (itemVersion == 2) v.u16(b + 4, false)?.toLong() else v.u32(b + 4, false)
            // For a version 2 'infe', the ID sits at body+4, a 2-byte protection index follows,
            // and the item type starts at body+8; version 3 and later shift the type to body+10.
            val typeAt = b + 4 + (if (itemVersion == 2) 2 else 4) + 2
            if (id != null && v.ascii(typeAt, 4) == "Exif") out.add(id)
        }
        return out
    }

    fun iloc(v: ByteView, box: Box): Map<Long, Location> {
        val version = v.u8(box.body) ?: return emptyMap(); var p = box.body + 4
        val sizes = v.u8(p) ?: return emptyMap(); val sizes2 = v.u8(p + 1) ?: return emptyMap()
        // The first byte holds the offset size and the length size as nibbles; the second byte
        // holds the base-offset size and, only in versions 1 and 2, the index size.
        val off = sizes shr 4; val len = sizes and 15; val base = sizes2 shr 4
        val idx = when (version) { 1, 2 -> sizes2 and 15; else -> 0 }; p += 2
        val count = (if (version < 2) v.u16(p, false)?.toLong() else v.u32(p, false))
            ?: return emptyMap(); p += if (version < 2) 2 else 4
        val out = LinkedHashMap<Long, Location>()
        // At most 4096 items are read; a truncated read returns the items gathered so far.
        repeat(minOf(count, 4096).toInt()) {
            val id = (if (version < 2) v.u16(p, false)?.toLong() else v.u32(p, false))
                ?: return out; p += if (version < 2) 2 else 4
            var method = 0
            // Only the low 4 bits of this 16-bit field hold the construction method, and the 2
            // bytes skipped next are the data-reference index.
            if (version == 1 || version == 2) { method = (v.u16(p, false) ?: return out) and 15; p += 2 }
            p += 2; val base0 = readBase(v, p, base) ?: return out; p += base
            val extents = v.u16(p, false) ?: return out; p += 2
            var first: Location? = null
            repeat(extents) {
                p += idx
                val o = readBase(v, p, off) ?: return out; p += off
                val l = readBase(v, p, len) ?: return out; p += len
                // Only the first extent is kept, with the base offset added to it; later extents
                // are still read so that p lands on the next item.
                if (first == null) first = Location(method, base0 + o, l)
            }
            first?.let { out[id] = it }
        }
        return out
    }

    /**
     * Field sizes other than 0, 4 and 8 give null, which makes iloc stop and return what it has.
     */
    private fun readBase(v: ByteView, at: Int, n: Int): Long? = when (n) {
        0 -> 0L; 4 -> v.u32(at, false); 8 -> {
            val hi = v.u32(at, false) ?: return null
            val lo = v.u32(at + 4, false) ?: return null; (hi shl 32) or lo
        }; else -> null
    }

    // Find the primary ('pitm') image's dimensions in the already-parsed 'iprp': the primary item's
    // associated 'ispe' via 'ipma', else the largest valid 'ispe'.
    private fun primarySize(v: ByteView, iprp: Box, primary: Long?): Pair<Int, Int>? {
        val kids = children(v, iprp.body, iprp.end)
        val ipco = kids.firstOrNull { it.type == "ipco" } ?: return null
        val props = children(v, ipco.body, ipco.end)
        fun ispe(b: Box): Pair<Int, Int>? {
            if (b.type != "ispe") return null
            val i = b.body + 4
            val w = v.u32(i, false) ?: return null
            val h = v.u32(b.body + 8, false) ?: return null
            // Widths and heights outside 1..65535, such as 0, are rejected as invalid.
            return if (w in 1..65535 && h in 1..65535) w.toInt() to h.toInt() else null
        }
        kids.firstOrNull { it.type == "ipma" }?.let { ipma ->
            if (primary != null) {
                val ver = v.u8(ipma.body) ?: 0
                val flags = v.u8(ipma.body + 3) ?: 0
                var p = ipma.body + 4
                val entries = v.u32(p, false) ?: 0L; p += 4
                repeat(minOf(entries, 4096).toInt()) {
                    val id = (if (ver < 1) v.u16(p, false)?.toLong() else v.u32(p, false))
                        ?: return@let; p += if (ver < 1) 2 else 4
                    val assoc = v.u8(p) ?: return@let; p += 1
                    for (j in 0 until assoc) {
                        // When flag bit 0 is set, each association is 16 bits with a 15-bit
                        // property index; otherwise it is 8 bits with a 7-bit index, and the mask
                        // drops the top bit.
                        val ref = if (flags and 1 == 1) (v.u16(p, false) ?: break) and 0x7FFF
                            else (v.u8(p) ?: break) and 0x7F
                        p += if (flags and 1 == 1) 2 else 1
                        // Property indices are 1-based and 0 means none, so ref 3 selects
                        // props[2]. The inner return exits primarySize with the first 'ispe'
                        // linked to the primary item.
                        if (id == primary && ref >= 1) props.getOrNull(ref - 1)?.let { b -> ispe(b)?.let { return it } }
                    }
                }
            }
        }
        // The fallback picks the largest area: for 4032×3024 and 512×384 it returns 4032×3024, and
        // Long math keeps the product from overflowing.
        return props.mapNotNull { ispe(it) }.maxByOrNull { it.first.toLong() * it.second.toLong() }
    }

}
