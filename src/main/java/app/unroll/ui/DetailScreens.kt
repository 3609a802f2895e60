/*
 * Shows two full-screen detail views: a swipeable pager over a session's shots with a collapsible
 * info panel, and a frame studio that renders a framed copy of one image. ShotPagerScreen holds
 * the pager state, the info-visibility flag and the frame-loading flag, and passes them to
 * ShotPagerContent. ShotPagerContent draws each page with ShotPreview and the info panel for the
 * current shot; the panel's Frame button launches openShotFrame on the screen's scope.
 * FrameStudioScreen keeps its options and resolved place name in MutableState holders. Its effects
 * first build a downscaled proxy, then re-render the preview whenever an option, the proxy, the
 * place or Pro status changes; the pickers, chips and top-bar actions all read and write those
 * same holders.
 */
package app.unroll.ui

import android.content.Context
import android.graphics.Bitmap
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.core.FilmRecipe
import app.unroll.core.Fix
import app.unroll.core.FrameAspect
import app.unroll.core.FrameOptions
import app.unroll.core.FrameStyle
import app.unroll.core.ShotMeta
import app.unroll.media.Previews
import app.unroll.source.CameraSession
import app.unroll.source.FileLocation
import app.unroll.source.ImportState
import app.unroll.source.Shot
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry point for browsing shots. It finds the starting page from startId and creates the pager,
 * the info-overlay flag (shown at first) and the frame-loading flag. These are remembered here, so
 * they persist as pages change, and the frame-loading flag is shared by every page's info panel.
 */
@Composable
fun ShotPagerScreen(
    app: AppState, shots: List<Shot>, startId: String,
) {
    val session = app.session
    // An id that is not in the list gives -1 from indexOfFirst, which is clamped to page 0. For an
    // empty list, start is 0 and pageCount is 0, so current below is null.
    val start = shots.indexOfFirst { it.id == startId }.coerceAtLeast(0)
    val pager = rememberPagerState(initialPage = start, pageCount = { shots.size })
    val showInfo = remember { mutableStateOf(true) }
    val loadingFrame = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // currentPage flips to the neighbour partway through a swipe, so the title, counter and info
    // panel follow the finger, while the shared-element key follows the settled page instead.
    val current = shots.getOrNull(pager.currentPage)

    DarkSurface {
  // The screen's coroutine scope is passed down, so a Frame load started from the overlay is not
  // cancelled when the overlay hides.
  ShotPagerContent(pager, current, showInfo, shots, session, start, app, scope, loadingFrame)}
}

