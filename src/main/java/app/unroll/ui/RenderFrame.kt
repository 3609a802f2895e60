package app.unroll.ui

import android.graphics.Bitmap

/** Draws the frame around the photo with the given options. */
internal suspend fun renderFrame(
    bitmap: Bitmap, meta: app.unroll.core.ShotMeta?, options: app.unroll.core.FrameOptions,
): Bitmap = app.unroll.render.FrameRenderer.render(bitmap, meta, options)
