/*
 * Builds preview bitmaps of a shot at three sizes by trying sources in a fixed order and falling
 * through when one fails or yields nothing. thumbnail stores a small image on the shot itself.
 * large keeps results in a shared, memory-bounded LRU cache keyed by shot id. full decodes the
 * whole file but hands RAW and video to large. Loaders may call session.loadMeta before reading
 * shot.preview and orientation.
 */
package app.unroll.media

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.ui.graphics.asImageBitmap
import app.unroll.core.ShotFormat
import app.unroll.source.CameraSession
import app.unroll.source.FileLocation
import app.unroll.source.Http
import app.unroll.source.Shot
import app.unroll.source.ShotFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object Previews {
    /** Fewer parallel loads for remote files than for local storage. */
    private val cameraGate = Semaphore(2)
    /**
     * These semaphores are shared by all callers, so at most two remote and six other thumbnail
     * loads run at once.
     */
    private val diskGate = Semaphore(6)

    private fun ShotFile.gate(): Semaphore = if (isRemote) cameraGate else diskGate

    /** Small bitmap; fills shot.thumbnail in place. */
    suspend fun thumbnail(shot: Shot, session: CameraSession?) {
        // Videos never get a thumbnail here, and a thumbnail that is already set makes the call a
        // no-op.
        if (shot.thumbnail != null || shot.isVideo) return
        val file = shot.primary
        val gate = file.gate()
        val img = gate.withPermit {
            // Checked again after the wait for a permit, because another caller may have set the
            // thumbnail meanwhile. The return leaves thumbnail without assigning anything.
            if (shot.thumbnail != null) return
            withContext(Dispatchers.IO) { loadThumb(shot, session) }
        }
        if (img != null) shot.thumbnail = img.asImageBitmap()
    }

    /**
     * Tries the camera thumbnail, a server thumbnail, the RAW embedded preview, then the whole
     * JPEG/HEIF file, in that order. It returns the first bitmap that decodes. runCatching turns
     * each read error into a fall-through, and null means no source worked.
     */
    internal suspend fun loadThumb(shot: Shot, session: CameraSession?): Bitmap? {
        val file = shot.primary
        // MTP: use the camera's own thumbnail.
        val loc = file.location
        if (loc is FileLocation.Mtp) {
            runCatching { loc.camera.thumbnail(loc.handle) }.getOrNull()
                ?.let { ImageDecode.decode(it, 360, shot.meta?.orientation) }?.let { return it }
        }
        // For HTTP, a failure returns null at once and the later sources are never tried.
        if (loc is FileLocation.Http) {
            // Ask the server for a thumbnail-sized image.
            return runCatching {
                Http.get(loc.copy(url = loc.url + "?size=thumb"), null).second
            }.getOrNull()?.let { ImageDecode.decode(it, 360) }
        }
        if (shot.meta == null && file.format.isRAW && session != null) session.loadMeta(shot)
        shot.preview?.let { r ->
            // Embedded preview inside a RAW file.
            if (file.format.isRAW && r.length in 1..16_000_000) {
                runCatching { file.read(r.offset, r.length.toInt()) }.getOrNull()
                    ?.let { ImageDecode.decode(it, 360, shot.meta?.orientation) }?.let { return it }
            }
        }
        if (file.format == ShotFormat.JPEG || file.format == ShotFormat.HEIF) {
            // Cap bytes so a stray oversize file can't eat the heap.
            if (file.size < 60_000_000) {
                runCatching { file.readAll() }.getOrNull()?.let { ImageDecode.decode(it, 360) }?.let { return it }
            }
        }
        return null
    }

    /**
     * Cost is counted in bitmap bytes, so 64 shl 20 = 67,108,864 bytes bounds memory rather than
     * entry count. At 4 bytes per pixel, a 2400×1600 bitmap costs 15,360,000 bytes, so about four
     * fit.
     */
    private val cache = object : LruCache<String, Bitmap>(64 shl 20) { // 64 MB
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** LRU-cached. */
    suspend fun large(shot: Shot, session: CameraSession?): Bitmap? {
        cache.get(shot.id)?.let { return it }
        // A null result is not cached and is retried on the next call. Two concurrent misses for
        // one id both decode, and the later put replaces the earlier.
        return withContext(Dispatchers.IO) { loadLarge(shot, session) }?.also { cache.put(shot.id, it) }
    }

    internal suspend fun loadLarge(shot: Shot, session: CameraSession?): Bitmap? {
        val file = shot.primary
        // Local non-RAW files: decode the whole file.
        val loc = file.location
        // Local non-RAW files under 60 MB are decoded directly, without loading metadata.
        if ((loc is FileLocation.Local || loc is FileLocation.Document) &&
            !file.format.isRAW && file.size < 60_000_000) {
            runCatching { file.readAll() }.getOrNull()?.let { ImageDecode.decode(it, 2400) }
                ?.let { return it }
        }
        if (loc is FileLocation.Http) {
            // 2000 px long edge.
            return runCatching {
                Http.get(loc.copy(url = loc.url + "?size=view"), null).second
            }.getOrNull()?.let { ImageDecode.decode(it, 2000) }
        }
        // Unlike loadThumb, this path loads metadata for any format, not only RAW.
        if (shot.meta == null && session != null) session.loadMeta(shot)
        shot.preview?.let { r ->
            if (r.length in 1..16_000_000) {
                runCatching { file.read(r.offset, r.length.toInt()) }.getOrNull()
                    ?.let { ImageDecode.decode(it, 2400, shot.meta?.orientation) }?.let { return it }
            }
        }
        // Full decode of JPEG/HEIF, capped so a stray large file can't eat the heap.
        if (file.format == ShotFormat.JPEG || file.format == ShotFormat.HEIF) {
            // The cap here is 40 MB, compared with 60 MB on the local path above.
            if (file.size < 40_000_000) {
                runCatching { file.readAll() }.getOrNull()?.let { ImageDecode.decode(it, 2400) }?.let { return it }
            }
        }
        // Last resort: the camera's own thumbnail.
        if (loc is FileLocation.Mtp) {
            runCatching { loc.camera.thumbnail(loc.handle) }.getOrNull()
                ?.let { ImageDecode.decode(it, 1024, shot.meta?.orientation) }?.let { return it }
        }
        return null
    }

    /** Decodes up to 4096 px; RAW and video fall back to large(). */
    suspend fun full(shot: Shot, session: CameraSession?): Bitmap? {
        val file = shot.primary
        // Read or decode failures give null and fall through to large. This path bypasses both the
        // cache and the gates.
        if (!file.format.isRAW && file.format != ShotFormat.VIDEO) {
            withContext(Dispatchers.IO) {
                runCatching { file.readAll() }.getOrNull()?.let { ImageDecode.decode(it, 4096) }
            }?.let { return it }
        }
        return large(shot, session)
    }
}