/** Swipe horizontally across all shots in the session; the settled page carries the shared-element key. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ShotPagerContent(
    pager: PagerState, current: Shot?, showInfo: MutableState<Boolean>, shots: List<Shot>,
    session: CameraSession?, start: Int, app: AppState, scope: CoroutineScope,
    loadingFrame: MutableState<Boolean>,
) {
    // Starts at the opening page so the first composition already tags the right preview for the
    // shared-element transition.
    val settled = remember { mutableStateOf(start) }

    LaunchedEffect(pager.currentPage, pager.isScrollInProgress) {
        // Written only once scrolling stops, so the shared key stays on the previous page for the
        // whole drag and moves in one step when the pager comes to rest.
        if (!pager.isScrollInProgress) settled.value = pager.currentPage
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Tapping anywhere on the pager toggles the info overlay. Keying pages by shot id keeps
        // each page's remembered preview bitmap with its shot, and one extra page on each side is
        // composed ahead so neighbours are loading before they scroll into view.
        HorizontalPager(
            pager,
            modifier = Modifier.fillMaxSize().clickable { showInfo.value = !showInfo.value },
            key = { shots[it].id },
            beyondViewportPageCount = 1,
            pageSpacing = 12.dp,
        ) { page ->
            // abs(pageOffset) in [0f,1f] — 0 = the page resting exactly under us, 1 = fully off-screen.
            val off = abs((pager.currentPage - page) + pager.currentPageOffsetFraction).coerceIn(0f, 1f)
            Box(
                Modifier.graphicsLayer {
                    // The distance drives both scale and alpha: at 0.5 the page is scaled to 0.94
                    // with alpha 0.75, and at 1 it is scaled to 0.88 with alpha 0.5, so the
                    // resting page is always full size and opaque.
                    val s = 1f - 0.12f * off
                    scaleX = s; scaleY = s
                    alpha = 1f - 0.5f * off
                }
            ) {
                // Only the settled page carries the shared-element key, so the transition
                // matches a single preview.
                ShotPreview(shots[page], session, sharedKey = page == settled.value)
            }
        }
        Column(Modifier.align(Alignment.TopStart)) {
            // The title is blank while no shot is current. The back callback is remembered against
            // app so the same lambda instance is passed on every recomposition.
            TopBar(current?.primary?.name ?: "", onBack = remember(app) { { app.pop() } }) {
                Text(
                    text = "${pager.currentPage + 1}/${shots.size}",
                    maxLines = 1,
                    modifier = Modifier.padding(end = 12.dp),
                    color = Mono.c.dim,
                    style = Mono.data(13.sp),
                )
            }
        }
        // Hidden either by the user's tap toggle or when there is no current shot. It slides by
        // half its own height while fading.
        AnimatedVisibility(
            visible = showInfo.value && current != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(Mono.press(), initialOffsetY = { it / 2 }) + fadeIn(),
            exit = slideOutVertically(Mono.settle(), targetOffsetY = { it / 2 }) + fadeOut(),
        ) {
            ShotPagerInfoOverlay(current, app, scope, session, loadingFrame, this)
        }
    }
}

/** The info panel of the current shot; its Frame button opens the shot in the frame studio. */
@Composable
private fun ShotPagerInfoOverlay(
    current: Shot?, app: AppState, scope: CoroutineScope, session: CameraSession?,
    loadingFrame: MutableState<Boolean>, anim: AnimatedVisibilityScope,
) {
            if (current != null) {
                // Reading the flag here makes the panel recompose when a frame load starts or
                // finishes, so the Frame button's busy state follows it.
                val loading = loadingFrame.value
                // Rebuilt when the current shot changes, so the callback never frames a stale shot.
                val onFrame = remember(scope, current, session, app) {
                    { scope.launch { openShotFrame(current, session, app, loadingFrame) }; Unit }
                }
                // onFrame launches openShotFrame, which receives the loadingFrame holder itself
                // rather than the boolean read above.
                ShotInfoPanel(app, current, loadingFrame = loading, onFrame = onFrame)
            }
}

@Composable
private fun ShotPreview(shot: Shot, session: CameraSession?, sharedKey: Boolean) {
    // Both holders are keyed by shot id, so a page reused for another shot starts empty again
    // instead of showing the old bitmap or timing.
    val image = remember(shot.id) { mutableStateOf<Bitmap?>(null) }
    val loadMs = remember(shot.id) { mutableStateOf<Long?>(null) }
    LaunchedEffect(shot.id) {
        // Measures the wall-clock time of Previews.large for this shot, including any network
        // fetch, and stores it only after the call returns.
        val t0 = System.currentTimeMillis()
        image.value = Previews.large(shot, session)
        loadMs.value = System.currentTimeMillis() - t0
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The thumbnail is shown until the large preview arrives. If neither exists, only the
        // spinner is drawn.
        val frame = image.value?.asImageBitmap() ?: shot.thumbnail
        if (frame != null) {
            // Clamping the height to at least 1 avoids a division by zero. For example, a 4000 ×
            // 3000 frame gives a ratio of 1.333, so the image fills the width with a matching
            // height.
            val ratio = frame.width.toFloat() / frame.height.coerceAtLeast(1)
            // The shared-photo modifier is attached only when this page holds the key, so at most
            // the settled page takes part in the transition.
            val heroModifier = Modifier.fillMaxWidth().aspectRatio(ratio).then(if (sharedKey) Modifier.sharedPhoto(shot.id) else Modifier)
            Image(bitmap = frame, contentDescription = null, modifier = heroModifier, contentScale = ContentScale.Fit)
        }
        // The spinner stays visible until the large preview is loaded, even while the thumbnail is
        // already on screen.
        AnimatedVisibility(visible = image.value == null, enter = fadeIn(), exit = fadeOut(),
            content = ComposableSingletonsDetailScreens.loadingSpinner)
        // Fetch time, shown only for remote shots.
        loadMs.value?.let { ms ->
            if (shot.primary.isRemote) Text(
                text = "$ms ms",
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 100.dp, end = 10.dp)
                    .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 6.dp, vertical = 3.dp),
                color = Color.White.copy(alpha = 0.7f),
                style = Mono.data(11.sp),
            )
        }
    }
}

