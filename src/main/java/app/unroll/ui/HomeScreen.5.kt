/*
 * Home screen pieces for logging a photo walk and showing progress counts. PhotoWalkCard reads the
 * walk recorder from AppState, redraws its timer once a second while recording, and starts or
 * stops the walk from its button, asking for location permission first when the recorder lacks it.
 * ProgressTextTile shows a "done/total" count and measures that text so the tile's content height
 * comes out the same for any digits.
 */
package app.unroll.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import java.util.Locale
import kotlinx.coroutines.delay

// The card that shows whether a photo walk is being recorded, its elapsed time
// and distance, and the button that starts or stops it.
@Composable
private fun PhotoWalkCard(app: AppState, modifier: Modifier) {
    val rec = app.walks
    // Tick so elapsed time updates while a walk is live.
    val tick = remember { androidx.compose.runtime.mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever isRecording flips, so the one-second loop runs only during a
    // walk and ends once recording stops.
    LaunchedEffect(rec.isRecording) {
        while (rec.isRecording) {
            tick.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Only a granted fine-location result starts the walk, so coarse-only or denied shows the
    // toast instead. The notification result is ignored.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true) rec.startWalk()
        else app.toast = "Allow location to log a walk."
    }

    val walk = rec.current
    // The host view is needed so the button's click can fire haptic feedback.
    val view = LocalView.current
    val recording = rec.isRecording
    // The button "morphs": rounder while idle, squarer while a walk is recording.
    val corner by animateDpAsState(
        targetValue = if (recording) 18.dp else 30.dp,
        animationSpec = Mono.press(), label = "morph",
    )
    // The scale runs from 1 to 1.18 over 1100 ms and then back, for the dot beside "Recording".
    val pulse = rememberInfiniteTransition(label = "rec")
        .animateFloat(
            initialValue = 1f, targetValue = 1.18f,
            animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "pulse",
        )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .card()
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take the leftover width, so the 60 dp button keeps its
        // size.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (recording) {
                    Box(
                        Modifier.size(7.dp)
                            .graphicsLayer {
                                scaleX = pulse.value
                                scaleY = pulse.value
                            }
                            .background(Mono.c.ink, CircleShape)
                    )
                    Spacer(Modifier.width(7.dp))
                }
                CapsLabel(if (recording) "Recording" else "GPS log", color = if (recording) Mono.c.ink else Mono.c.dim, size = 10.sp)
            }
            // Reading tick here makes each one-second update recompose the timer. With no walk,
            // the time stays at zero and is drawn faint.
            val totalMs = walk?.durationMillis(tick.longValue) ?: 0L
            // Whole seconds split into h:m:s. For example, 3725 s gives 01:02:05. Hours are not
            // wrapped, since %02d only sets a minimum width.
            val s = totalMs / 1000
            Text(
                "%02d:%02d:%02d".format(Locale.US, s / 3600, s % 3600 / 60, s % 60),
                style = Mono.data(32.sp, FontWeight.ExtraBold),
                color = if (walk != null) Mono.c.ink else Mono.c.faint,
            )
            // The walk != null check is repeated inside, because during the fade the outgoing
            // content can be drawn with live true after walk has become null.
            Crossfade(targetState = walk != null, label = "walkText") { live ->
                if (live && walk != null) {
                    Text(
                        "%.2f km  ·  %d fixes".format(Locale.US, walk.distanceMeters / 1000.0, walk.points.size),
                        color = Mono.c.dim,
                        style = Mono.data(13.sp),
                    )
                } else {
                    Text(
                        "Log your route while you shoot. Imports get locations on their own.",
                        color = Mono.c.dim, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        // The click stops a live walk. Otherwise it starts one right away when permission is
        // already held, or opens the permission request, whose result starts the walk.
        Box(
            modifier = Modifier
                .size(60.dp)
                .tilePress(scaleTo = 0.90f, onClick = {
                    Haptics.confirm(view)
                    if (rec.isRecording) rec.stopWalk() else {
                        if (rec.hasPermission) rec.startWalk() else permLauncher.launch(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
                        )
                    }
                })
                .clip(RoundedCornerShape(corner))
                .background(Mono.c.ink),
            contentAlignment = Alignment.Center,
        ) {
            // This is keyed on rec.isRecording rather than on walk, so the icon follows the
            // recorder state directly.
            Crossfade(targetState = rec.isRecording, label = "walkIcon") { live ->
                if (live) Icon(UnrollIcons.Stop, null, tint = Mono.c.paper, modifier = Modifier.size(22.dp))
                else Icon(UnrollIcons.Walk, null, tint = Mono.c.paper, modifier = Modifier.size(22.dp))
            }
        }
    }
}

/**
 * A clickable card showing a done/total count in bold 16 sp text.
 */
@Composable
private fun ProgressTextTile(done: Int, total: Int, onClick: () -> Unit) {
    val textMeasurer = rememberTextMeasurer()
    val textColor = Mono.c.ink
    // Measuring is redone only when the text, colour or measurer changes. Font padding is excluded
    // so the height is that of the glyph box alone.
    val measuredTextHeight = remember(textMeasurer, done, total, textColor) {
        textMeasurer.measure(
            text = AnnotatedString("$done/$total"),
            style = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = textColor,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            maxLines = 1,
        ).size.height
    }

    // Each vertical pad is half of what 17 dp lacks from the text height, so text plus padding
    // totals 17 dp. For example, 13 dp text gets 2 dp above and below.
    Box(
        modifier = Modifier
            .tilePress(onClick = onClick)
            .card()
            .padding(
                vertical = (17.dp - with(LocalDensity.current) { measuredTextHeight.toDp() }) / 2,
                horizontal = 16.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The shown text uses the same string and size as the measured one, so the padding sum
        // holds.
        Text("$done/$total", fontWeight = FontWeight.Bold, fontSize = 16.sp, style = Mono.data(16.sp))
    }
}
