package app.unroll.ui

import app.unroll.AppState
import app.unroll.Screen
import app.unroll.core.Fix
import app.unroll.media.Previews
import app.unroll.source.CameraSession
import app.unroll.source.Shot

/** Loads the full image of a shot and opens it in the frame screen, placed by the shot's own
 *  coordinates when it has both, otherwise by the walk at the shot's corrected time. */
internal suspend fun openShotFrame(
    shot: Shot, session: CameraSession?, app: AppState,
    loadingFrame: androidx.compose.runtime.MutableState<Boolean>,
) {
    loadingFrame.value = true
    val img = Previews.full(shot, session)
    loadingFrame.value = false
    // A null image leaves the current screen as it is and shows no message.
    if (img != null) {
        val stamped = shot.meta?.let { m ->
            val la = m.latitude; val lo = m.longitude
            // Both coordinates are needed. A shot with only one of them is placed by the walk
            // instead.
            if (la != null && lo != null) Fix(la, lo, 0.0) else null
        }
        app.push(Screen.Frame(
            img,
            shot.meta,
            stamped ?: app.walks.location(app.correctedDate(shot)),
        ))
    }
}
