/*
 * Builds the app's top-level surface from AppState. It turns the navigation stack and the open
 * library session into a keyed route, and animates between routes with a direction chosen by
 * depth. Above the screens it layers the paywall sheet with its scrim, the import HUD and the
 * toast. Back presses close the paywall first, then pop the stack, then disconnect. ImportHUD and
 * Toast read the shared importer state directly, and Toast clears the app's toast and the
 * importer's error once it has shown them.
 */
package app.unroll.ui

import android.content.Intent
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.Screen
import java.util.Locale
import kotlinx.coroutines.delay

/** The app chrome: route transitions, the paywall, the global import HUD, and the toast. */
@Composable
fun Root(app: AppState) {
    // The session is read once here for the back handler, the depth and the key. Screen content
    // below reads app.session again, so that it sees the live value.
    val session = app.session
    val topScreen = app.stack.lastOrNull()

    // Enabled only when something can be closed. On the home screen with no session, back falls
    // through to the system default.
    BackHandler(topScreen != null || session != null || app.showPaywall) {
        when {
            app.showPaywall -> app.showPaywall = false
            // The paywall is checked first, so a back press while it is open only hides it and
            // leaves the stack untouched. When pop reports false, the app disconnects.
            !app.pop() -> app.disconnect()    // back past the library disconnects
        }
    }

    // Each stacked screen counts one, and an open session counts one more. For example, two
    // screens over a library give 3, and home gives 0. The transition compares these numbers to
    // pick its direction.
    val depth = app.stack.size + (if (session != null) 1 else 0)
    // The stack size is part of the key, so pushing a Detail over a Detail still gives a new key,
    // such as "1:Detail" then "2:Detail". With an empty stack the key is "lib:<id>" when a session
    // is open, else "home".
    val routeKey = topScreen?.let { "${app.stack.size}:${it::class.simpleName}" }
        ?: session?.id?.let { "lib:$it" } ?: "home"
    // The route carries the session id, not the session, so the library branch below can tell
    // whether the session it was built for is still the current one.
    val route = Route(depth, routeKey, topScreen, session?.id)
    // Keyed by the route key, so each route's rememberSaveable state is kept while another route
    // is on top and restored when the same key returns.
    val saveableState = rememberSaveableStateHolder()

    val context = LocalContext.current
    // Remembered without keys, so it is read once while Root stays in composition. A later change
    // to the system setting is not picked up until then.
    val reduceMotion = remember { systemReducesMotion(context) }

    CompositionLocalProvider(LocalReduceMotion provides reduceMotion) {
    Box(Modifier.fillMaxSize().background(Mono.c.bg)) {
        SharedTransitionLayout {
            // A same or greater depth counts as forward. On a 1080 px wide screen, the new route
            // slides in from 360 px while the old one drifts to -135 px. Going back mirrors this,
            // and the scale change moves to the leaving screen.
            AnimatedContent(
                targetState = route,
                transitionSpec = {
                    val forward = targetState.depth >= initialState.depth
                    val spring = spring<IntOffset>(dampingRatio = 0.9f, stiffness = 400f)
                    if (forward) {
                        (slideInHorizontally(spring) { it / 3 } + fadeIn(tween(220))
                            + scaleIn(initialScale = 0.98f)) togetherWith
                            (slideOutHorizontally(spring) { -it / 8 } + fadeOut(tween(180)))
                    } else {
                        (slideInHorizontally(spring) { -it / 8 } + fadeIn(tween(220)))
                            .togetherWith(
                                slideOutHorizontally(spring) { it / 3 } + fadeOut(tween(180))
                                    + scaleOut(targetScale = 0.98f))
                    }
                },
                label = "nav",
                contentKey = { it.key },
            ) { r ->
                CompositionLocalProvider(
                    LocalShared provides this@SharedTransitionLayout,
                    LocalNavScope provides this@AnimatedContent,
                ) {
                    // Using the same key as contentKey ties each screen's saved state to exactly
                    // the route the animation tracks.
                    saveableState.SaveableStateProvider(r.key) {
                        // The live session is read here, not the one captured when the route was
                        // built.
                        val s = app.session
                        // Screens without arguments are matched by equality, the others by type. A
                        // null screen means the stack is empty.
                        when (val sc = r.screen) {
                            is Screen.Detail -> ShotPagerScreen(app, sc.shots, sc.startId)
                            is Screen.Frame -> FrameStudioScreen(app, sc.image, sc.meta, sc.location)
                            is Screen.Recap -> RecapScreen(app, sc.shots)
                            Screen.Recipes -> RecipesScreen(app)
                            is Screen.RecipeDetail -> RecipeDetailScreen(app, sc.id)
                            Screen.ClockSync -> ClockSyncScreen(app)
                            Screen.Settings -> SettingsScreen(app)
                            Screen.Walks -> WalksScreen(app)
                            // The library is shown only while the current session still has the
                            // route's id. An outgoing library route whose session has ended
                            // renders HomeScreen during its exit animation.
                            null -> if (s != null && r.sessionId == s.id) {
                                LibraryScreen(app, s)
                            } else {
                                HomeScreen(app)
                            }
                        }
                    }
                }
            }
        }

        // Paywall sheet: dim backdrop + sheet over the screens.
        val scrim by animateFloatAsState(if (app.showPaywall) 0.45f else 0f, tween(250), label = "scrim")
        // Composed only while the animated alpha is above zero, so the scrim fades out fully
        // before it is removed. Its click has no indication, blocks taps to the screens beneath,
        // and dismisses the paywall.
        if (scrim > 0f) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrim))
                    .clickable(remember { MutableInteractionSource() }, indication = null) {
                        app.showPaywall = false
                    },
            )
        }
        // The sheet enters from one full height below and leaves the same way, over 220 ms.
        AnimatedVisibility(
            app.showPaywall,
            enter = slideInVertically(spring(0.86f, 400f)) { it },
            exit = slideOutVertically(tween(220)) { it },
        ) {
            // The status bar inset plus 24 dp stays uncovered, so the dimmed screen shows above
            // the rounded top edge.
            Box(
                Modifier.fillMaxSize().statusBarsPadding().padding(top = 24.dp)
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)),
            ) {
                // The lambda is the sheet's close action and only clears the flag, so the scrim
                // and the sheet animate out together.
                PaywallSheet(app) { app.showPaywall = false }
            }
        }

        // Global import HUD — survives navigation; yields to an open paywall.
        if (!app.showPaywall) {
            // Lifted 92 dp above the navigation bar inset. Because this block is skipped while the
            // paywall is up, the HUD leaves composition then.
            Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 92.dp)) {
                ImportHUD(app)
            }
        }

        // Toast — action confirmations and import errors share one pill.
        Box(Modifier.align(Alignment.TopCenter).statusBarsPadding()) { Toast(app) }
    }
    }
}

