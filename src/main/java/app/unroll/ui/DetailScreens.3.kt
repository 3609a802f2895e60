package app.unroll.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.R
import app.unroll.media.Previews
import app.unroll.source.CameraSession
import app.unroll.source.Shot
import kotlinx.coroutines.launch

@Composable
fun ShotPagerScreen(
    app: AppState,
    shots: List<Shot>,
    startIndex: Int,
    session: CameraSession,
    scope: SharedTransitionScope,
    anim: AnimatedVisibilityScope,
    onBack: () -> Unit,
    onOpenUnroll: (Shot) -> Unit,
) {
    val pager = rememberPagerState(initialPage = startIndex) { shots.size }
    val loadingFrame = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val immersive = rememberSaveable { mutableStateOf(false) }
    // Only the page here may carry the shared-photo key. It changes only once a scroll stops, so
    // pages passed mid-swipe never take part in the shared transition.
    val settled = remember { mutableStateOf(startIndex) }

    // Keyed on both values so that a settle on the same page still updates the settled page.
    LaunchedEffect(pager.currentPage, pager.isScrollInProgress) {
        if (!pager.isScrollInProgress) settled.value = pager.currentPage
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            key = { shots[it].id },
            beyondViewportPageCount = 1,
        ) { page ->
            ShotPreview(shot = shots[page], session = session, sharedKey = page == settled.value)
        }

        AnimatedVisibility(visible = !immersive.value, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.align(Alignment.TopStart)) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(xy(horizontal = 4.dp, vertical = 4.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UnrollIcon(R.drawable.ic_close, contentDescription = "Close", size = 20.dp, tint = Hairline, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
                UnrollText(
                    text = "${pager.currentPage + 1}/${shots.size}",
                    mono = true,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(start = 6.dp),
                    color = Hairline,
                )
            }
        }

        // getOrNull covers a current page past the end when the list shrinks; the panel is then
        // skipped.
        val current = shots.getOrNull(pager.currentPage)
        AnimatedVisibility(visible = !immersive.value, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.align(Alignment.BottomStart)) {
            if (current != null) {
                val loading = loadingFrame.value
                // Rebuilt when the current shot changes, so the callback never predicts around a
                // stale id.
                val onFrame = remember(coroutineScope, current, session, app) {
                    { coroutineScope.launch { loadingFrame.value = true; app.predictAroundSafely(current.id); loadingFrame.value = false }; Unit }
                }
                ShotInfoPanel(app, current, loadingFrame = loading, onFrame = onFrame)
            }
        }
    }
}

@Composable
private fun ShotPreview(shot: Shot, session: CameraSession, sharedKey: Boolean) {
    // Keyed by shot id so a new shot starts empty and shows the loader again.
    val image = remember(shot.id) { mutableStateOf<Bitmap?>(null) }
    val loadMs = remember(shot.id) { mutableStateOf<Long?>(null) }
    LaunchedEffect(shot.id) {
        val t0 = System.currentTimeMillis()
        image.value = Previews.large(shot, session)
        // Measures the whole Previews.large call, fetch included.
        loadMs.value = System.currentTimeMillis() - t0
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The thumbnail stands in until the large preview arrives.
        val frame = image.value?.asImageBitmap() ?: shot.thumbnail
        if (frame != null) {
            // The height is clamped to 1 to avoid dividing by zero; 4000×3000 gives 1.33.
            val ratio = frame.width.toFloat() / frame.height.coerceAtLeast(1)
            val heroModifier = Modifier.fillMaxWidth().aspectRatio(ratio).then(if (sharedKey) Modifier.sharedPhoto(shot.id) else Modifier)
            Image(bitmap = frame, contentDescription = null, modifier = heroModifier, contentScale = ContentScale.Fit)
        }
        AnimatedVisibility(visible = image.value == null, enter = fadeIn(), exit = fadeOut()) {
            UnrollLoader(modifier = Modifier.padding(12.dp), color = Hairline)
        }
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

/**
 * Only a closed source is turned into a toast; a null message falls back to a reconnect hint.
 */
private suspend fun AppState.predictAroundSafely(shotId: String) {
    try {
        predictAround(shotId)
    } catch (closed: app.unroll.source.SourceClosedException) {
        showToast(closed.message ?: "Reconnect source")
    }
}
