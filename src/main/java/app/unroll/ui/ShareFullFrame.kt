package app.unroll.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.content.FileProvider

import app.unroll.AppState
import app.unroll.core.ShotMeta

import java.io.File

/** Renders the framed photo at full size and shares it as a JPEG. */
internal suspend fun shareFullFrame(
    context: Context, bitmap: Bitmap, meta: ShotMeta?, app: AppState,
    options: androidx.compose.runtime.MutableState<app.unroll.core.FrameOptions>,
    place: androidx.compose.runtime.MutableState<String?>,
) {
    // Render errors are not caught here, so the caller sees them and nothing is shared.
    val full = renderFullFrame(bitmap, meta, app, options, place)
    shareJpeg(context, full, "unroll-frame.jpg")
}

/** Offers the JPEG to the share sheet from the cache folder the app's FileProvider serves. */
internal fun shareJpeg(context: Context, jpeg: ByteArray, name: String) {
    val file = File(context.cacheDir, "shared/$name").apply { parentFile?.mkdirs(); writeBytes(jpeg) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, null))
}
