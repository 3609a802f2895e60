package app.unroll.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.unroll.AppState
import app.unroll.core.Fix
import app.unroll.core.FrameLayout
import app.unroll.core.ShotMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FrameStudioScreen(app: AppState, image: Bitmap, meta: ShotMeta?, location: Fix?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Options and place are held as State objects so frameStudioCurrent can be handed the holders
    // and read their current values when the save coroutine runs, not the values captured when the
    // click lambda was composed.
    val optionsState = remember { mutableStateOf(app.settings.frameOptions) }
    var options by optionsState
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var proxy by remember { mutableStateOf<Bitmap?>(null) }
    val placeState = remember { mutableStateOf<String?>(null) }
    var place by placeState
    var saving by remember { mutableStateOf(false) }

    // Coordinates: shot coordinates first, the given location second.
    val here = meta?.let { m ->
        if (m.latitude != null && m.longitude != null) Fix(m.latitude, m.longitude, 0.0) else null
    } ?: location

    // Build the proxy and resolve the place once.
    LaunchedEffect(Unit) {
        // The proxy is built before the place lookup, so the preview can render without waiting
        // for place resolution.
        proxy = withContext(Dispatchers.Default) { makeProxy(image) }
        // With no coordinates from either source, the place stays null and no lookup runs.
        val fix = here ?: return@LaunchedEffect
        place = withContext(Dispatchers.IO) { resolvePlace(context, fix) }
    }

    // Re-render the preview whenever options, pro status, proxy or place change.
    LaunchedEffect(options, proxy, place, app.pro.isPro()) {
        // Until the proxy exists nothing is rendered and the spinner stays up.
        val img = proxy ?: return@LaunchedEffect
        // The resolved place is stripped before options are persisted, so settings never carry a
        // place name from one shot into another.
        app.settings.frameOptions = options.copy(place = null)
        val current = frameStudioCurrent(app, optionsState, placeState)
        // Previews always render from the proxy, never from the full image.
        preview = withContext(Dispatchers.Default) { renderPreview(img, meta, current) }
    }

    DarkSurface {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { app.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                }
                Text(DATA_STRIPS, style = MaterialTheme.typography.headlineMedium)
            }

            Box(
                Modifier.fillMaxWidth().weight(1f)
                    .clip(RoundedCornerShape(22.dp)).background(Ink),
                contentAlignment = Alignment.Center,
            ) {
                val p = preview
                if (p != null) {
                    Image(p.asImageBitmap(), null,
                        Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
                // Non-pro users see a "Preview" label over the rendered frame.
                if (!app.pro.isPro()) {
                    Text("Preview", style = MaterialTheme.typography.bodySmall,
                        color = Muted, modifier = Modifier.padding(12.dp))
                }
            }

            // Layout picker.
            val layouts = FrameLayout.entries
            // The pickers stop at the first and last layout instead of wrapping.
            val currentIdx = layouts.indexOf(options.layout)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = { if (currentIdx > 0) options = options.copy(layout = layouts[currentIdx - 1]) },
                    enabled = currentIdx > 0,
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.size(40.dp),
                ) { Icon(Icons.Filled.ChevronLeft, "Previous layout") }
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(options.layout.title, style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface)
                    Text(if (options.bottomBar) "Bottom bar" else "Full frame",
                        style = MaterialTheme.typography.bodySmall, color = Muted)
                }
                Spacer(Modifier.weight(1f))
                OutlinedButton(
                    onClick = { if (currentIdx < layouts.lastIndex) options = options.copy(layout = layouts[currentIdx + 1]) },
                    enabled = currentIdx < layouts.lastIndex,
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.size(40.dp),
                ) { Icon(Icons.Filled.ChevronRight, "Next layout") }
                Box(Modifier.padding(start = 20.dp).size(42.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable(enabled = !saving) {
                        // Set before launching, so the disabled clickable blocks a second save
                        // while this one runs.
                        saving = true
                        scope.launch {
                            val uri = withContext(Dispatchers.IO) {
                                // The saved file is rendered from the full image, not the proxy,
                                // with the options current at the moment of saving.
                                val full = renderFramed(image, meta, frameStudioCurrent(app, optionsState, placeState))
                                storeInch(context, full, meta?.date)
                            }
                            saving = false
                            // A null uri from storeInch is reported as a failed save.
                            if (uri != null) app.process.save(uri) else app.toast("Save failed")
                        }
                    },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Save, "Save framed", tint = Color.Black) }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
    // System back pops the screen the same way the on-screen back arrow does.
    BackHandler(onBack = { app.pop() })
}
