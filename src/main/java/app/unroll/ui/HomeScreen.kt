/*
 * Builds the scrollable home screen as one composable: a greeting and date header with a settings
 * button, a camera-connect hero, import tiles, a photo-walk card, tool tiles, and a quota card
 * shown only to non-pro users. Two activity-result launchers are registered up front, and their
 * results go to pickFolderResult and pickPhotoResult together with the app state and context.
 * Every navigation tap goes through app.push with a Screen value. Each block gets a riseIn index
 * that increases in the order the blocks appear.
 */
package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.Screen
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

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
    val pickFolder = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
    ) { uri -> pickFolderResult(app, context, uri) }
    // The Frame tile launches this with an image-only request, so videos are never offered.
    val pickPhoto = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
    ) { uri -> pickPhotoResult(scope, app, context, uri) }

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
                    .card(androidx.compose.foundation.shape.CircleShape, 6.dp)
                    .tilePress(0.9f) { app.push(Screen.Settings) },
                contentAlignment = Alignment.Center,
            ) { PhIcon(Ph.gear, "Settings", null, 22.dp) }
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
            Tile(GlyphKind.WIFI, "Ricoh GR", "Camera Wi-Fi", badge = "Beta", modifier = Modifier.weight(1f)) { app.connectRicoh() }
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
                Tile(GlyphKind.FRAME, "Frame", "EXIF border", modifier = Modifier.weight(1f)) { pickPhoto.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                Tile(GlyphKind.MAP, "Walks", "Routes, recaps", count = app.walks.walks.size, modifier = Modifier.weight(1f)) { app.push(Screen.Walks) }
            }
        }

        // The spacer sits inside the condition, so pro users get no leftover gap.
        if (!app.pro.isPro()) {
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
