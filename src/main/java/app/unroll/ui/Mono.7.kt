package app.unroll.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Pill-shaped chip: ink when filled, raised otherwise, with a pressable scale. */
@Composable
fun OutlineChip(text: String, filled: Boolean = false, onClick: () -> Unit) {
    val bg = if (filled) Mono.c.ink else Mono.c.raised
    // Filled chips swap colors, so the text takes the page background color to stay readable on
    // the ink fill.
    val fg = if (filled) Mono.c.bg else Mono.c.ink
    // Background comes before padding so the pill covers the padded width, not just the text.
    Box(modifier = Modifier
        .heightIn(min = 34.dp)
        .tilePress(scaleTo = 0.94f, onClick = onClick)
        .background(bg, CircleShape)
        .padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * A chip that toggles a boolean: its background animates between ink (on) and
 * raised (off), and a tap ticks a haptic before reporting the flipped value.
 */
@Composable
fun ChipToggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val view       = LocalView.current
    val onC        = Mono.c.ink
    val offC       = Mono.c.raised
    val onText     = Mono.c.bg
    val offText    = Mono.c.dim
    // Both colors share one spec so fill and text change in step.
    val chipBg      by animateColorAsState(if (on) onC else offC, Mono.settle(), label = "chip")
    val chipContent by animateColorAsState(if (on) onText else offText, Mono.settle(), label = "chipText")
    // The tap only reports the flipped value; the chip changes once the caller passes the new on
    // back.
    Box(modifier = Modifier
        .heightIn(min = 36.dp)
        .tilePress(scaleTo = 0.94f, onClick = { Haptics.tick(view); onChange(!on) })
        .background(chipBg, CircleShape)
        .padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(label, color = chipContent, fontSize = 14.sp,
             fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