@Composable
private fun ShotInfoPanel(app: AppState, shot: Shot, loadingFrame: Boolean, onFrame: () -> Unit) {
    val ctx = LocalContext.current
    // Metadata may be absent. Each section below then falls back or is skipped, and the header
    // shows "Unknown camera".
    val m = shot.meta
    var showRecipe by remember { mutableStateOf(false) }
    var showExif by remember { mutableStateOf(false) }

    // The card is capped at 560dp and scrolls inside that cap. animateContentSize smooths the
    // height change when the recipe or EXIF section expands.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp).navigationBarsPadding().padding(bottom = 8.dp)
            .card(shape = RoundedCornerShape(26.dp))
            .heightIn(max = 560.dp).verticalScroll(rememberScrollState()).animateContentSize(Mono.settle()),
    ) {
        Column(Modifier.padding(horizontal = Mono.gutter).padding(top = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // ── Identity + rating ────────────────────────────────────────
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(m?.cameraName ?: "Unknown camera", color = Mono.c.ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    m?.lens?.let { Text(it, color = Mono.c.dim, fontSize = 13.sp) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A rating of 0 or less draws no stars at all, rather than five hollow ones.
                    if (shot.rating > 0) StarRow(shot.rating)
                    if (shot.isLocked) PhIcon(Ph.lock, "Protected", size = 13.dp)
                }
            }

            // ── Exposure triangle ────────────────────────────────────────
            if (m != null && m.exposureLine.isNotEmpty()) {
                Column {
                    Hairline()
                    Row(Modifier.padding(vertical = 10.dp)) {
                        // Missing parts are dropped by listOfNotNull, and each remaining part gets
                        // an equal weight. Three known values therefore each take a third of the
                        // width, clipped rather than wrapped.
                        listOfNotNull(m.focalText, m.apertureText, m.shutterText, m.isoText, m.biasText).forEach { part ->
                            Text(part, color = Mono.c.ink, style = Mono.data(15.sp, FontWeight.ExtraBold),
                                maxLines = 1, overflow = TextOverflow.Clip, modifier = Modifier.weight(1f))
                        }
                    }
                    Hairline()
                }
            }

            // ── Film + Exposure (expandable) ─────────────────────────────
            m?.recipe?.let { r -> RecipeSummary(r, showRecipe) { showRecipe = !showRecipe } }
                ?: m?.look?.let { DataRow("Look", it) }
            // ExifSummary itself draws nothing when none of its fields are known.
            if (m != null) ExifSummary(m, showExif) { showExif = !showExif }

            // ── Meta strip ───────────────────────────────────────────────
            Row {
                Text(app.locationSource(shot), color = Mono.c.dim, style = Mono.data(11.sp))
                Spacer(Modifier.weight(1f))
                // Shots reached over HTTP show "Wi-Fi" in place of a byte size. Others show
                // totalBytes formatted for the device locale by the platform formatter.
                val size = if (shot.primary.location is FileLocation.Http) "Wi-Fi" else Formatter.formatShortFileSize(ctx, shot.totalBytes)
                Text("${shot.formatBadge}  $size", color = Mono.c.dim, style = Mono.data(11.sp))
            }

            // ── Actions ──────────────────────────────────────────────────
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Checked in order: an imported shot reads "In library" whatever its import state
                // is. The RAW wording appears only when a RAW file exists and the setting to
                // include RAW is on.
                val importLabel = when {
                    shot.wasImported -> "In library"
                    shot.importState == ImportState.Queued -> "Queued"
                    shot.importState is ImportState.Importing -> "Importing…"
                    shot.importState is ImportState.Failed -> "Retry import"
                    shot.raw != null && app.settings.includeRAW -> "Import JPG + RAW"
                    else -> "Import"
                }
                // A failed import can always be retried.
                val importDone = (shot.wasImported || shot.importState != ImportState.None) && shot.importState !is ImportState.Failed
                // A failed state is reset to None before importShots is called, so the retry goes
                // through the same path as a fresh import.
                PrimaryButton(importLabel, Modifier.weight(1f), enabled = !importDone, onClick = {
                    if (shot.importState is ImportState.Failed) shot.importState = ImportState.None
                    app.importShots(listOf(shot))
                })
                // Videos cannot be framed. The button shows busy while any frame load started from
                // this pager is running.
                SecondaryButton("Frame", Modifier.width(110.dp), enabled = !shot.isVideo, busy = loadingFrame, onClick = onFrame)
            }
        }
    }
}

