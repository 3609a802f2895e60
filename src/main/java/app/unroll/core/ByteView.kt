/*
 * Reads a byte array at absolute offsets without a cursor: unsigned integers in either byte order,
 * byte matches, printable ASCII text and forward pattern searches; out-of-range reads yield null
 * or false instead of throwing.
 */
package app.unroll.core

/** Bytes from their values 0–255. */
fun bytes(vararg v: Int): ByteArray = ByteArray(v.size) { v[it].toByte() }

// ---- byte-level readers (no cursor; absolute offsets) ----
class ByteView(val b: ByteArray) {

    val count: Int get() = b.size

    fun u8(o: Int): Int? =
        if (o < 0 || o >= b.size) null else b[o].toInt() and 0xFF

    fun u16(o: Int, little: Boolean): Int? {
        // Comparing against size − 2 avoids overflow of o + 2.
        if (o < 0 || o > b.size - 2) return null
        val b0 = b[o].toInt() and 0xFF
        val b1 = b[o + 1].toInt() and 0xFF
        // Little-endian bytes 0x34, 0x12 give 0x1234; big-endian gives 0x3412.
        return if (little) (b1 shl 8) or b0 else (b0 shl 8) or b1
    }

    /**
     * Returns Long so values at or above 0x80000000 stay positive.
     */
    fun u32(o: Int, little: Boolean): Long? {
        if (o < 0 || o > b.size - 4) return null
        val b0 = (b[o].toLong() and 0xFF)
        val b1 = (b[o + 1].toLong() and 0xFF)
        val b2 = (b[o + 2].toLong() and 0xFF)
        val b3 = (b[o + 3].toLong() and 0xFF)
        return if (little)
            b3 shl 24 or (b2 shl 16) or (b1 shl 8) or b0
        else b0 shl 24 or (b1 shl 16) or (b2 shl 8) or b3
    }

    fun matches(o: Int, s: String): Boolean = matches(o, s.toByteArray(Charsets.ISO_8859_1))

    fun matches(o: Int, bytes: ByteArray): Boolean {
        if (o < 0 || o > b.size - bytes.size) return false
        for (i in bytes.indices) if (b[o + i] != bytes[i]) return false
        return true
    }

    fun ascii(o: Int, n: Int): String? {
        if (o < 0 || n <= 0 || o > b.size - n) return null
        val sb = StringBuilder()
        for (i in 0 until n) {
            val c = b[o + i].toInt() and 0xFF
            // A zero byte ends the text; other bytes outside 32–126 are dropped, edge spaces
            // trimmed, and an empty result becomes null.
            if (c == 0) break
            if (c in 32..126) sb.append(c.toChar())
        }
        val r = sb.toString().trim(' ')
        return r.ifEmpty { null }
    }

    fun firstIndexOf(pattern: ByteArray, from: Int = 0, to: Int? = null): Int? {
        // end is the last start index where the pattern still fits: size 10, pattern 3 gives 7.
        val end = minOf(to ?: b.size, b.size) - pattern.size
        if (pattern.isEmpty() || from > end) return null
        val first = pattern[0]
        for (i in maxOf(0, from)..end) {
            if (b[i] == first && matches(i, pattern)) return i
        }
        return null
    }

    fun firstIndexOf(s: String, from: Int = 0, to: Int? = null): Int? =
        firstIndexOf(s.toByteArray(Charsets.ISO_8859_1), from, to)
}
