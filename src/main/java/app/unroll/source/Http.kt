/*
 * Opens camera HTTP connections, optionally bound to a specific Network, and either buffers a
 * whole or ranged response or streams it through pump with progress.
 */
package app.unroll.source

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Shared HTTP helpers for the network-backed browsers. */
object Http {
    @Throws(IOException::class)
    fun open(l: FileLocation.Http, url: String = l.url): HttpURLConnection {
        // With a Network the socket goes over that interface; without one the system default route
        // is used.
        val c = (URL(url).let { l.network?.openConnection(it) ?: it.openConnection() }) as HttpURLConnection
        c.connectTimeout = 8_000
        c.readTimeout = 20_000
        return c
    }

    @Throws(IOException::class)
    fun get(l: FileLocation.Http, range: String?): Pair<Int, ByteArray> {
        val c = open(l)
        try {
            // Ranged requests may answer 206, so both it and 200 count as success.
            range?.let { c.setRequestProperty("Range", it) }
            val code = c.responseCode
            if (code != 200 && code != 206) throw IOException("Camera answered HTTP $code")
            // The whole body is read into memory, so this suits small or ranged reads.
            return code to c.inputStream.use { it.readBytes() }
        } finally {
            // Disconnect runs even when the status check throws.
            c.disconnect()
        }
    }

    @Throws(IOException::class)
    fun stream(l: FileLocation.Http, out: OutputStream, progress: (Double) -> Unit) {
        val c = open(l)
        try {
            if (c.responseCode != 200) throw IOException("Camera answered HTTP ${c.responseCode}")
            // contentLengthLong is -1 when the server sends no length.
            c.inputStream.use { input -> pump(input, out, c.contentLengthLong, progress) }
        } finally {
            c.disconnect()
        }
    }
}