/** The gallery-import HUD: live "importing x of y" + throughput, then the dwelled done state. */
@Composable
private fun ImportHUD(app: AppState) {
    // Read on every recomposition rather than copied, so the text, the counts and the bar follow
    // the importer's observable state.
    val importer = app.importer
    val context = LocalContext.current
    var showDone by remember { mutableStateOf(false) }
    val running = importer.isRunning

    val view = LocalView.current
    // Restarts whenever running flips. This also happens on first composition, so a HUD that
    // re-enters with a finished run on record shows the done card for five seconds again. If a new
    // run starts during the delay, the effect is cancelled, and visibility then rests on running.
    LaunchedEffect(running) {
        if (running) Haptics.press(view)
        if (!running && importer.lastFinishedRun != null) {
            Haptics.confirm(view)
            showDone = true
            delay(5000)
            showDone = false
        }
    }

    // Clamped because the value becomes a fillMaxWidth fraction, which must stay in 0..1.
    val animProgress by animateFloatAsState(
        targetValue = importer.progress.toFloat().coerceIn(0f, 1f),
        animationSpec = Mono.settle(),
        label = "hud",
    )
    // The card stays up while importing and for the dwell that follows, then slides out.
    val visible = running || showDone

    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(spring(0.7f, 400f)) { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp).fillMaxWidth()
                .card(RoundedCornerShape(22.dp), elevation = 18.dp),
        ) {
            Row(
                Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Switching running cross-fades between the progress text and the done summary
                // inside the same weighted slot.
                AnimatedContent(running, modifier = Modifier.weight(1f), label = "hudText") { r ->
                    if (r) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Importing ", color = Mono.c.ink, fontSize = 15.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                // Shows the item now in progress, counted from one. With 3 of 10
                                // done it reads "4 of 10", and minOf keeps it at "10 of 10" once
                                // all are done.
                                AnimatedCount(
                                    minOf(importer.completedInRun + 1, importer.totalInRun),
                                    Mono.data(15.sp, FontWeight.ExtraBold), Mono.c.ink,
                                )
                                Text(
                                    " of ${importer.totalInRun}", color = Mono.c.ink, fontSize = 15.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                            // Throughput, when known, wins and is rounded to whole MB/s, so 12.6
                            // shows as "13 MB/s". Otherwise the current item's name is shown, or
                            // nothing.
                            Text(
                                importer.throughputMBps?.let { String.format(Locale.US, "%.0f MB/s", it) }
                                    ?: importer.current?.primary?.name.orEmpty(),
                                color = Mono.c.dim, style = Mono.data(12.sp),
                            )
                        }
                    } else {
                        // With no finished run on record, the done side renders nothing.
                        importer.lastFinishedRun?.let { done ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                PhIcon(Ph.checkCircle, null, size = 26.dp)
                                Spacer(Modifier.width(10.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(
                                        "${done.count} saved to your library", color = Mono.c.ink,
                                        fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                                    )
                                    // Seconds use one decimal, so 12.34 gives "12.3 s". The second
                                    // part names the geotagged count when it is above zero, else
                                    // it says the originals are untouched.
                                    Text(
                                        String.format(Locale.US, "%.1f s", done.seconds) +
                                            (if (done.geotagged > 0) "  \u00b7  ${done.geotagged} with location"
                                            else "  \u00b7  originals untouched"),
                                        color = Mono.c.dim, style = Mono.data(12.sp),
                                    )
                                }
                            }
                        }
                    }
                }
                if (running) {
                    // This only asks the importer to cancel. The HUD switches to its done state
                    // when isRunning turns false.
                    OutlineChip("Cancel", onClick = { importer.cancelAll() })
                } else {
                    OutlineChip("Open", filled = true, onClick = {
                        runCatching {
                            // runCatching drops any exception from launching, such as no activity
                            // able to view images, so a failed open does nothing. NEW_TASK is
                            // added because the launch uses the composition's context.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    })
                }
            }
            // The track is shown only while running. The done card has no bar.
            if (running) {
                // Progress bar, animated toward the importer's progress.
                Box(
                    Modifier
                        .padding(start = 18.dp, end = 18.dp, bottom = 14.dp)
                        .fillMaxWidth().height(4.dp)
                        .clip(CircleShape).background(Mono.c.raised),
                ) {
                    // Fills the fraction animProgress of the track's width, so the bar eases
                    // toward each new value instead of jumping.
                    Box(
                        Modifier.fillMaxWidth(animProgress).height(4.dp)
                            .background(Mono.c.ink, CircleShape),
                    )
                }
            }
        }
    }
}

/**
 * Visibility follows the current text, while the label shows a remembered copy, so the pill keeps
 * its words while sliding out after the text is cleared.
 */
@Composable
private fun Toast(app: AppState) {
    // Shows the action toast, else the importer's last error, for 3s;
    // both are cleared afterwards.
    val text = app.toast ?: app.importer.lastError
    // Holds the last non-null text. This is the copy the pill still shows during its exit
    // animation.
    var shown by remember { mutableStateOf<String?>(null) }
    // A new text restarts the effect and the three-second timer.
    LaunchedEffect(text) {
        if (text != null) {
            shown = text
            delay(3000)
            // Both sources are cleared together, so an importer error that was waiting behind a
            // toast is dropped with it.
            app.toast = null
            app.importer.lastError = null
        }
    }
    // Enters downward from above its own height and leaves upward, with a stiff, bouncy spring for
    // the entry.
    AnimatedVisibility(
        text != null,
        enter = slideInVertically(spring(0.65f, 1500f)) { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        Text(
            shown ?: "",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
                .card(RoundedCornerShape(18.dp), elevation = 16.dp)
                .background(Mono.c.ink)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            color = Mono.c.bg, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
    }
}
