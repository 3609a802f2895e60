/*
 * Describes where one file lives: a local file, a document URI, an MTP camera object, or an HTTP
 * URL.
 */
package app.unroll.source

import android.net.Network
import android.net.Uri
import java.io.File

/** How to read / fetch / import one file. */
sealed interface FileLocation {
    data class Local(val file: File) : FileLocation
    data class Document(val uri: Uri) : FileLocation
    data class Mtp(val camera: MtpCamera, val handle: Int) : FileLocation
    data class Http(val url: String, val network: Network?) : FileLocation
}