/** Filled stars up to the rating, hollow ones after, five in all. */
@Composable
private fun StarRow(rating: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // For a rating of 3, indices 0 to 2 are filled and 3 to 4 are hollow. A rating above 5
        // still draws only five filled stars.
        repeat(5) { PhIcon(if (it < rating) Ph.star else Ph.starOutline, null, size = 13.dp) }
    }
}

// RecipeSummary: a tappable header showing the film simulation, a settings count and a
// disclosure marker, plus an animated section that lists the remaining recipe rows when expanded.
@Composable
fun RecipeSummary(recipe: FilmRecipe, expanded: Boolean, onToggle: () -> Unit) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                CapsLabel("Recipe")
                Text(recipe.filmSimulation, color = Mono.c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text(
                if (expanded) "Hide" else "${recipe.rows.size - 1} settings",
                color = Mono.c.dim,
                style = Mono.data(11.sp)
            )
            Disclosure(expanded)
        }
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(Mono.settle()) + fadeIn(),
            exit = shrinkVertically(Mono.settle()) + fadeOut()
        ) {
            // The first row is the film simulation shown in the header.
            Column(Modifier.padding(top = 6.dp)) {
                // Each row is destructured as a label and a value.
                recipe.rows.drop(1).forEach { (l, v) -> DataRow(l, v) }
            }
        }
    }
}

