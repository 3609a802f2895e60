/*
 * Stand-in for the Ricoh GR's Wi-Fi HTTP API (the camera at 192.168.0.1), which these machines lack.
 * A server on localhost serving a folder of DIR/FILE: /v1/props (the model), /v1/photos (the
 * listing), /v1/photos/DIR/FILE whole, as a Range (206), or with ?size=thumb|view as a scaled JPEG.
 * Start it on the port that the system property unroll.ricoh.base names, before RicohSource is first used.
 */
package app.unroll.stubs

import app.unroll.core.HeaderParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

class RicohCameraStub private constructor(private val server: HttpServer) {
    fun stop() = server.stop(0)

    companion object {
        /** Serves [folder]; a null [model] makes /props fail; [ignoreRange] answers Range with the whole file (200). */
        fun start(folder: File, model: String?, ignoreRange: Boolean = false, port: Int = 0): RicohCameraStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.createContext("/v1/") { ex -> ex.use { answer(it, folder, model, ignoreRange) } }
            server.start()
            return RicohCameraStub(server)
        }

        private fun answer(ex: HttpExchange, folder: File, model: String?, ignoreRange: Boolean) {
            val path = ex.requestURI.path.removePrefix("/v1/")
            val file = File(folder, path.removePrefix("photos/"))
            when {
                path == "props" && model != null -> send(ex, 200, buildJsonObject { put("errCode", 200); put("model", model) }.toString().toByteArray())
                path == "photos" -> send(ex, 200, buildJsonObject {
                    put("errCode", 200); put("errMsg", "OK")
                    putJsonArray("dirs") {
                        folder.listFiles { f -> f.isDirectory }!!.sorted().forEach { dir ->
                            add(buildJsonObject {
                                put("name", dir.name)
                                putJsonArray("files") { dir.list()!!.sorted().forEach { add(it) } }
                            })
                        }
                    }
                }.toString().toByteArray())
                !path.startsWith("photos/") || !file.isFile -> send(ex, 404, """{"errCode":404,"errMsg":"Not Found"}""".toByteArray())
                ex.requestURI.query == "size=thumb" -> send(ex, 200, scaled(file, 320), "image/jpeg")
                ex.requestURI.query == "size=view" -> send(ex, 200, scaled(file, 1280), "image/jpeg")
                else -> sendFile(ex, file, ex.requestHeaders.getFirst("Range")?.takeUnless { ignoreRange })
            }
        }

        private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }

        /** The whole file (200), or the asked bytes of it (206; "bytes=FROM-TO", TO inclusive and optional). */
        private fun sendFile(ex: HttpExchange, file: File, range: String?) {
            val size = file.length()
            val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
                ?: return ex.run {
                    responseHeaders.add("Content-Type", "application/octet-stream")
                    sendResponseHeaders(200, size)
                    file.inputStream().use { it.copyTo(responseBody) }
                }
            val from = m.groupValues[1].toLong()
            val to = minOf(m.groupValues[2].toLongOrNull() ?: (size - 1), size - 1)
            if (from > to) {
                ex.responseHeaders.add("Content-Range", "bytes */$size")
                ex.sendResponseHeaders(416, -1)
                return
            }
            val body = ByteArray((to - from + 1).toInt())
            RandomAccessFile(file, "r").use { it.seek(from); it.readFully(body) }
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/$size")
            send(ex, 206, body, "application/octet-stream")
        }

        /** A JPEG of the file (itself, or a RAW's embedded preview) with its long edge at most [edge]. */
        private fun scaled(file: File, edge: Int): ByteArray {
            val bytes = file.readBytes()
            val jpeg = if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) bytes
                else HeaderParser.parse(bytes).preview!!.let { bytes.copyOfRange(it.offset.toInt(), (it.offset + it.length).toInt()) }
            val img = ImageIO.read(jpeg.inputStream())
            val k = minOf(1.0, edge.toDouble() / maxOf(img.width, img.height))
            val w = (img.width * k).toInt().coerceAtLeast(1)
            val h = (img.height * k).toInt().coerceAtLeast(1)
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            out.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                drawImage(img, 0, 0, w, h, null)
                dispose()
            }
            return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
        }
    }
}
