package app.unroll.source

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

import app.unroll.core.ByteRange
import app.unroll.core.ShotFormat
import app.unroll.core.ShotMeta

import java.io.InputStream
import java.io.OutputStream
import java.time.Instant

/**
 * One shot, possibly a RAW+JPEG pair. Identified by [id].
 */
class Shot(
    val primary: ShotFile,        // the viewing file: JPEG/HEIF sibling if present, else the RAW
    raw: ShotFile?,               // companion RAW
    val fileDate: Long,           // filesystem date (ms)
    isLocked: Boolean
) {
    var raw: ShotFile? by mutableStateOf(raw)
    var isLocked: Boolean by mutableStateOf(isLocked)
    var meta: ShotMeta? by mutableStateOf(null)
    /** Small preloaded thumbnail bitmap. */
    var thumbnail: ImageBitmap? by mutableStateOf(null)
    var importState: ImportState by mutableStateOf(ImportState.None)
    var wasImported: Boolean by mutableStateOf(false)
    var preview: ByteRange? = null                       // embedded preview

    /**
     * Derived from the primary only, so attaching or replacing raw later never changes identity.
     */
    val id: String = key(primary.name, primary.size, fileDate)
    val rating get() = meta?.rating ?: 0
    val isRated get() = rating > 0
    val isKeeper get() = isRated || isLocked
    val captureDate: Instant get() = meta?.captureDate() ?: Instant.ofEpochMilli(fileDate)
    /**
     * Unknown sizes count as 0, so this is a lower bound when either size is unknown.
     */
    val totalBytes get() = primary.knownSize + (raw?.knownSize ?: 0L)
    /** The primary itself is a RAW file. */
    val isRAWOnly get() = primary.format.isRAW
    val isVideo get() = primary.format == ShotFormat.VIDEO
    val hasRAW get() = raw != null || primary.format.isRAW
    /**
     * Video is checked first, so a video with a RAW companion still shows "VIDEO".
     */
    val formatBadge get() = when {
        isVideo -> "VIDEO"
        raw != null -> if (primary.format == ShotFormat.HEIF) "HEIF+RAW" else "JPG+RAW"
        primary.format.isRAW -> "RAW"
        primary.format == ShotFormat.HEIF -> "HEIF"
        else -> "JPG"
    }

    /**
     * Equality follows id alone, so a rescanned Shot with fresh state equals the earlier instance.
     */
    override fun equals(other: Any?) = other is Shot && other.id == id
    override fun hashCode() = id.hashCode()

    companion object {
        /** Identity key: filename, size and file date truncated to whole seconds. */
        fun key(name: String, size: Long, dateMillis: Long): String =
            "$name|${size}|${dateMillis / 1000}"
    }
}

fun pump(input: InputStream, out: OutputStream, total: Long, progress: (Double) -> Unit) {
    val buf = ByteArray(1 shl 20)
    var done = 0L
    while (true) {
        val n = input.read(buf); if (n < 0) break
        out.write(buf, 0, n); done += n
        // Clamped because the stream may yield more than total; with total 0 no progress is
        // reported.
        if (total > 0) progress((done.toDouble() / total).coerceAtMost(1.0))
    }
}