// EXIF summary: gathers the shot's metadata into label/value rows and draws
// a header that expands to reveal them. Shows nothing when no field is known.
@Composable
private fun ExifSummary(meta: ShotMeta, expanded: Boolean, onToggle: () -> Unit) {
    // Each field is added only when it is known, in a fixed order. The list's size is the count
    // shown in the collapsed header.
    val rows = buildList {
        // The capture time is converted to the device's default time zone. It is formatted with
        // the device locale as day, abbreviated month and year, then two spaces and 24-hour time.
        meta.captureDate()?.let { add("Captured" to it.atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM yyyy  HH:mm:ss", Locale.getDefault()))) }
        meta.offsetTime?.let { add("Time zone" to it) }
        meta.lens?.let { add("Lens" to it) }
        meta.focalLength35?.let { add("35mm equiv." to "${it}mm") }
        meta.biasText?.let { add("Exposure comp." to it) }
        if (meta.width != null && meta.height != null) add("Pixels" to "${meta.width} × ${meta.height}")
        if (meta.latitude != null && meta.longitude != null)
            // Locale.US keeps the decimal separator a dot on every device. Five decimals turn 51.5
            // and −0.12 into "51.50000, -0.12000".
            add("GPS" to String.format(Locale.US, "%.5f, %.5f", meta.latitude, meta.longitude))
        meta.look?.let { add("Look" to it) }
    }
    // With no known fields, the header is skipped as well, so no empty "0 fields" row is drawn.
    if (rows.isEmpty()) return
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onToggle() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CapsLabel("EXIF", modifier = Modifier.weight(1f))
            Text(if (expanded) "Hide" else "${rows.size} fields",
                color = Mono.c.dim, style = Mono.data(11.sp))
            Disclosure(expanded)
        }
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(animationSpec = Mono.settle()) + fadeIn(),
            exit = shrinkVertically(animationSpec = Mono.settle()) + fadeOut(),
        ) {
            Column(modifier = Modifier.padding(top = 6.dp)) {
                rows.forEach { (k, v) -> DataRow(k, v) }
            }
        }
    }
}

/**
 * Frame studio: preview the framed shot (crossfading as the options change), choose a style and
 * an aspect ratio, and toggle the overlay fields.
 */
