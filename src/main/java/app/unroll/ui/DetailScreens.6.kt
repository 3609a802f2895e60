package app.unroll.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.core.ShotMeta
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// EXIF summary: gathers the shot's metadata into label/value rows and draws
// a header that expands to reveal them. Shows nothing when no field is known.
@Composable
private fun ExifSummary(meta: ShotMeta, expanded: Boolean, onToggle: () -> Unit) {
    val rows = buildList {
        // The capture instant is shown in the device's current zone, with month names from the
        // default locale.
        meta.captureDate()?.let { add("Captured" to it.atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM yyyy  HH:mm:ss", Locale.getDefault()))) }
        meta.offsetTime?.let { add("Time zone" to it) }
        meta.lens?.let { add("Lens" to it) }
        meta.focalLength35?.let { add("35mm equiv." to "${it}mm") }
        meta.biasText?.let { add("Exposure comp." to it) }
        // The pixel row appears only when both dimensions are known, and GPS only when both
        // coordinates are.
        if (meta.width != null && meta.height != null) add("Pixels" to "${meta.width} × ${meta.height}")
        if (meta.latitude != null && meta.longitude != null)
            // Locale.US keeps the decimal point a dot whatever the device locale, so 51.5 and
            // -0.12 show as "51.50000, -0.12000".
            add("GPS" to String.format(java.util.Locale.US, "%.5f, %.5f", meta.latitude, meta.longitude))
        meta.look?.let { add("Look" to it) }
    }
    // Returning early means the whole section, header included, is skipped when no field is known.
    if (rows.isEmpty()) return
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onToggle() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CapsLabel("EXIF", modifier = Modifier.weight(1f))
            // While collapsed, the header shows the row count, such as "3 fields".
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
