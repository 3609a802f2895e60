/*
 * ShotFile names one file of a shot and where it lives, and reads it through whichever access path
 * its FileLocation selects: camera over MTP, local file, document URI or HTTP. read fetches a
 * clamped byte range, copyTo streams the whole file with progress, and readAll collects copyTo's
 * output into memory. Every I/O entry point switches to Dispatchers.IO itself, so callers need
 * not.
 */
package app.unroll.source

import app.unroll.UnrollApplication
import app.unroll.core.ShotFormat

import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShotFile(val name: String, val size: Long, val location: FileLocation) {
    /**
     * The format is decided from the filename alone, not from the file's bytes.
     */
    val format = ShotFormat.fromFilename(name)
    /** [UNKNOWN_SIZE] counts as 0. */
    val knownSize: Long get() = if (size == UNKNOWN_SIZE) 0 else size
    val isRemote get() = location is FileLocation.Mtp || location is FileLocation.Http

    /** Random-access read of at most [length] bytes at [offset], clamped to the file's size. */
    suspend fun read(offset: Long, length: Int): ByteArray = withContext(Dispatchers.IO) {
        // Clamps the request to the bytes left: size 100, offset 90, length 32 gives len 10; an
        // offset at or past the end gives an empty array.
        val len = minOf(length.toLong(), size - offset).toInt()
        if (len <= 0) return@withContext ByteArray(0)
        when (val l = location) {
            is FileLocation.Mtp -> l.camera.readPartial(l.handle, offset, len)
            is FileLocation.Local -> RandomAccessFile(l.file, "r").use { raf ->
                raf.seek(offset)
                val buf = ByteArray(len)
                val n = raf.read(buf)
                // A single read may return fewer bytes than asked, so the buffer is trimmed; end
                // of file (-1) yields an empty array through max.
                if (n == len) buf else buf.copyOf(max(0, n))
            }
            is FileLocation.Document -> {
                UnrollApplication.context.contentResolver.openFileDescriptor(l.uri, "r")
                    ?.use { pfd ->
                        FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                            var p = offset
                            val bb = ByteBuffer.allocate(len)
                            // Positional channel reads can be partial, so this loops until the
                            // buffer is full or a read returns 0 or -1; the result keeps only the
                            // bytes filled.
                            while (bb.hasRemaining()) {
                                val n = ch.read(bb, p)
                                if (n <= 0) break
                                p += n
                            }
                            bb.array().copyOf(bb.position())
                        }
                    } ?: throw IOException("Card file unavailable")
            }
            is FileLocation.Http -> {
                // HTTP byte ranges include both ends, so offset 100 with len 10 requests
                // bytes=100-109.
                val (code, data) = Http.get(l, "bytes=$offset-${offset + len - 1}")
                if (code == 200 && data.size > len) {
                    // Server ignored Range: cut the requested bytes out of the full body.
                    val start = offset.toInt()
                    data.copyOfRange(minOf(start, data.size), minOf(data.size, start + len))
                } else data
            }
        }
    }

    /** Stream the file to [out], with intra-file progress when the size is known. */
    suspend fun copyTo(out: OutputStream, progress: (Double) -> Unit): Unit = withContext(Dispatchers.IO) {
        when (val l = location) {
            is FileLocation.Mtp -> l.camera.copyObject(l.handle, size, out, progress)
            is FileLocation.Local -> l.file.inputStream().use { input ->
                pump(input, out, l.file.length(), progress)
            }
            is FileLocation.Document ->
                UnrollApplication.context.contentResolver.openInputStream(l.uri)
                    ?.use { input -> pump(input, out, size, progress) }
                    ?: throw IOException("Card file unavailable")
            is FileLocation.Http -> Http.stream(l, out, progress)
        }
    }

    /** Whole-file read. */
    suspend fun readAll(): ByteArray = withContext(Dispatchers.IO) {
        // Presizes the buffer to the known size when it fits in an Int; an unknown size (knownSize
        // 0) falls back to 1 MiB.
        ByteArrayOutputStream(if (knownSize in 1..Int.MAX_VALUE) knownSize.toInt() else (1 shl 20))
            .also { out -> copyTo(out) {} }.toByteArray()
    }

    companion object {
        /**
         * Sentinel for an unknown size; knownSize reports it as 0.
         */
        const val UNKNOWN_SIZE: Long = 68719476736L
    }
}
