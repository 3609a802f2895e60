package app.unroll.ui

import androidx.compose.runtime.MutableState

import app.unroll.AppState

/** Read the camera's clock into [result], flagging [reading] while it runs. */
internal suspend fun readClockResult(app: AppState, reading: MutableState<Boolean>, result: MutableState<String?>) {
    // Set before the suspend call so progress shows during the read.
    reading.value = true
    result.value = readClock(app)
    reading.value = false
}
