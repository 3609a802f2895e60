package app.unroll.ui

import android.content.Context
import android.net.Uri
import app.unroll.AppState
import app.unroll.Screen
import app.unroll.core.HeaderParser
import app.unroll.media.ImageDecode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAX_PREVIEW_PX = 4096

// Open + decode + parse a photo the user picks from the library, then show it
// in the frame screen. Metadata is parsed from the first 192 KiB only.
suspend fun loadPickedPhoto(app: AppState, context: Context, uri: Uri) {
    // A failed open or read, or a null stream, returns without navigating.
    val data = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    } ?: return
    val img = withContext(Dispatchers.Default) {
        ImageDecode.decode(data, MAX_PREVIEW_PX)
    } ?: return
    // Capping at the data size stops copyOf zero-padding files smaller than 192 KiB.
    val meta = HeaderParser.parse(data.copyOf(minOf(data.size, HeaderParser.HEADER_LENGTH))).meta
    app.push(Screen.Frame(img, meta, null))
}
