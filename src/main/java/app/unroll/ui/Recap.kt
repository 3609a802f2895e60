package app.unroll.ui

import android.content.Context
import android.graphics.Bitmap

import app.unroll.AppState
import app.unroll.importer.MediaStoreSaver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encode to JPEG and save to the device photo library. */
private suspend fun saveRecap(context: Context, bitmap: Bitmap): MediaStoreSaver.Saved {
    val bytes = jpeg(bitmap)
    // The millisecond timestamp keeps file names distinct across repeated saves.
    return MediaStoreSaver.saveJpeg(context, bytes, "Unroll_recap_${System.currentTimeMillis()}.jpg")
}

/** Saves off the main thread, toasts the outcome and leaves the screen on success. */
internal suspend fun recapSave(app: AppState, context: Context, bitmap: Bitmap) {
    val res = runCatching { withContext(Dispatchers.IO) { saveRecap(context, bitmap) } }
        .onSuccess { app.toast = "Recap saved to your photo library" }
        .onFailure { app.toast = it.message }
    // On failure the screen stays open and the toast shows the exception message.
    if (res.isSuccess) app.pop()
}
