/*
 * Builds the scrollable home screen as one composable: a greeting and date header with a settings
 * button, a camera-connect hero, import tiles, a photo-walk card, tool tiles, and a quota card
 * shown only to non-pro users. Two activity-result launchers are registered up front, and their
 * results go to folderPicked and photoPicked together with the app state and context.
 * Every navigation tap goes through app.push with a Screen value. Each block gets a riseIn index
 * that increases in the order the blocks appear.
 */
package app.unroll.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.Screen
import app.unroll.source.UsbCameraService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(app: AppState) {
    val context = LocalContext.current
    // Remembered so it survives recompositions; it is cancelled when HomeScreen leaves
    // composition, so work launched from the photo result is tied to this screen.
    val scope = rememberCoroutineScope()
    // Shared with ConnectHero, so that block can read or drive the same scroll position as the
    // whole column.
    val scroll = rememberScrollState()

    // Launchers must be registered on every composition, not only when tapped, so both are created
    // here unconditionally; the callback's uri is nullable and is null when the picker is
    // cancelled.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri -> folderPicked(app, context, uri) }
    // The Frame tile launches this with an image-only request, so videos are never offered.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> photoPicked(scope, app, context, uri) }

    // Modifier order matters: background comes before statusBarsPadding so the colour fills behind
    // the status bar, and verticalScroll comes before the horizontal and bottom padding so that
    // padding scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize().background(Mono.c.bg).statusBarsPadding()
            .verticalScroll(scroll).padding(horizontal = 16.dp).padding(bottom = 120.dp),
    ) {
        // Title row.
        Row(
            Modifier.riseIn(0).padding(start = 4.dp, end = 0.dp, top = 10.dp, bottom = 18.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f)) {
                // Reformatted on each recomposition in the device locale; pattern "EEE d MMM"
                // gives, for example, "Tue 4 Mar".
                CapsLabel("${greeting()} · ${LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))}")
                Text("Unroll", color = Mono.c.ink, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp)
            }
            Box(
                Modifier
                    .padding(bottom = 6.dp)
                    .size(44.dp)
                    .card(CircleShape, 6.dp)
                    .tilePress(0.9f) { app.push(Screen.Settings) },
                contentAlignment = Alignment.Center,
            ) { PhIcon(Ph.gear, "Settings", Modifier, 22.dp) }
        }

        // — Connect a camera —
        ConnectHero(app, scroll, Modifier.riseIn(1))

        BlockTitle("Or import from", 2)
        Row(
            Modifier.riseIn(3),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Passing null opens the tree picker with no starting folder.
            Tile(GlyphKind.CARD, "SD card", "Reader or folder", modifier = Modifier.weight(1f)) { pickFolder.launch(null) }
            Tile(GlyphKind.WIFI, "Ricoh GR", "Camera Wi-Fi", tag = "Beta", modifier = Modifier.weight(1f)) { app.connectRicoh() }
        }

        // — Walks —
        BlockTitle("Photo walk", 4)
        PhotoWalkCard(app, Modifier.riseIn(5))

        BlockTitle("Tools", 6)
        Column(Modifier.riseIn(7), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Counts are read from app state at composition time, so they only change when
                // that state triggers recomposition.
                Tile(GlyphKind.RECIPES, "Recipes", "From your shots", count = app.recipes.items.size, modifier = Modifier.weight(1f)) { app.push(Screen.Recipes) }
                Tile(GlyphKind.CLOCK, "Clock sync", "Fix time drift", count = app.settings.clockOffsets.size, modifier = Modifier.weight(1f)) { app.push(Screen.ClockSync) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Tile(GlyphKind.FRAME, "Frame", "EXIF border", modifier = Modifier.weight(1f)) { pickPhoto.launch(androidx.activity.result.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                Tile(GlyphKind.MAP, "Walks", "Routes, recaps", count = app.walks.walks.size, modifier = Modifier.weight(1f)) { app.push(Screen.Walks) }
            }
        }

        // The spacer sits inside the condition, so pro users get no leftover gap.
        if (!app.pro.isPro) {
            Spacer(Modifier.height(28.dp))
            QuotaCard(app, Modifier.riseIn(8))
        }

        Text(
            "No account · No cloud · Originals untouched",
            Modifier.fillMaxWidth().padding(top = 32.dp).riseIn(9),
            color = Mono.c.faint,
            textAlign = TextAlign.Center,
            style = Mono.caps(10.sp),
        )

        // Adds empty space equal to the navigation-bar inset, so the last line is not hidden under
        // the bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * Uses the device's local time; hours 0–11 give morning, 12–17 afternoon and 18–23 evening, so
 * 17:59 reads "Good afternoon" and 18:00 "Good evening".
 */
private fun greeting(): String {
    val h = java.time.LocalTime.now().hour
    return when { h < 12 -> "Good morning"; h < 18 -> "Good afternoon"; else -> "Good evening" }
}

/*
 * Handles the results of the home screen's folder and photo pickers, and supplies a block title
 * label. A picked folder goes straight to the app
 * state, while a picked photo is handed to loadPickedPhoto in a coroutine.
 */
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

/** Launches [loadPickedPhoto] in [scope] for a picked photo; ignores a cancelled pick. */
private fun photoPicked(
    scope: CoroutineScope,
    app: AppState,
    context: Context,
    uri: Uri?,
) {
    if (uri == null) return
    // loadPickedPhoto runs in the caller's scope, so cancelling that scope also cancels the pick.
    scope.launch { loadPickedPhoto(app, context, uri) }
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

/*
 * Draws the home screen's connect card, a film-styled hero. Its status dot, label and action
 * button follow the USB camera service's authorization and attached-device state. The card drifts,
 * fades and shrinks as the page scrolls, tilts with the device, and the film strip winds faster
 * once a camera is present. Reduced motion holds the film phase at zero and keeps the dot steady.
 */
@Composable
private fun ConnectHero(app: AppState, scroll: ScrollState, modifier: Modifier) {
    val usb = app.usb
    // In the dot, the status label and the button text, a denied authorization wins over an
    // attached camera.
    val denied = usb.authorization == UsbCameraService.Authorization.DENIED
    val attached = usb.attached
    val reduce = LocalReduceMotion.current
    val (tiltX, tiltY) = rememberTilt()
    // One infinite transition drives both the blink and the wind values.
    val t = rememberInfiniteTransition(label = "hero")
    // Alpha swings from 1 to 0.15 over 900 ms, then reverses back, forever.
    val blink by t.animateFloat(
        1f, 0.15f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "dot"
    )
    // the film winds quickly once a camera is attached
    val wind by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(if (attached != null) 900 else 5200, easing = LinearEasing)),
        label = "wind"
    )
    val white = Color.White
    // With reduced motion the phase stays 0, so both sprocket strips are drawn still.
    val phase = if (reduce) 0f else wind

    Column(
        modifier
            .fillMaxWidth()
            // parallax: the hero drifts, fades and shrinks as the page scrolls, and tilts with the device
            .graphicsLayer {
                // Scroll is read inside the layer block, so scrolling only redraws the layer and
                // does not recompose the column.
                val y = scroll.value.toFloat()
                // Moving down by 35% of the scroll means the card rises at 65% of the page's
                // speed.
                translationY = 0.35f * y
                // Fades linearly: at 450 px of scroll alpha is 0.5, and at 900 px or more the card
                // is invisible.
                alpha = (1f - y / 900f).coerceIn(0f, 1f)
                // Shrink is capped at 6%, reached at 360 px of scroll. At 180 px the scale is
                // 0.97.
                val s = 1f - (y / 6000f).coerceIn(0f, 0.06f)
                scaleX = s
                scaleY = s
                rotationX = tiltX
                rotationY = tiltY
                // Tying the camera distance to density keeps the tilt's perspective alike across
                // screen densities.
                cameraDistance = density * 14f
            }
            .shadow(28.dp, RoundedCornerShape(28.dp), false, Mono.c.shadow, Mono.c.shadow)
            .card(RoundedCornerShape(28.dp), 8.dp)
            .background(Mono.c.hero)
    ) {
        // Matching strips at top and bottom share one phase, so they move together.
        Sprockets(phase)
        Column(Modifier.padding(20.dp, 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Dot alpha is 0.4 when denied, 1 under reduced motion, and otherwise follows the
                // blink.
                Box(
                    Modifier
                        .size(7.dp)
                        .graphicsLayer { alpha = if (denied) 0.4f else if (reduce) 1f else blink }
                        .background(white, CircleShape)
                )
                Spacer(Modifier.width(8.dp))
                // Keyed on the status text, so a change of state fades between the old and new
                // label.
                Crossfade(
                    if (denied) "USB access off" else if (attached != null) "Camera found" else "Waiting for a camera",
                    label = "status"
                ) {
                    CapsLabel(it, color = white.copy(alpha = 0.75f), size = 10.sp)
                }
                // The weighted spacer pushes the USB icon to the row's far end.
                Spacer(Modifier.weight(1f))
                PhIcon(Ph.usb, "USB-C", size = 18.dp, tint = white.copy(alpha = 0.45f))
            }
            Text(
                "Plug in\nyour camera.",
                Modifier.padding(top = 22.dp),
                color = white,
                fontSize = 38.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1).sp,
                lineHeight = 40.sp
            )
            Text(
                "Newest shots load first. RAW, star ratings and locked frames come across as they are.",
                Modifier.padding(top = 10.dp),
                color = white.copy(alpha = 0.6f),
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
            Text(
                "FUJIFILM  SONY  CANON  NIKON  LEICA  RICOH  OM  LUMIX",
                Modifier.padding(top = 16.dp),
                color = white.copy(alpha = 0.35f),
                style = Mono.caps(9.sp).copy(letterSpacing = 0.8.sp, lineHeight = 15.sp)
            )
            // Shown only while the service holds an error.
            usb.lastError?.let {
                Text(
                    it,
                    Modifier.padding(top = 14.dp),
                    color = white.copy(alpha = 0.75f),
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(22.dp))
            // Expands into place only once a camera is attached or access is denied.
            AnimatedVisibility(
                attached != null || denied,
                enter = expandVertically(Mono.press()) + fadeIn()
            ) {
                Column {
                    HeroButton(
                        if (denied) "Allow USB access" else "Open ${attached?.productName ?: "camera"}",
                        Ph.plug
                    ) {
                        // Clearing the error first removes the previous attempt's message before
                        // the retry.
                        usb.lastError = null
                        // If a device is attached it is connected directly, otherwise the service
                        // rescans attached devices.
                        if (attached != null) {
                            usb.connect(attached)
                        } else {
                            usb.scanAttached(true)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            // Always shown, so the demo roll stays reachable whatever the USB state.
            HeroButton("No camera? Open the demo roll", Ph.forward) { app.openDemo() }
        }
        Sprockets(phase)
    }
}

/*
 * Draws two private home-screen composables: a full-width white button with a bold label and a
 * trailing icon, and a strip of faint film sprocket holes. Sprockets spaces its holes by a pitch
 * set from the canvas width and slides them left by a fractional phase.
 */
// ── Home screen ────────────────────────────────────────────────────────

@Composable
private fun HeroButton(text: String, icon: Int, onClick: () -> Unit) {
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.heightIn(min = 52.dp)
			.tilePress(0.97f, onClick = onClick)
			.background(Color.White, RoundedCornerShape(16.dp))
			.padding(horizontal = 18.dp),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically
	) {
		// Weight 1f lets the label take all spare width, which pushes the icon to the trailing
		// edge.
		Text(
			text,
			color = Color.Black,
			fontSize = 15.sp,
			fontWeight = FontWeight.ExtraBold,
			modifier = Modifier.weight(1f)
		)
		PhIcon(icon, null, tint = Color.Black, size = 18.dp)
	}
}

// Row of film sprocket holes, shifted left by phase (measured in hole pitches).
@Composable
private fun Sprockets(phase: Float) {
	Canvas(Modifier.fillMaxWidth().height(26.dp)) {
		// Fifteen pitches span the width, so a 300px canvas gives a 20px pitch.
		val pitch = size.width / 15f
		val w = 10.dp.toPx()
		val h = 6.dp.toPx()
		val y = (size.height - h) / 2f
		// Each hole is centred in its pitch cell, then moved left by phase pitches; with a 20px
		// pitch, phase 0.5 shifts every hole 10px.
		var x = (-phase * pitch) + (pitch - w) / 2f
		// Drawing stops once x reaches the right edge, so a phase in the range 0 to 1 draws
		// fifteen or sixteen holes.
		while (x < size.width) {
			drawRoundRect(
				Color.White.copy(alpha = 0.14f),
				topLeft = Offset(x, y), size = Size(w, h),
				cornerRadius = CornerRadius(1.5.dp.toPx())
			)
			x += pitch
		}
	}
}

/*
 * Home screen pieces for logging a photo walk and showing progress counts. PhotoWalkCard reads the
 * walk recorder from AppState, redraws its timer once a second while recording, and starts or
 * stops the walk from its button, asking for location permission first when the recorder lacks it.
 * ProgressTextTile shows a "done/total" count and measures that text so the tile's content height
 * comes out the same for any digits.
 */
// The card that shows whether a photo walk is being recorded, its elapsed time
// and distance, and the button that starts or stops it.
@Composable
private fun PhotoWalkCard(app: AppState, modifier: Modifier) {
    val rec = app.walks
    // Tick so elapsed time updates while a walk is live.
    val tick = remember { mutableLongStateOf(System.currentTimeMillis()) }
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
                ComposableSingletonsHomeScreen.walkIcon(live)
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

/*
 * Builds the home-screen card that shows how many free imports are left, using the shared
 * AppState. It reads only app.quota.remaining and writes only app.showPaywall, which it sets to
 * true on a tap anywhere on the card. Below the count, a row of ten pills animates toward the new
 * fill whenever the remaining value changes.
 */
@Composable
private fun QuotaCard(app: AppState, modifier: Modifier) {
    val left = app.quota.remaining
    // The total is fixed here rather than read from the quota. If remaining is above 10, every
    // pill is filled while the text reads, say, "12 of 10 left". If it is 0 or below, every pill
    // is empty.
    val total = 10
    Column(
        modifier = modifier
            .fillMaxWidth()
            .tilePress(0.98f, onClick = { app.showPaywall = true })
            .card()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CapsLabel("Free today", size = 10.sp)
            Spacer(Modifier.weight(1f))
            AnimatedCount(
                left, Mono.data(14.sp, FontWeight.ExtraBold), Mono.c.ink,
            )
            Text(
                " of $total left",
                color = Mono.c.dim,
                style = Mono.data(14.sp, FontWeight.Bold),
            )
        }
        // One pill per free import; filled pills animate in one after another.
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            for (i in 0 until total) {
                // Pill i is filled while its index is below the count: with left = 3, pills 0 to 2
                // fill and pills 3 to 9 stay empty.
                val filled = i < left
                // The delay grows by 40 ms per index, so pill 9 starts 360 ms after pill 0 and
                // finishes at 620 ms. The same stagger applies when pills empty after the count
                // drops.
                val frac by animateFloatAsState(
                    targetValue = if (filled) 1f else 0f,
                    animationSpec = tween(260, delayMillis = i * 40),
                    label = "seg",
                )
                // The outer box is the track, clipped to a capsule so that partial fills keep
                // rounded ends.
                Box(
                    Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(CircleShape)
                        .background(Mono.c.raised),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(frac)
                            .height(6.dp)
                            .background(Mono.c.ink, CircleShape),
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Unlimited imports, auto-import picks, every frame, no watermark.",
                modifier = Modifier.weight(1f),
                color = Mono.c.dim,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.width(12.dp))
            // This has no tap handler of its own; it relies on the card-level tap to open the
            // paywall.
            Row(
                Modifier
                    .height(36.dp)
                    .background(Mono.c.ink, CircleShape)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PhIcon(Ph.crown, null, tint = Mono.c.bg, size = 15.dp)
                Spacer(Modifier.width(6.dp))
                Text("Get Pro", color = Mono.c.bg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
