package app.unroll.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlin.math.abs

/** QR clock sync. payload "UNROLL-CLOCK:<epoch-secs>".
 *  offset = EXIF − truth: + ⇒ camera reads FAST, − ⇒ SLOW. */
object ClockSync {
    /**
     * Decoded text without this prefix yields null, so other QR codes are ignored.
     */
    const val PREFIX = "UNROLL-CLOCK:"

    fun payload(epochSeconds: Long): String = PREFIX + epochSeconds

    /** Encoded QR, ERROR_CORRECTION M, 1-quiet-zone, `size`×`size` pixels. */
    fun matrix(epochSeconds: Long, size: Int): BitMatrix =
        QRCodeWriter().encode(
            payload(epochSeconds), BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 1)
        )

    /** Decode visible QR from an ARGB pixel array → epoch seconds; any failure → null (no crash). */
    fun readTimestamp(argb: IntArray, width: Int, height: Int): Long? {
        // argb must hold width×height pixels in row order.
        val source = RGBLuminanceSource(width, height, argb)
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (_: Exception) { return null }
        if (!text.startsWith(PREFIX)) return null
        // Non-numeric or out-of-range seconds also give null.
        return text.removePrefix(PREFIX).toLongOrNull()
    }

    /** offset = EXIF − truth (in seconds). */
    fun offsetSeconds(exifEpochMillis: Long, truthEpochMillis: Long): Double =
        (exifEpochMillis - truthEpochMillis) / 1000.0

    /** "in sync" / "42s fast" / "3m 12s slow"; under 2 s → in sync. */
    fun describe(off: Double): String {
        // The magnitude is rounded, and the sign is taken from off afterwards.
        val s = roundHalfAway(abs(off)).toInt()
        if (s < 2) return "in sync"
        // 192 s gives "3m 12s".
        val txt = if (s >= 60) "${s / 60}m ${s % 60}s" else "${s}s"
        return if (off > 0) "$txt fast" else "$txt slow"
    }
}