@Composable
fun FrameStudioScreen(app: AppState, image: Bitmap, meta: ShotMeta?, location: Fix?) {
    // The context is needed for the place lookup, share and save.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Options and place are held as State objects so currentOptions can be handed the holders
    // and read their current values when the save coroutine runs, not the values captured when the
    // click lambda was composed.
    val optionsState = remember { mutableStateOf(app.settings.frameOptions) }
    var options by optionsState
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var proxy by remember { mutableStateOf<Bitmap?>(null) }
    val placeState = remember { mutableStateOf<String?>(null) }
    var place by placeState
    // The saving flag is shared with the top-bar actions, which label and disable Save with it.
    val saving = remember { mutableStateOf(false) }

    // Coordinates: shot coordinates first, the given location second.
    val here = meta?.let { m ->
        if (m.latitude != null && m.longitude != null) Fix(m.latitude!!, m.longitude!!, 0.0) else null
    } ?: location

    // Build the proxy and resolve the place once.
    LaunchedEffect(Unit) {
        // The proxy is built once, off the main thread. Every preview render uses it instead of
        // the full-size image, which is passed to share and save instead.
        proxy = withContext(Dispatchers.Default) { scaleForFrame(image) }
        // Without coordinates no place is resolved, so place stays null and the Place chip is
        // never shown.
        val fix = here ?: return@LaunchedEffect
        place = withContext(Dispatchers.IO) { placeName(context, fix) }
    }

    // Re-render the preview whenever options, pro status, proxy or place change.
    LaunchedEffect(options, proxy, place, app.pro.isPro) {
        val img = proxy ?: return@LaunchedEffect
        // Options are persisted with placeName cleared, so the resolved place is never saved into
        // settings.
        app.settings.frameOptions = options.copy(placeName = null)
        // The options are read through the holders at this point, so the render sees the latest
        // place as well as the latest options.
        val current = currentOptions(app, optionsState, placeState)
        preview = withContext(Dispatchers.Default) { renderFrame(img, meta, current) }
    }

    DarkSurface {
    Column(Modifier.fillMaxSize().background(Color(0xFF121212))) {
        TopBar(
            title = "Frame",
            onBack = { app.pop() },
            backIcon = Ph.close,
            actions = { FrameTopBarActions(scope, context, image, meta, app, optionsState, placeState, saving) })

        // Preview: crossfades and scales in whenever the framed bitmap changes.
        Box(
            Modifier.weight(1f).fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The preview starts as null and each new bitmap crossfades in: it fades in over 220ms
            // while scaling up from 0.97, as the old one fades out over 160ms.
            AnimatedContent(
                targetState = preview,
                transitionSpec = remember { {
                    (fadeIn(tween(220)) + scaleIn(
                        Mono.press(),
                        0.97f
                    )) togetherWith fadeOut(tween(160))
                } },
                label = "frame",
                content = ComposableSingletonsDetailScreens.frameImage,
            )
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
                // Styles are listed in their enum declaration order, and the row scrolls
                // horizontally when it overflows.
                FrameStyle.entries.forEach { style ->
                    val selected = options.style == style
                    // A style is locked only while it is a Pro style and the user lacks Pro, so
                    // buying Pro unlocks it on the next recomposition.
                    val locked = style.isPro && !app.pro.isPro
                    Column(
                        Modifier.clickable(
                            onClick = remember(locked, app, style) {
                                { applyStyle(locked, app, style, optionsState) }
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
                CapsLabel("Ratio", Modifier.width(64.dp))
                // Each ratio gets an equal share of the width left after the 64dp label.
                FrameAspect.entries.forEach { aspect ->
                    val selected = options.aspect == aspect
                    Column(
                        Modifier.weight(1f).clickable(onClick = remember(aspect) {
                            { applyAspect(aspect, optionsState) }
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
                // Each chip's lambda is remembered without keys. It stays correct because options
                // is delegated to optionsState, so the copy is made from the current value when
                // the chip is toggled.
                ChipToggle(
                    "Dark",
                    options.dark,
                    remember { { options = options.copy(dark = it) } })
                ChipToggle(
                    "Exposure",
                    options.showExposure,
                    remember { { options = options.copy(showExposure = it) } })
                ChipToggle(
                    if (meta?.recipe != null) "Recipe" else "Look",
                    options.showRecipe,
                    remember { { options = options.copy(showRecipe = it) } })
                ChipToggle(
                    "Date",
                    options.showDate,
                    remember { { options = options.copy(showDate = it) } })
                // Shown only after a place name has been resolved. showPlace itself may still be
                // set from the saved options when the chip is hidden.
                if (place != null) ChipToggle(
                    "Place",
                    options.showPlace,
                    remember { { options = options.copy(showPlace = it) } })
            }

        }
    }
    }
    // System back pops the screen the same way the on-screen back arrow does; an open paywall
    // is closed first by Root.
    BackHandler(enabled = !app.showPaywall, onBack = { app.pop() })
}

/**
 * Share and Save actions of the frame studio's top bar. Both launch on [scope];
 * Save is disabled while a save is in progress.
 */
@Composable
private fun RowScope.FrameTopBarActions(
    scope: CoroutineScope,
    context: Context,
    image: Bitmap,
    meta: ShotMeta?,
    app: AppState,
    options: MutableState<FrameOptions>,
    place: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Share launches on the studio's scope and passes the full-size image along with the option
    // and place holders, not their current values.
    IconButton(
        icon = Ph.share, contentDescription = "Share",
        onClick = { scope.launch { shareFullFrame(context, image, meta, app, options, place) } },
    )
    // Save launches on the same scope. The label and enabled state follow the saving holder that
    // saveFrameFull receives.
    TextAction(
        text = if (saving.value) "Saving…" else "Save",
        bold = true,
        enabled = !saving.value,
        onClick = { scope.launch { saveFrameFull(app, saving, image, meta, options, place, context) } },
    )
}

// Locked styles open the paywall instead of being applied.
private fun applyStyle(locked: Boolean, app: AppState, style: FrameStyle, options: MutableState<FrameOptions>) {
    // Applying writes a copied options value into the holder. Because options is a key of the
    // render effect, that write triggers a new preview.
    if (locked) app.showPaywall = true else options.value = options.value.copy(style = style)
}

private fun applyAspect(aspect: FrameAspect, options: MutableState<FrameOptions>) {
    // Only the aspect changes. The copied value replaces the holder's value, and that write
    // triggers the preview re-render.
    options.value = options.value.copy(aspect = aspect)
}
