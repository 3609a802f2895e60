/*
 * Reads TIFF directories from a ByteView whose header starts at base. at() picks the byte order
 * from the II or MM mark, entries() turns one IFD into TiffEntry records with absolute value
 * positions, and nextIFD() follows the chain. The decoders then read values through those
 * positions.
 */
package app.unroll.core

/** Reader of the IFD structure over the [v] buffer at offset [base]. Out-of-range reads give null or empty results. */
class TiffStructure(val v: ByteView, val base: Int, val little: Boolean) {
    val magic: Int? get() = v.u16(base + 2, little)
    val firstIFDOffset: Long? get() = v.u32(base + 4, little)

    /**
     * IFD offsets are relative to base; a zero or negative offset, or one not below the buffer
     * count, gives an empty list.
     */
    fun entries(ifdAt: Long): List<TiffEntry> {
        if (ifdAt <= 0 || ifdAt >= v.count) return emptyList()
        val p = base + pos(ifdAt)
        val n = v.u16(p, little) ?: return emptyList()
        // Zero entries, or 1024 or more, are treated as no directory.
        if (n <= 0 || n >= 1024) return emptyList()
        val out = ArrayList<TiffEntry>(n)
        for (i in 0 until n) {
            val e = p + 2 + i * 12
            val tag = v.u16(e, little) ?: break
            val type = v.u16(e + 2, little) ?: break
            val cnt = v.u32(e + 4, little) ?: break
            // Entries with counts of 64Mi and above, or of unknown types, are skipped, so the list
            // can be shorter than n.
            if (cnt >= 64 * 1024 * 1024) continue
            val size = typeSize(type) * cnt
            if (size <= 0) continue
            // Values up to four bytes sit inline at entry+8, e.g. a SHORT with count 2; a SHORT
            // with count 3 (six bytes) follows a base-relative offset instead.
            val vp = if (size <= 4) e + 8
                     else v.u32(e + 8, little)?.let { pos(base + it) } ?: continue
            out.add(TiffEntry(tag, type, cnt.toInt(), vp))
        }
        return out
    }

    fun nextIFD(after: Long): Long? {
        if (after <= 0 || after >= v.count) return null
        val p = base + pos(after)
        val n = v.u16(p, little) ?: return null
        // The next-IFD link follows the n 12-byte entries; zero ends the chain.
        val next = v.u32(p + 2 + n * 12, little) ?: return null
        return if (next > 0) next else null
    }

    fun int(e: TiffEntry?, index: Int = 0): Long? {
        // Returns null for an index at or past count and for non-integer types; SBYTE, SSHORT and
        // SLONG are sign-extended.
        if (e == null || index >= e.count) return null
        val p = e.valuePos + index * typeSize(e.type)
        return when (e.type) {
            1, 7 -> v.u8(p)?.toLong()
            3 -> v.u16(p, little)?.toLong()
            6 -> v.u8(p)?.toByte()?.toLong()
            8 -> v.u16(p, little)?.toShort()?.toLong()
            4, 13 -> v.u32(p, little)
            9 -> v.u32(p, little)?.toInt()?.toLong()
            else -> null
        }
    }

    /** All integers of the entry (at most 4096). */
    fun ints(e: TiffEntry?): List<Long> =
        if (e == null) emptyList() else (0 until minOf(e.count, 4096)).mapNotNull { int(e, it) }

    /** Value [index] of a RATIONAL/SRATIONAL (numerator/denominator). */
    fun rational(e: TiffEntry?, index: Int = 0): Double? {
        if (e == null || (e.type != 5 && e.type != 10) || index >= e.count) return null
        val p = e.valuePos + index * 8
        val n = v.u32(p, little) ?: return null
        val d = v.u32(p + 4, little) ?: return null
        if (d == 0L) return null
        // SRATIONAL reinterprets both halves as signed, so 0xFFFFFFFF over 2 gives -0.5; a zero
        // denominator yields null.
        return if (e.type == 10) n.toInt().toDouble() / d.toInt() else n.toDouble() / d
    }

    fun string(e: TiffEntry?): String? = e?.let { v.ascii(it.valuePos, it.count) }

    companion object {
        fun at(v: ByteView, base: Int): TiffStructure? {
            val a = v.u8(base) ?: return null
            val b = v.u8(base + 1) ?: return null
            // Both byte-order bytes must match.
            if (a != b) return null
            return when (a) {
                0x49 -> TiffStructure(v, base, true)   // "II" little-endian
                0x4D -> TiffStructure(v, base, false)  // "MM" big-endian
                else -> null
            }
        }

        fun typeSize(t: Int): Int = when (t) {
            1, 2, 6, 7 -> 1  // BYTE, ASCII, SBYTE, UNDEFINED
            3, 8 -> 2        // SHORT, SSHORT
            4, 9, 11, 13 -> 4 // LONG, SLONG, FLOAT, IFD
            5, 10, 12 -> 8    // RATIONAL, SRATIONAL, DOUBLE
            else -> 0
        }
    }
}
