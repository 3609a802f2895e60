package app.unroll.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DataRow(key: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = key,
            color = Mono.c.dim,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weight takes all leftover width, so the value is pushed against the right edge
        // whatever the key's length.
        Spacer(Modifier.width(12.dp).weight(1f))
        Text(
            text = value,
            color = Mono.c.ink,
            textAlign = TextAlign.End,
            style = Mono.data(14.sp, FontWeight.Bold),
        )
    }
}

// ---------------------------------------------------------------------------
// Primary button — clean, high contrast, pillow shadow
// ---------------------------------------------------------------------------

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, busy: Boolean = false, onClick: () -> Unit) {
    // A disabled button keeps the ink colour at 10% alpha, and the change is animated so toggling
    // enabled fades rather than jumps.
    val ink = if (enabled) Mono.c.ink else Mono.c.ink.copy(alpha = 0.10f)
    val bg by animateColorAsState(ink, label = "bg")
    // The shadow is dropped when disabled and in the dark palette.
    val elevation = if (enabled && !Mono.c.dark) 8.dp else 0.dp

    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 54.dp)
            .tilePress(0.97f, enabled && !busy, onClick)
            .shadow(elevation, RoundedCornerShape(Mono.radius), ambientColor = Mono.c.shadow, spotColor = Mono.c.shadow)
            .background(bg, RoundedCornerShape(Mono.radius))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label while busy, and the 54dp minimum height keeps the button
        // from shrinking.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Mono.c.bg, strokeWidth = 2.dp)
        } else {
            Text(text, color = if (enabled) Mono.c.bg else Mono.c.ink.copy(alpha = 0.4f), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}
