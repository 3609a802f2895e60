package app.unroll.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.core.ClockSync
import app.unroll.media.Previews
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a QR of the current second for the camera to photograph, keeping the screen on while
 * shown; "Read" finds that code in the open session's newest frame and stores the camera's offset.
 */
@Composable
fun ClockSyncScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenFlagRelease(window)
    }
    // The code changes on each whole second, so the wait runs to the next second's edge.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis() / 1000
            delay(1000 - System.currentTimeMillis() % 1000)
        }
    }
    val qr = remember(now) { qrBitmap(now) }
    val reading = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val session = app.session

    Column(Modifier.fillMaxSize().background(Mono.c.bg)) {
        TopBar("Clock sync", onBack = { app.pop() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(bottom = 32.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(
                Modifier.padding(horizontal = 16.dp).fillMaxWidth().card().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    qr.asImageBitmap(), "Clock code", Modifier.fillMaxWidth().aspectRatio(1f),
                    filterQuality = FilterQuality.None,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    TIME.format(Instant.ofEpochSecond(now)),
                    style = Mono.data(28.sp, FontWeight.ExtraBold), color = Mono.c.ink,
                )
            }
            Text(
                "Photograph this code with your camera, open that camera or card here, then read it from the newest shot.",
                Modifier.padding(horizontal = Mono.gutter).fillMaxWidth(),
                color = Mono.c.dim, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center,
            )
            PrimaryButton(
                if (session != null) "Read from ${session.name}" else "Open a camera to read",
                Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                enabled = session != null, busy = reading.value,
            ) { scope.launch { readClockResult(app, reading, result) } }
            result.value?.let {
                Text(
                    it, Modifier.padding(horizontal = Mono.gutter).fillMaxWidth(),
                    color = Mono.c.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US).withZone(ZoneId.systemDefault())

/** The QR of [epochSeconds], one pixel per module, black on white. */
private fun qrBitmap(epochSeconds: Long): Bitmap {
    val m = ClockSync.matrix(epochSeconds, 0)
    val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) AndroidColor.BLACK else AndroidColor.WHITE }
    return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
}

/**
 * Reads the clock code in the open session's newest frame and stores the offset of its EXIF time
 * for the frame's camera model; answers with the offset or why it couldn't.
 */
internal suspend fun readClock(app: AppState): String {
    val session = app.session ?: return "Open the camera or card first."
    val shot = session.shots.firstOrNull { !it.isVideo } ?: return "No photos to read."
    session.loadMeta(shot)
    val meta = shot.meta
    val taken = meta?.captureDate() ?: return "The newest photo has no capture time."
    val model = meta.model ?: return "The newest photo doesn't name its camera."
    val bmp = Previews.full(shot, session) ?: return "Couldn't open the newest photo."
    val truth = withContext(Dispatchers.Default) {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        ClockSync.readTimestamp(px, bmp.width, bmp.height)
    } ?: return "No clock code in the newest photo."
    val off = ClockSync.offsetSeconds(taken.toEpochMilli(), truth * 1000)
    app.settings.setClockOffset(model, off)
    return "$model: ${ClockSync.describe(off)}"
}
