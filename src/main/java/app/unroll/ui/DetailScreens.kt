package app.unroll.ui

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.unroll.AppState
import app.unroll.source.Shot

@Composable
fun ShotPagerScreen(
    app: AppState, shots: List<Shot>, startId: String,
) {
    val session = app.session
    // indexOfFirst returns -1 when startId is absent; clamping opens the first shot instead.
    val start = shots.indexOfFirst { it.id == startId }.coerceAtLeast(0)
    // initialPage applies only on first composition; the lambda reads shots.size on each query.
    val pager = rememberPagerState(initialPage = start, pageCount = { shots.size })
    val showInfo = remember { mutableStateOf(true) }
    val loadingFrame = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Null when shots is empty or the current page falls past the list's end.
    val current = shots.getOrNull(pager.currentPage)

    DarkSurface {
  ShotPagerContent(pager, current, showInfo, shots, session, start, app, scope, loadingFrame)}
}

private fun isInfoShown(showInfo: MutableState<Boolean>) = showInfo.value

private fun setInfoShown(showInfo: MutableState<Boolean>, value: Boolean) {
    showInfo.value = value
}

private fun isLoadingFrame(loadingFrame: MutableState<Boolean>) = loadingFrame.value

private fun setLoadingFrame(loadingFrame: MutableState<Boolean>, value: Boolean) {
    loadingFrame.value = value
}
