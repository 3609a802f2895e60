package app.unroll.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.unroll.AppState
import app.unroll.source.CameraSession
import app.unroll.source.Shot
import kotlin.math.abs

/** Swipe horizontally across all shots in the session; the starting page carries the shared-element key. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShotPagerScreen(
    shots: List<Shot>, session: CameraSession, initialIndex: Int,
    app: AppState,
) {
    // The upper bound is floored at 0 because coerceIn throws when max < min, which an empty list
    // would cause. With 5 shots, 7 becomes 4; with none, start is 0.
    val start = initialIndex.coerceIn(0, (shots.size - 1).coerceAtLeast(0))
    val pager = rememberPagerState(initialPage = start) { shots.size }
    // This is null when the list is empty, which blanks the title and keeps the overlay hidden.
    val current = shots.getOrNull(pager.currentPage)
    val scope = rememberCoroutineScope()
    val loadingFrame = rememberSaveable { mutableStateOf(false) }
    val showInfo = rememberSaveable { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(
            pager,
            modifier = Modifier.fillMaxSize().clickable { showInfo.value = !showInfo.value },
            beyondViewportPageCount = 1,
            pageSpacing = 12.dp,
        ) { page ->
            // abs(pageOffset) in [0f,1f] — 0 = the page resting exactly under us, 1 = fully off-screen.
            val off = abs((pager.currentPage - page) + pager.currentPageOffsetFraction).coerceIn(0f, 1f)
            Box(
                Modifier.graphicsLayer {
                    // Off-centre pages shrink to 88% and fade to half opacity. At off = 0.5, scale
                    // is 0.94 and alpha is 0.75.
                    val s = 1f - 0.12f * off
                    scaleX = s; scaleY = s
                    alpha = 1f - 0.5f * off
                }
            ) {
                // Only the page opened from carries the shared-element key, so the transition
                // matches a single preview.
                ShotPreview(shots[page], session, sharedKey = page == start)
            }
        }
        Column(Modifier.align(Alignment.TopStart)) {
            // Keyed on app so the back lambda stays the same instance across recompositions.
            TopBar(current?.primary?.name ?: "", onBack = remember(app) { { app.pop() } })
        }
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
