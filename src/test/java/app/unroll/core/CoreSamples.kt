package app.unroll.core

import app.unroll.core.TiffBuilder.Entry
import java.time.Instant
import java.time.ZoneId

/** Fixed clock and zone for demo frames, so every run builds the same bytes. */
val NOW: Instant = Instant.parse("2024-06-01T05:00:00Z")
val ZONE: ZoneId = ZoneId.of("Asia/Ho_Chi_Minh")

fun demoSpec(i: Int) = DemoRoll.spec(i, NOW, ZONE)

/** A bare baseline JPEG (SOI, SOF0 w×h, EOI), as an encoder's output before the EXIF goes in. */
fun baseJpeg(w: Int, h: Int) = bytes(0xFF, 0xD8, 0xFF, 0xC0, 0, 17, 8, h shr 8, h and 255, w shr 8, w and 255,
    3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1, 0xFF, 0xD9)

/** Demo frame [i] as DemoRollWriter makes it, with [extra] segments after its EXIF. */
fun demoJpeg(i: Int, extra: List<ByteArray> = emptyList()): ByteArray {
    val s = demoSpec(i)
    return TiffBuilder.jpeg(baseJpeg(s.width, s.height), DemoRoll.exif(s, ZONE), extra)
}

fun segment(marker: Int, body: ByteArray): ByteArray =
    bytes(0xFF, marker, (body.size + 2) shr 8, (body.size + 2) and 255) + body

fun latin(s: String) = s.toByteArray(Charsets.ISO_8859_1)

/** A TIFF block II*42 holding one IFD of [entries]. */
fun tiff(entries: List<Entry>) = bytes(0x49, 0x49, 0x2A, 0) + TiffBuilder.le32(8) + TiffBuilder.ifd(entries, 8)

/** An MPF APP2 whose MP entries are (size, offset) pairs; entry 0 is the primary image. */
fun mpf(vararg images: Pair<Long, Long>): ByteArray {
    val mp = TiffBuilder.cat(images.map { (size, off) -> ByteArray(4) + TiffBuilder.le32(size) + TiffBuilder.le32(off) + ByteArray(4) })
    return segment(0xE2, latin("MPF\u0000") + tiff(listOf(Entry.undefined(0xB000, latin("0100")), Entry.undefined(0xB002, mp))))
}

fun xmp(body: String) = segment(0xE1, latin("http://ns.adobe.com/xap/1.0/\u0000") + body.toByteArray())

/** An ISO BMFF box. */
fun box(type: String, body: ByteArray) = TiffBuilder.be32(body.size + 8L) + latin(type) + body
