/*
 * Produces the bytes of a framed full-resolution JPEG from the editor's state. The current options
 * get the place text and, for users who are not pro, a watermark. The frame is rendered and
 * compressed off the main thread on the default dispatcher.
 */
package app.unroll.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import app.unroll.AppState
import app.unroll.core.FrameOptions
import app.unroll.core.ShotMeta
import app.unroll.render.FrameRenderer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Current editor options with the place text applied; free users get the branded frame. */
internal fun currentOptions(
    app: AppState,
    options: MutableState<FrameOptions>,
    place: MutableState<String?>,
): FrameOptions =
    options.value.copy(
        placeName = place.value,
        watermark = !app.pro.isPro,
    )

/** Render the full-resolution framed JPEG. */
suspend fun renderFullFrame(
    image: Bitmap,
    meta: ShotMeta?,
    app: AppState,
    options: MutableState<FrameOptions>,
    place: MutableState<String?>,
): ByteArray =
    withContext(Dispatchers.Default) {
        // The options are read here, inside the background context, so they reflect the state
        // values at render time rather than at call time.
        val bmp = FrameRenderer.render(image, meta, currentOptions(app, options, place))
        val baos = ByteArrayOutputStream()
        // The JPEG quality is 95 on Android's 0–100 scale.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, baos)
        baos.toByteArray()
    }
