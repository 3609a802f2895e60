package app.unroll.ui

import android.text.format.Formatter
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.source.FileLocation
import app.unroll.source.ImportState
import app.unroll.source.Shot

@Composable
private fun ShotInfoPanel(app: AppState, shot: Shot, loadingFrame: Boolean, onFrame: () -> Unit) {
    val ctx = LocalContext.current
    val m = shot.meta
    // These flags are remembered without a key, so an expanded section stays open when a different
    // shot is shown in the same panel.
    var showRecipe by remember { mutableStateOf(false) }
    var showExif by remember { mutableStateOf(false) }

    // navigationBarsPadding comes before card so the card sits above the system bar. heightIn caps
    // the card at 560dp before verticalScroll, which needs that bound to scroll.
    // animateContentSize comes last so it animates the card as sections expand.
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
                    // A rating of zero or less shows no stars.
                    if (shot.rating > 0) StarRow(shot.rating)
                    if (shot.isLocked) PhIcon(Ph.lock, "Protected", size = 13.dp)
                }
            }

            // ── Exposure triangle ────────────────────────────────────────
            if (m != null && m.exposureLine.isNotEmpty()) {
                Column {
                    Hairline()
                    Row(Modifier.padding(vertical = 10.dp)) {
                        // Missing exposure values are dropped, and the rest share the row equally;
                        // three values get a third each and clip without an ellipsis.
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
            if (m != null) ExifSummary(m, showExif) { showExif = !showExif }

            // ── Meta strip ───────────────────────────────────────────────
            Row {
                Text(app.locationSource(shot), color = Mono.c.dim, style = Mono.data(11.sp))
                Spacer(Modifier.weight(1f))
                // Shots on an Http location show "Wi-Fi" in place of a byte size.
                val size = if (shot.primary.location is FileLocation.Http) "Wi-Fi" else Formatter.formatShortFileSize(ctx, shot.totalBytes)
                Text("${shot.formatBadge}  $size", color = Mono.c.dim, style = Mono.data(11.sp))
            }

            // ── Actions ──────────────────────────────────────────────────
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The checks run in order, so "In library" wins over any import state.
                val importLabel = when {
                    shot.wasImported -> "In library"
                    shot.importState == ImportState.Queued -> "Queued"
                    shot.importState is ImportState.Importing -> "Importing…"
                    shot.importState is ImportState.Failed -> "Retry import"
                    // The JPG + RAW label needs both a RAW companion and the includeRAW setting.
                    shot.raw != null && app.settings.includeRAW -> "Import JPG + RAW"
                    else -> "Import"
                }
                // A failed import can always be retried.
                val importDone = (shot.wasImported || shot.importState != ImportState.None) && shot.importState !is ImportState.Failed
                PrimaryButton(importLabel, Modifier.weight(1f), enabled = !importDone, onClick = {
                    if (shot.importState is ImportState.Failed) shot.importState = ImportState.None
                    app.importShots(listOf(shot))
                })
                // Videos cannot be framed.
                SecondaryButton("Frame", Modifier.width(110.dp), enabled = !shot.isVideo, busy = loadingFrame, onClick = onFrame)
            }
        }
    }
}
