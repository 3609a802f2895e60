/*
 * Checks ClockSync's QR round trip and offset wording. pixels turns a ZXing BitMatrix into ARGB
 * ints for readTimestamp, and offsetSeconds and describe turn a camera time and a true time into a
 * signed offset and a short phrase.
 */
package app.unroll.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClockSyncTest {
    /**
     * Index it maps row-major to column it % width and row it / width; set modules become opaque
     * black and the rest -1, opaque white.
     */
    private fun pixels(m: BitMatrix) = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) 0xFF000000.toInt() else -1 }

    private fun read(m: BitMatrix) = ClockSync.readTimestamp(pixels(m), m.width, m.height)

    @Test fun qrReadsBackToTheSameSecondAndGivesTheCameraOffset() {
        val truth = NOW.epochSecond
        assertEquals(truth, read(ClockSync.matrix(truth, 240)))
        // The camera's clock said 3m 12s later than the QR showed.
        val off = ClockSync.offsetSeconds((truth + 192) * 1000, truth * 1000)
        assertEquals(192.0, off, 0.0)
        assertEquals("3m 12s fast", ClockSync.describe(off))
        assertEquals("42s slow", ClockSync.describe(ClockSync.offsetSeconds(0, 42_000)))
    }

    @Test fun describeRoundsHalvesAwayAndCallsUnderTwoSecondsInSync() {
        assertEquals("in sync", ClockSync.describe(1.49))
        assertEquals("in sync", ClockSync.describe(-1.49))
        // -1.5 rounds away from zero to -2 and so leaves the in-sync band; 59.5 rounds to 60 and
        // carries into minutes.
        assertEquals("2s slow", ClockSync.describe(-1.5))
        assertEquals("1m 0s fast", ClockSync.describe(59.5))
    }

    @Test fun otherCodesAndNoCodeReadAsNull() {
        fun qr(text: String) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        assertNull(read(qr("https://example.com/")))
        assertNull(read(qr(ClockSync.PREFIX + "soon")))
        assertNull(ClockSync.readTimestamp(IntArray(100 * 100) { -1 }, 100, 100))
    }
}
