package app.unroll.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.unroll.AppState
import app.unroll.core.FrameOptions
import app.unroll.core.ShotMeta

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders the framed photo at full size, saves it, reports the outcome and closes the
 *  studio on success. */
internal suspend fun saveFrameFull(
    app: AppState, saving: MutableState<Boolean>,
    bitmap: Bitmap, meta: ShotMeta?, options: MutableState<FrameOptions>,
    place: MutableState<String?>, context: Context,
) {
    saving.value = true
    // Catches render and save errors so that the saving flag always resets and a toast appears;
    // a cancelled save (the studio was left) stops after the reset.
    val r = runCatching {
        val full = renderFullFrame(bitmap, meta, app, options, place)
        // Only the write runs on the IO dispatcher. Rendering stays on the caller's context.
        withContext(Dispatchers.IO) { saveFullJpeg(context, full) }
    }
    saving.value = false
    val e = r.exceptionOrNull()
    if (e is CancellationException) throw e
    app.toast = if (e == null) "Framed photo saved at full resolution" else e.message ?: "Couldn't save"
    // On failure the studio stays open.
    if (r.isSuccess) app.pop()
}
