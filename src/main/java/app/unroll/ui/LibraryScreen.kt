package app.unroll.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.Screen
import app.unroll.media.Previews
import app.unroll.source.CameraSession
import app.unroll.source.SessionStatus
import app.unroll.source.Shot

/** Text on a dark badge pill over a thumbnail. */
val badgeStyle = TextStyle(fontFamily = Mono.sans, fontWeight = FontWeight.ExtraBold, fontSize = 10.sp, color = Color.White)

/** A small dark pill laid over a thumbnail corner. */
@Composable
fun Badge(modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier.defaultMinSize(18.dp, 18.dp).background(Color.Black.copy(alpha = 0.6f), CircleShape)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** One opened roll: status, filters, the thumbnail grid, selection and import. */
@Composable
fun LibraryScreen(app: AppState, session: CameraSession) {
    var filter by rememberSaveable { mutableStateOf(ShotFilter.ALL) }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var menu by remember { mutableStateOf(false) }
    val shots = session.shots
    val shown = shots.filter(filter::matches)
    val picked = shots.filter { it.id in selected }

    Column(Modifier.fillMaxSize().background(Mono.c.bg)) {
        TopBar(session.name, onBack = { app.disconnect() }) {
            Box {
                IconButton(Ph.more, "More") { menu = true }
                DropdownMenu(menu, { menu = false }, containerColor = Mono.c.surface) {
                    DropdownMenuItem(ComposableSingletonsLibraryScreen.recapLabel, {
                        menu = false
                        app.push(Screen.Recap(picked.ifEmpty { shots.filter { it.isKeeper } }))
                    }, leadingIcon = ComposableSingletonsLibraryScreen.recapIcon)
                    DropdownMenuItem(ComposableSingletonsLibraryScreen.disconnectLabel, {
                        menu = false; app.disconnect()
                    }, leadingIcon = ComposableSingletonsLibraryScreen.disconnectIcon)
                }
            }
        }
        Row(
            Modifier.padding(horizontal = Mono.gutter, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (val st = session.status) {
                SessionStatus.Connecting -> { Spinner(size = 14.dp); CapsLabel("Connecting…") }
                is SessionStatus.Cataloging -> { Spinner(size = 14.dp); CapsLabel("Cataloguing… ${st.percent}%") }
                is SessionStatus.Failed -> Text(st.message, color = Mono.c.ink, fontSize = 14.sp)
                SessionStatus.Ready -> {
                    val total = shots.count { !it.isVideo }
                    CapsLabel("${session.kind.label} · ${shots.size} frames")
                    if (!session.scanComplete) CapsLabel("· reading ${session.scanned} of $total", color = Mono.c.faint)
                }
            }
        }
        TabStrip(ShotFilter.entries, filter, { it.label }, { f -> shots.count(f::matches) }) { filter = it }
        LazyVerticalGrid(
            GridCells.Adaptive(108.dp), Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(shown, key = { it.id }) { shot ->
                val on = shot.id in selected
                ShotCell(shot, session, on, Modifier.combinedClickable(
                    onClick = {
                        if (selected.isEmpty()) app.push(Screen.Detail(shown, shot.id))
                        else selected = if (on) selected - shot.id else selected + shot.id
                    },
                    onLongClick = { selected = if (on) selected - shot.id else selected + shot.id },
                ))
            }
        }
        val fresh = shots.filter(ShotFilter.NEW::matches)
        PrimaryButton(
            if (picked.isNotEmpty()) "Import ${picked.size} selected" else "Import ${fresh.size} new",
            Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            enabled = picked.isNotEmpty() || fresh.isNotEmpty(),
        ) {
            app.importShots(picked.ifEmpty { fresh })
            selected = emptySet()
        }
    }
}

/** A square thumbnail with its format, stars, lock, import badge and selection check. */
@Composable
private fun ShotCell(shot: Shot, session: CameraSession, on: Boolean, modifier: Modifier) {
    // Shown cells jump the metadata queue and load their thumbnail.
    LaunchedEffect(shot.id) {
        session.prioritize(shot)
        Previews.thumbnail(shot, session)
    }
    Box(
        modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp)).background(Mono.c.raised)
            .then(if (on) Modifier.border(3.dp, Mono.c.ink, RoundedCornerShape(6.dp)) else Modifier),
    ) {
        val thumb = shot.thumbnail
        if (thumb != null) {
            Image(thumb, null, Modifier.fillMaxSize().sharedPhoto(shot.id), contentScale = ContentScale.Crop)
        } else if (shot.isVideo) {
            PhIcon(Ph.video, null, Modifier.align(Alignment.Center), tint = Mono.c.faint)
        }
        Row(Modifier.align(Alignment.TopStart).padding(5.dp)) {
            repeat(shot.rating) { PhIcon(Ph.star, null, size = 10.dp, tint = Color.White) }
        }
        if (shot.isLocked) PhIcon(Ph.lock, "Protected", Modifier.align(Alignment.TopEnd).padding(5.dp), 12.dp, Color.White)
        Badge(Modifier.align(Alignment.BottomStart).padding(5.dp)) { Text(shot.formatBadge, style = badgeStyle) }
        AnimatedContent(shot.importState to shot.wasImported, Modifier.align(Alignment.BottomEnd).padding(5.dp),
            label = "import", content = ComposableSingletonsLibraryScreen.importBadge)
        AnimatedVisibility(on, Modifier.align(Alignment.Center).size(24.dp).background(Mono.c.ink, CircleShape)
            .padding(6.dp), content = ComposableSingletonsLibraryScreen.selectedCheck)
    }
}
