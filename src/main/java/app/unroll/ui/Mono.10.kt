package app.unroll.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/* ────────────────────────── Mono ────────────────────────── */

@Composable
fun Spinner(
    color: Color = Mono.c.dim,
    size: Dp = 22.dp,
) {
    CircularProgressIndicator(modifier = Modifier.size(size), color = color, strokeWidth = 2.dp)
}

/** Chevron that rotates 180° when expanded. */
@Composable
fun Disclosure(
    open: Boolean,
    tint: Color = Mono.c.dim,
) {
    // Animates between 0° and 180°. Toggling open mid-animation retargets from the current angle
    // instead of jumping.
    val rot by animateFloatAsState(if (open) 180f else 0f, Mono.press(), label = "disclosure")
    // A null description leaves the chevron unannounced by accessibility services. At 180° the
    // down caret points up.
    PhIcon(Ph.caretDown, contentDescription = null, modifier = Modifier.rotate(rot), size = 13.dp, tint = tint)
}
