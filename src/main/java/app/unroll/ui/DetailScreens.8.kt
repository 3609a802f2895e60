package app.unroll.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.unroll.AppState
import app.unroll.core.FrameAspect
import app.unroll.core.FrameOptions
import app.unroll.core.FrameStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Frame studio: preview the framed shot (crossfading as the options change), choose a style and
 * an aspect ratio, and toggle the overlay fields.
 */
@Composable
fun FrameStudioScreen(app: AppState, index0: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stripIndex by app.stripIndex.collectAsState()
    // An out-of-range index0 falls back to the strip index. maxOf(..., 0) keeps the upper bound
    // from dropping to -1 when completed is empty, because coerceIn(0, -1) would throw. For
    // example, a size of 0 gives coerceIn(0, 0), which is 0.
    val idx = index0.takeIf { it in app.completed.indices } ?: stripIndex.coerceIn(0, maxOf(app.completed.size - 1, 0))
    val group = remember(app, idx) { app.stripGroup(idx) }
    // Going back runs in an effect rather than during composition. The return stops the rest of
    // the screen from reading group[...] on an empty list.
    if (group.isEmpty()) { LaunchedEffect(Unit) { app.back() }; return }
    // The shot to frame: the middle one of this strip.
    val shot = group[group.size / 2]
    val image = shot.image
    val meta = shot.meta

    // Starts from the saved last style and aspect. It is remembered without keys, so edits survive
    // recomposition.
    var options by remember { mutableStateOf(FrameOptions(style = app.prefs.lastStyle, aspect = app.prefs.lastAspect)) }
    var place by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }

    // Render the framed preview off the main thread.
    LaunchedEffect(options) {
        // Keyed on options, so each change cancels any render still running and starts a new one.
        // The previous bitmap stays on screen until the new one is assigned, so the preview never
        // blanks between edits.
        preview = withContext(Dispatchers.Default) { withFrame(image, meta, options) }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF121212))) {
        TopBar(
            title = "Frame",
            onBack = { app.pop() },
            backIcon = Ph.close,
            trailing = {
                // While saving, a small spinner replaces the share menu.
                if (saving) CircularProgressIndicator(
                    Modifier.size(22.dp),
                    color = Mono.c.accent,
                    strokeWidth = 2.dp,
                ) else {
                    // This state lives inside the not-saving branch. It is dropped while the
                    // spinner shows, so the menu comes back closed.
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        PhIcon(
                            IconSet.share,
                            "Save or share",
                            modifier = Modifier.clickable { menu = true }.padding(8.dp),
                            tint = Mono.c.accent,
                        )
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(text = { Text("Share") }, onClick = {
                                menu = false; scope.launch {
                                    shareImage(
                                        context,
                                        image,
                                        meta,
                                        options
                                    )
                                }
                            })
                        }
                    }
                }
            })

        // Preview: crossfades and scales in whenever the framed bitmap changes.
        Box(
            Modifier.weight(1f).fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Keyed on bitmap identity. A null target, before the first render finishes, shows the
            // spinner box instead of an image.
            AnimatedContent(
                targetState = preview,
                transitionSpec = remember { {
                    (fadeIn(tween(220)) + scaleIn(
                        Mono.press(),
                        0.97f
                    )) togetherWith fadeOut(tween(160))
                } },
                label = "frame",
            ) { bmp ->
                if (bmp != null) Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                ) else
                    Box(Modifier.height(190.dp), contentAlignment = Alignment.Center) {
                        PhSpinner(color = Mono.c.accent)
                    }
            }
        }

        Hairline()

        Column(
            Modifier.padding(top = 14.dp, bottom = 8.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Style picker; Pro styles show a lock.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Mono.gutter),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top
            ) {
                FrameStyle.entries.forEach { style ->
                    val selected = options.style == style
                    val locked = style.isPro && !app.pro.isPro
                    // The click lambda is re-created when locked changes, so buying Pro unlocks
                    // the style without leaving the screen. A locked style opens the paywall and
                    // leaves options unchanged.
                    Column(
                        Modifier.clickable(
                            onClick = remember(locked, app, style) {
                                {
                                    if (locked) app.openPaywall("pro-style")
                                    else options = options.copy(style = style)
                                }
                            }),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                style.label,
                                color = if (selected) Mono.c.ink else Mono.c.dim,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                            )
                            if (locked) PhIcon(Ph.lock, "Pro", size = 11.dp, tint = Mono.c.dim)
                        }
                        Spacer(Modifier.height(7.dp))
                        // Unselected underlines are drawn transparent rather than left out. This
                        // keeps every column the same height, so labels do not shift when the
                        // selection moves.
                        Box(
                            Modifier.height(1.5.dp).width(40.dp)
                                .background(if (selected) Mono.c.ink else Color.Transparent)
                        )
                    }
                }
            }

            // Aspect ratio picker.
            Row(
                Modifier.padding(horizontal = Mono.gutter),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The label keeps a fixed 64dp. The aspect columns split the rest evenly through
                // weight(1f).
                CapsLabel("Ratio", Modifier.width(64.dp))
                FrameAspect.entries.forEach { aspect ->
                    val selected = options.aspect == aspect
                    Column(
                        Modifier.weight(1f).clickable(onClick = remember(aspect) {
                            { options = options.copy(aspect = aspect) }
                        }).heightIn(min = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            aspect.label,
                            style = Mono.data(13.sp, if (selected) FontWeight.SemiBold else FontWeight.Normal),
                            color = if (selected) Mono.c.ink else Mono.c.dim,
                        )
                        Spacer(Modifier.height(6.dp))
                        Box(
                            Modifier.height(1.5.dp).width(28.dp)
                                .background(if (selected) Mono.c.ink else Color.Transparent)
                        )
                    }
                }
            }
            // Overlay toggles: Dark, Exposure, Recipe/Look, Date, and Place when one is known.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Mono.gutter),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Without keys this lambda is created once. It reads options through the state
                // delegate when it runs, so each toggle copies the current options rather than the
                // first ones.
                ChipToggle(
                    "Dark",
                    options.dark,
                    remember { { options = options.copy(dark = it) } })
                ChipToggle(
                    "Exposure",
                    options.showExposure,
                    remember { { options = options.copy(showExposure = it) } })
                // meta may be null. In that case, or when there is no recipe, the chip reads
                // "Look".
                ChipToggle(
                    if (meta?.recipe != null) "Recipe" else "Look",
                    options.showRecipe,
                    remember { { options = options.copy(showRecipe = it) } })
                ChipToggle(
                    "Date",
                    options.showDate,
                    remember { { options = options.copy(showDate = it) } })
                if (place != null) ChipToggle(
                    "Place",
                    options.showPlace,
                    remember { { options = options.copy(showPlace = it) } })
            }

        }
    }
}
