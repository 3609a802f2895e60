/*
 * Handles the results of the home screen's folder and photo pickers, and supplies a greeting
 * chosen by the current hour and a block title label. A picked folder goes straight to the app
 * state, while a picked photo is handed to pickPhoto in a coroutine.
 */
package app.unroll.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.unroll.AppState
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Keeps read access to a picked folder, if granted, and opens it; ignores a cancelled pick. */
private fun folderPicked(
    app: AppState,
    context: Context,
    uri: Uri?,
) {
    if (uri == null) return
    // runCatching swallows any failure to persist the grant, so the folder still opens even if the
    // grant cannot be kept.
    runCatching {
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    app.openFolder(uri)
}

/** Launches [pickPhoto] in [scope] for a picked photo; ignores a cancelled pick. */
private fun photoPicked(
    scope: CoroutineScope,
    app: AppState,
    context: Context,
    uri: Uri?,
) {
    if (uri == null) return
    // pickPhoto runs in the caller's scope, so cancelling that scope also cancels the pick.
    scope.launch { pickPhoto(app, context, uri) }
}

/** Time-of-day greeting. */
private fun greeting(): String = when (LocalTime.now().hour) {
    in 5..11 -> "Morning"
    in 12..17 -> "Afternoon"
    else -> "Evening"
}

/** A caps label introducing a block, rising in by its [index]. */
@Composable
private fun BlockTitle(text: String, index: Int) {
    CapsLabel(
        text,
        modifier = Modifier
            .padding(start = 6.dp, top = 30.dp, bottom = 12.dp)
            .riseIn(index),
    )
}
