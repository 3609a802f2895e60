package app.unroll.ui

import android.content.Context
import android.graphics.Bitmap

import app.unroll.AppState
import app.unroll.core.ShotMeta

/** Renders the framed photo at full size and shares it as a JPEG. */
private suspend fun shareFullFrame(
    context: Context, bitmap: Bitmap, meta: ShotMeta, app: AppState,
    options: androidx.compose.runtime.MutableState<app.unroll.core.FrameOptions>,
    place: androidx.compose.runtime.MutableState<String?>,
) {
    // Render errors are not caught here, so the caller sees them and nothing is shared.
    val full = renderFull(bitmap, meta, app, options, place)
    shareJpeg(context, full, "unroll-frame.jpg")
}
